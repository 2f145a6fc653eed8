/*
 * Exposes user, user-group, menu and rights administration as a web service on top of the billing
 * database, with each method turning a request into calls on DAO and manager objects built over
 * the service's connection. Most methods build a manager for the current call, while the menu and
 * right-rule DAOs are created once after construction and reused by later calls. Menu restrictions
 * are read as a map from menu id to flag and written back by comparing it with the requested id
 * list. Results go back either as beans and search results or as JSON text and objects built here.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.service;

import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;
import seltevo.billing.server.contract.bean.ContractUtils;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.BGSQueryLogParam;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.GroupRight;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserRightRule;
import ru.seltevo.bgbilling.kernel.bgsecure.common.event.UserInfoModifiedEvent;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogEntry;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.GroupRightDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserMenuDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserPermitionsManager;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserRightRuleDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TreeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Сервис для управления пользователями и группами пользователей.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService")
public class UserServiceImpl extends AbstractService implements UserService
{
	/**
	 * Created in init from the connection available at that moment and reused by every userMenu*
	 * call, so those calls depend on init having run first.
	 */
	private UserMenuDao userMenuDao;
	/**
	 * Same lifetime as userMenuDao; backs the user right rule read and update methods.
	 */
	private UserRightRuleDao userRightRuleDao;

	/**
	 * Runs once after injection, so getConnection() must already return a usable connection here.
	 */
	@PostConstruct
	private void init() {
		this.userMenuDao = new UserMenuDao( getConnection() );
		this.userRightRuleDao = new UserRightRuleDao( getConnection() );
	}

	@Override
	public String getCurrentUserEmail()
		throws BGException
	{
		return tryReturn( () -> {
			// Stays null when no user is found for the inherited userId, so callers get null
			// rather than an error for an unknown user.
			String email = null;
			UserManager userManager = new UserManager( getConnection() );
			User user = userManager.get( userId );
			if( user != null ) {
				email = user.getEmail();
			}
			return email;
		});
	}

	@Override
	public SearchResult<User> findUsers( String field, String value, int status, int groupId, Page page, int roleId ) throws BGException {
		// The filter values are stored as string attributes on the result, and
		// UserManager.findSearchResult reads them from there and fills the list for the given
		// page.
		SearchResult<User> searchResult = new SearchResult<User>( page );
		searchResult.setAttribute( "field", field );
		searchResult.setAttribute( "value", value );
		searchResult.setAttribute( "status", String.valueOf( status ) );
		searchResult.setAttribute( "groupId",  String.valueOf( groupId ) );
		searchResult.setAttribute( "roleId",  String.valueOf( roleId ) );
		UserManager userManager = new UserManager( getConnection() );
		userManager.findSearchResult( searchResult );
		// One ContractUtils serves the whole page, adding each listed user's contract title after
		// the search has filled the list.
		ContractUtils contractUtils = new ContractUtils( getConnection() );
		for( User user : searchResult.getList() ) {
			user.setContractTitle( contractUtils.getContractTitle( user.getContractCid(), false, null ) );
		}
		return searchResult;
	}

	@Override
	public void deleteUser( final int userId) throws BGException
	{
		tryCall( () -> new UserManager( getConnection() ).delete( userId) );
	}

	@Override
	public User getUser(int userId ) throws BGException
	{
		return tryReturn( () -> {
			User user = (User)new UserManager( getConnection() ).get( userId );
			ContractUtils cu = new ContractUtils( getConnection() );
			// Adds the contract title to the loaded user before it is returned, as findUsers does
			// for each row.
			user.setContractTitle( cu.getContractTitle( user.getContractCid(), false, null ) );
			return user;
		});
	}

	@Override
	public void updateUser( final User user, final List<Integer> groups )
		throws BGException
	{
		tryCall( () -> {
			// Ids from -1 upward pass this check, as does any user with non-null login, name and
			// description; any other input is rejected before the database is touched.
			if( user.getId() < -1 || user.getLogin() == null || user.getName() == null || user.getDescription() == null ) {
				throw new BGIllegalArgumentException();
			}
			UserManager userManager = new UserManager( getConnection() );
			// A true result from checkLogin is treated as the login already being taken by a
			// different user id, and the save is refused with a message naming that login.
			if( userManager.checkLogin( user.getLogin(), user.getId() ) ) {
				throw new BGMessageException( "Пользователь \"" + user.getLogin() + "\" - уже существует!");
			}

			userManager.update( user, groups );
	
			// The commit comes before the user map is rebuilt, so initUserMap reads the saved
			// state.
			getConnection().commit();
	
			UserMap.initUserMap( getConnection() );
			// Both events are queued with publishAfterCommit, so listeners are only notified of
			// the saved changes.
			context.publishAfterCommit( new ModulesChangedEvent( context.getUserId(), true ) );
			context.publishAfterCommit( new UserInfoModifiedEvent() );
		});
	}

	@Override
	public List<User> listUsers() throws BGException
	{
		return tryReturn( () -> new UserManager( getConnection() ).list() );
	}

	@Override
	public UserInfo userInfoGet(int userId) throws BGException
	{
		return tryReturn( () -> getUserInfoDirectory().getDirectoryItem( userId ) );
	}

	@Override
	public List<UserInfo> userInfoList() throws BGException
	{
		return tryReturn( () -> getUserInfoDirectory().directoryItems() );
	}

	/**
	 * Возвращает список функций разрешенных для пользователя с учетом назначенных
	 * ему прав и учитываемых в этой функции уникальных параметров
	 *
	 * @param userId
	 * @return список разрешенных для пользователя прав
	 * @throws BGException
	 */
	@Override
	public List<BGSAction> loadUserActions( final int userId ) throws BGException
	{
		return tryReturn( () -> new UserPermitionsManager( getConnection() ).getUserActions( userId ) );
	}

	/**
	 * Выдаёт для пользователя список возможных пунктов в главном меню
	 * библассы.
	 *
	 * <p>
	 * Представляет из себя JSON вида:<br/>
	 *
	 * <pre>
	 * {
	 *   "menu": [
	 *     { "id": "pref", "title": "Настройки", "hidden": false },
	 *     { "id": "user", "title": "Пользователь", "hidden": true },
	 *     { "id": "contract", "title": "Договор", "hidden": true },
	 *     ...
	 *   ] }
	 * </pre>
	 */
	@Override
	public String userMenuRestriction(int userId) throws BGException
	{
		// Any id from -1 upward is accepted here, while the group variant requires zero or more.
		if (userId < -1) {
			throw new BGMessageException("Не задан параметр userId");
		}

		MenuRestrictManager menuRestrictManager = new MenuRestrictManager(getConnection());
		return menuRestriction(
			menuRestrictManager.menuBarList(),
			menuRestrictManager.getUserMenuRestrictions(userId));
	}

	@Override
	public String groupMenuRestriction(int groupId) throws BGException {
		if (groupId < 0) {
			throw new BGMessageException("Не задан параметр groupId");
		}

		MenuRestrictManager menuRestrictManager = new MenuRestrictManager(getConnection());
		return menuRestriction(
			menuRestrictManager.menuBarList(),
			menuRestrictManager.getGroupMenuRestrictions(groupId));
	}

	/**
	 * Builds the JSON described above from menu rows whose element 0 is the id and element 1 the
	 * title. hidden is the stored flag for that id, or false when the id has no entry. Example:
	 * rows [pref, user] with restrictions {user=true} give pref hidden=false and user hidden=true.
	 */
	private String menuRestriction(List<String[]> menuBarList, Map<String, Boolean> restrictions) {
		JSONArray data = new JSONArray();
		for (String[] menuItem : menuBarList) {
			String id = menuItem[0];

			JSONObject jsonItem = new JSONObject().put("id", id)
				.put("title", menuItem[1])
				.put("hidden", restrictions.getOrDefault(id, false));
			data.put(jsonItem);
		}

		JSONObject jsonData = new JSONObject();
		jsonData.put("menu", data);
		return jsonData.toString();
	}

	@Override
	public void userMenuRestrictionSet(int userId, List<String> menuIds) throws BGException
	{
		if (userId < -1) {
			throw new BGMessageException("Не задан параметр userId");
		}

		if (menuIds == null) {
			throw new BGMessageException("Не задан параметр (menuIds==null)");
		}

		MenuRestrictManager menuRestrictManager = new MenuRestrictManager(getConnection());

		// Syncs stored restrictions with the requested list. Ids already stored are removed from
		// this map and left as they are, new ids are added with flag true, and whatever is left in
		// the map is then deleted. Example: stored {a, b}, requested [b, c] adds c, keeps b and
		// deletes a.
		Map<String, Boolean> currentIds = menuRestrictManager.getUserMenuRestrictions(userId);
		for (String menuId : menuIds) {
			if (currentIds.containsKey(menuId)) {
				currentIds.remove(menuId);
			} else {
				menuRestrictManager.addUserMenuRestriction(userId, menuId, true);
			}
		}

		// Only the stored ids missing from the request are still in the map at this point.
		for (String menuId : currentIds.keySet()) {
			menuRestrictManager.deleteUserMenuRestriction(userId, menuId);
		}
	}

	@Override
	public void groupMenuRestrictionSet(int groupId, List<String> menuIds) throws BGException
	{
		// Same diff as for users, but the id must be zero or more, and a null list is rejected in
		// the same check.
		if (groupId < 0 || menuIds == null) {
			throw new BGMessageException("Не задан параметр groupId или menuIds==null");
		}

		MenuRestrictManager menuRestrictManager = new MenuRestrictManager(getConnection());

		// Ids found in the map are removed from it so that the deletion loop below keeps them.
		Map<String, Boolean> currentIds = menuRestrictManager.getGroupMenuRestrictions(groupId);
		for (String menuId : menuIds) {
			if (currentIds.containsKey(menuId)) {
				currentIds.remove(menuId);
			} else {
				menuRestrictManager.addGroupMenuRestriction(groupId, menuId, true);
			}
		}

		for (String menuId : currentIds.keySet()) {
			menuRestrictManager.deleteGroupMenuRestriction(groupId, menuId);
		}
	}

	@Override
	public List<MenuItem> userMenuList(boolean addDefault) throws BGException {
		return tryReturn( () -> {
			List<MenuItem> list = new ArrayList<>();
			if (addDefault) {
				// The synthetic default entry has id -1 and comes first, and it goes through
				// setRoleCount together with the stored menus.
				list.add(new MenuItem().setId(-1).setTitle("По умолчанию"));
			}
			list.addAll(userMenuDao.list());
			userMenuDao.setRoleCount(list);
			return list;
		});
	}

	@Override
	public MenuItem userMenuUpdate(MenuItem menuItem) throws BGException {
		return tryReturn( () -> {
			// Newness (id below 1) is taken before update is called, and the id is read again
			// after it when the new menu's data is written.
			boolean newMenu = menuItem.getId() < 1;
			userMenuDao.update(menuItem);
			if (newMenu) {
				// A new menu starts with the contents of the default menu file, which is data/
				// plus the file.menu setting, or menu.xml when that is not set. An error reading
				// the file ends the call after the menu row has been updated.
				userMenuDataUpdate(menuItem.getId(), Files.readString(Paths.get("data", Setup.getSetup().get("file.menu", "menu.xml"))));
			}
			return menuItem;
		});
	}

	@Override
	public void userMenuDelete(int userMenuId) throws BGException {
		tryCall( () -> userMenuDao.delete(userMenuId));
	}

	@Override
	public String userMenuDataGet(int userMenuId) throws BGException {
		return tryReturn( () -> userMenuDao.getData(userMenuId));
	}

	@Override
	public void userMenuDataUpdate(int userMenuId, String data) throws BGException {
		tryCall( () -> userMenuDao.updateData(userMenuId, data));
	}

	@Override
	public String userMenuDataDefault() throws BGException {
		// Reads the same file that userMenuUpdate copies into new menus.
		return tryReturn( () -> Files.readString(Paths.get("data", Setup.getSetup().get("file.menu", "menu.xml"))));
	}

	@Override
	public JSONObject contractParameters(int parameterTypeId) throws BGException {
		return tryReturn( () -> {
			//добавление дополнительных полей
			JSONArray parameters = new JSONArray();
			// Besides the parameter list, the result carries the default read and write rules for
			// groups and users from setup, each an empty string when its key is not set.
			JSONObject json = new JSONObject().put("contractParameters", parameters)
				.put("groupDefaultRead", getSetup().get("contract.parameter.rule.read.group", ""))
				.put("userDefaultRead", getSetup().get("contract.parameter.rule.read.user", ""))
				.put("groupDefaultWrite", getSetup().get("contract.parameter.rule.write.group", ""))
				.put("userDefaultWrite", getSetup().get("contract.parameter.rule.write.user", ""))
				;

			ContractParameterPrefDao dao = new ContractParameterPrefDao(getConnection());

			for (ContractParameterPref parameterPref : dao.getContractParameterPrefList(ContractParameterPrefType.getType(parameterTypeId))) {
				String pt_text;
				// Maps the parameter's type id to the label shown to the user. Ids 1 to 11 have
				// labels, and any other id shows as ???.
				switch (parameterPref.getType().getId()) {
					case 1:
						pt_text = "Текст";
						break;
					case 2:
						pt_text = "Адрес";
						break;
					case 3:
						pt_text = "E-mail";
						break;
					case 4:
						pt_text = "Обслуживание договора";
						break;
					case 5:
						pt_text = "Флаг";
						break;
					case 6:
						pt_text = "Дата";
						break;
					case 7:
						pt_text = "Список";
						break;
					case 8:
						pt_text = "Договор";
						break;
					case 9:
						pt_text = "Телефон";
						break;
					case 10:
						pt_text = "Разделитель";
						break;
					case 11:
						pt_text = "Мультисписок";
						break;
					default:
						pt_text = "???";
						break;
				}

				// The id goes out as a string, while the flags stay booleans.
				JSONObject row = new JSONObject().put("id", String.valueOf(parameterPref.getId()))
					.put("type", pt_text)
					.put("title", parameterPref.getTitle())
					.put("read", parameterPref.isRead())
					.put("write", parameterPref.isWrite())
					.put("history", parameterPref.isHistory())
					.put("alwaysVisible", parameterPref.isAlwaysVisible());

				parameters.put(row);
			}

			return json;
		});
	}

	@Override
	public GroupRight groupRightTree() throws BGException {
		return tryReturn( () -> {
			Connection con = getConnection();
			// The DAO is opened in try-with-resources so it is closed once the tree is built or an
			// exception is thrown.
			try(GroupRightDao groupRightDao = new GroupRightDao( con )) {
				ModuleManager moduleManager = new ModuleManager( con );
				Map<Integer, BGModule> modulesMap = moduleManager.getModulesMap();

				GroupRight rootGroupRight = new GroupRight();
				rootGroupRight.setTitle( "Группы прав" );

				List<GroupRight> list = groupRightDao.directoryItems();
				for( GroupRight groupRight : list ) {
					BGModule bgModule = modulesMap.get( groupRight.getModuleId() );
					// Only rights whose module id is in the module map get a module name, and the
					// rest keep whatever module value the DAO loaded.
					if( bgModule != null ) {
						groupRight.setModule( bgModule.getName() );
					}
				}

				// The flat list is arranged under a new, unsaved root titled Группы прав, which is
				// also what the method returns.
				return TreeUtils.tree( list, rootGroupRight );
			}
		});
	}

	@Override
	public List<UserRightRule> getUserRightRules( int rightGroupId) throws BGException
	{
		return tryReturn( () -> userRightRuleDao.getUserRightRules( rightGroupId ) );
	}

	@Override
	public UserRightRule updateUserRightRule( UserRightRule userRightRule ) throws BGException
	{
		return tryReturn( () -> {
			userRightRuleDao.update( userRightRule );
			// Returns the same object that was passed in, after the DAO update, so the caller sees
			// any values the update set on it.
			return userRightRule;
		});
	}

	@Override
	public SearchResult<BGSQueryLogEntry> bgsQueryLog( BGSQueryLogParam bgsQueryLogParam, Period period, Page page) throws BGException
	{
		return tryReturn( () -> {
			// The period and page go into the result, and the DAO fills it with matching log rows
			// based on the query parameters.
			SearchResult<BGSQueryLogEntry> searchResult = new SearchResult<BGSQueryLogEntry>( period, page );
			new BGSQueryLogDao( getConnection() ).getLogTable( bgsQueryLogParam, searchResult );
			return searchResult;
		});
	}
}
