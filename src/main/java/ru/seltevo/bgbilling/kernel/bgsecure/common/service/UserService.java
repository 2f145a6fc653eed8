package ru.seltevo.bgbilling.kernel.bgsecure.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.List;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.BGSQueryLogParam;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.GroupRight;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserRightRule;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogEntry;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.common.xml.XmlAdapters;

/**
 * Пользователи и их группы, ограничения меню, правила и группы прав, лог действий пользователей.
 */
@WebService
@XmlSeeAlso({ User.class, BGSQueryLogEntry.class })
public interface UserService
{
	/**
	 * E-mail текущего пользователя или null.
	 */
	@WebMethod
	String getCurrentUserEmail()
		throws BGException;

	/**
	 * Пользователи, у которых поле field ("login", "name", "description", "email") содержит value,
	 * со статусом status (меньше 0 - любой), в группе groupId и с ролью roleId (0 - любые).
	 */
	@WebMethod
	SearchResult<User> findUsers( @WebParam(name = "field") String field, @WebParam(name = "value") String value,
								  @WebParam(name = "status") int status, @WebParam(name = "groupId") int groupId,
								  @WebParam(name = "page") Page page, @WebParam(name = "roleId") int roleId )
		throws BGException;

	// Removes user userId.
	@WebMethod
	void deleteUser( @WebParam(name = "userId") int userId )
		throws BGException;

	// User userId with its fields.
	@WebMethod
	User getUser( @WebParam(name = "userId") int userId )
		throws BGException;

	/**
	 * Создание (код меньше 1) или изменение пользователя и его групп.
	 */
	@WebMethod
	void updateUser( @WebParam(name = "user") User user, @WebParam(name = "groups") List<Integer> groups )
		throws BGException;

	// List element types are erased at run time, so JAXB binds User through @XmlSeeAlso on the
	// interface.
	@WebMethod
	List<User> listUsers()
		throws BGException;

	// Login and name of user userId.
	@WebMethod
	UserInfo userInfoGet( @WebParam(name = "userId") int userId )
		throws BGException;

	@WebMethod
	List<UserInfo> userInfoList()
		throws BGException;

	// Actions the user may perform; see UserPermitionsManager for how they are chosen.
	@WebMethod
	List<BGSAction> loadUserActions( @WebParam(name = "userId") int userId )
		throws BGException;

	/**
	 * Пункты главного меню клиента для пользователя в JSON: {"menu": [{"id", "title", "hidden"}]}.
	 */
	@WebMethod
	String userMenuRestriction( @WebParam(name = "userId") int userId )
		throws BGException;

	// Group counterpart of userMenuRestriction, for user group groupId.
	@WebMethod
	String groupMenuRestriction( @WebParam(name = "groupId") int groupId )
		throws BGException;

	/**
	 * Скрываемые для пользователя пункты главного меню.
	 */
	@WebMethod
	void userMenuRestrictionSet( @WebParam(name = "userId") int userId, @WebParam(name = "menuIds") List<String> menuIds )
		throws BGException;

	// Group counterpart of userMenuRestrictionSet: menuIds are the main-menu items hidden for
	// group groupId.
	@WebMethod
	void groupMenuRestrictionSet( @WebParam(name = "groupId") int groupId, @WebParam(name = "menuIds") List<String> menuIds )
		throws BGException;

	/**
	 * Меню клиента для ролей; addDefault - первым пункт "По умолчанию" (код -1).
	 */
	@WebMethod
	List<MenuItem> userMenuList( @WebParam(name = "addDefault") boolean addDefault )
		throws BGException;

	// Saves the menu title and returns the menu item; its data is changed separately with
	// userMenuDataUpdate.
	@WebMethod
	MenuItem userMenuUpdate( @WebParam(name = "menuItem") MenuItem menuItem )
		throws BGException;

	// Deletes client menu userMenuId.
	@WebMethod
	void userMenuDelete( @WebParam(name = "userMenuId") int userMenuId )
		throws BGException;

	// Menu data as XML text, in the same form as userMenuDataDefault.
	@WebMethod
	String userMenuDataGet( @WebParam(name = "userMenuId") int userMenuId )
		throws BGException;

	// Replaces the XML data of menu userMenuId.
	@WebMethod
	void userMenuDataUpdate( @WebParam(name = "userMenuId") int userMenuId, @WebParam(name = "data") String data )
		throws BGException;

	/**
	 * Меню клиента по умолчанию (файл data/menu.xml).
	 */
	@WebMethod
	String userMenuDataDefault()
		throws BGException;

	/**
	 * Параметры договора типа parameterTypeId с их правами и правила доступа к ним по умолчанию.
	 */
	@WebMethod
	@XmlJavaTypeAdapter(value = XmlAdapters.JSONAdapter.class, type = JSONObject.class)
	JSONObject contractParameters( @WebParam(name = "parameterTypeId") int parameterTypeId )
		throws BGException;

	/**
	 * Дерево групп прав под корнем "Группы прав".
	 */
	@WebMethod
	GroupRight groupRightTree()
		throws BGException;

	// Rules of right group rightGroupId.
	@WebMethod
	List<UserRightRule> getUserRightRules( @WebParam(name = "rightGroupId") int rightGroupId )
		throws BGException;

	// Creates or changes a rule; its group and user codes are stored as comma-separated text.
	@WebMethod
	UserRightRule updateUserRightRule( @WebParam(name = "userRightRule") UserRightRule userRightRule )
		throws BGException;

	/**
	 * Лог действий пользователей за период.
	 */
	@WebMethod
	SearchResult<BGSQueryLogEntry> bgsQueryLog( @WebParam(name = "bgsQueryLogParam") BGSQueryLogParam bgsQueryLogParam,
												@WebParam(name = "period") Period period, @WebParam(name = "page") Page page )
		throws BGException;
}
