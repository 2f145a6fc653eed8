/*
 * Declares the SOAP operations that manage the subscriber personal account: web menus and their
 * assignment to contracts, menu entries from the kernel, modules and plugins, icons, contract
 * search modules, limit-lowering handlers and login modes. Any operation may fail with
 * BGException. JSON values cross the XML boundary through the adapters in XmlAdapters, and the
 * @WebParam names fix the element names that clients must send.
 */
package ru.seltevo.bgbilling.kernel.admin.web.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuModuleItem;
import ru.seltevo.common.model.BGHandlerParameter;
import ru.seltevo.common.xml.XmlAdapters;

/**
 * Личный кабинет абонентов: web-меню и их пункты ядра, модулей и плагинов, меню договоров, иконки,
 * модули поиска договоров, обработчики понижения лимита и способы авторизации.
 */
@WebService
public interface BGWebService
{
	/**
	 * Web-меню по названию с числом договоров каждого.
	 */
	@WebMethod
	List<WebMenuItem> webMenuList( @WebParam(name = "loadCount") boolean loadCount )
		throws BGException;

	/**
	 * Web-меню для выбора у договора: первым "По умолчанию" (код -1), выбрано меню договора.
	 */
	@WebMethod
	List<WebMenuItem> webMenuContractList( @WebParam(name = "contractId") int contractId )
		throws BGException;

	@WebMethod
	WebMenuItem webMenuInfoUpdate( @WebParam(name = "webMenuItem") WebMenuItem webMenuItem )
		throws BGException;

	@WebMethod
	WebMenuItem webMenuInfoGet( @WebParam(name = "webMenuItemId") int webMenuItemId )
		throws BGException;

	@WebMethod
	void setWebMenuIdForContract( @WebParam(name = "webMenuItemId") int webMenuItemId, @WebParam(name = "contractId") int contractId )
		throws BGException;

	/**
	 * Bulk form of setWebMenuIdForContract for a list of contract ids, with the outcome reported
	 * as a boolean.
	 */
	@WebMethod
	boolean setWebMenuIdForContracts( @WebParam(name = "webMenuItemId") int webMenuItemId, @WebParam(name = "contractIds") List<Integer> contractIds )
		throws BGException;

	/**
	 * Menu content travels as one string in both directions, here and in webMenuDataGet.
	 */
	@WebMethod
	void webMenuDataUpdate( @WebParam(name = "webMenuItemId") int webMenuItemId, @WebParam(name = "webMenuItemData") String webMenuItemData )
		throws BGException;

	@WebMethod
	String webMenuDataGet( @WebParam(name = "webMenuItemId") int webMenuItemId )
		throws BGException;

	/**
	 * Удаление web-меню, которое не задано у договоров.
	 */
	@WebMethod
	void webMenuDataDelete( @WebParam(name = "webMenuItemId") int webMenuItemId )
		throws BGException;

	/**
	 * Together with the next two methods, splits menu entries by origin: modules, the kernel and
	 * plugins.
	 */
	@WebMethod
	WebMenuModuleItem[] webMenuModuleItems()
		throws BGException;

	@WebMethod
	WebMenuModuleItem[] webMenuKernelItems()
		throws BGException;

	@WebMethod
	WebMenuModuleItem[] webMenuPluginItems()
		throws BGException;

	/**
	 * Операции web-действий пунктов меню: {"класс действия": [{"name", "title"}]}.
	 */
	@WebMethod
	@XmlJavaTypeAdapter(value = XmlAdapters.JSONAdapter.class, type = JSONObject.class)
	JSONObject webActionOperations()
		throws BGException;

	/**
	 * Папки иконок (webroot/img).
	 */
	@WebMethod
	List<KeyValue> getIconDirs()
		throws BGException;

	/**
	 * dirName names a folder as returned by getIconDirs.
	 */
	@WebMethod
	List<KeyValue> getIconFiles( @WebParam(name = "dirName") String dirName )
		throws BGException;

	/**
	 * Модули с их пунктами web-меню.
	 */
	@WebMethod
	@XmlJavaTypeAdapter(value = XmlAdapters.JSONArrayAdapter.class, type = JSONArray.class)
	JSONArray getComponentList()
		throws BGException;

	@WebMethod
	@XmlJavaTypeAdapter(value = XmlAdapters.JSONArrayAdapter.class, type = JSONArray.class)
	JSONArray getContractSearchModuleList()
		throws BGException;

	/**
	 * className selects the search module; params arrives as a JSON array that JSONArrayAdapter
	 * maps from XML.
	 */
	@WebMethod
	void updateContractSearchModuleParams( @WebParam(name = "className") String className,
										   @WebParam(name = "params") @XmlJavaTypeAdapter(XmlAdapters.JSONArrayAdapter.class) JSONArray params )
		throws BGException;

	/**
	 * Обработчики понижения лимита: класс - название.
	 */
	@WebMethod
	List<KeyValue> webLimitHandlers()
		throws BGException;

	/**
	 * className is one of the handler classes listed by webLimitHandlers.
	 */
	@WebMethod
	List<BGHandlerParameter> webLimitHandlerGeneralParameters( @WebParam(name = "className") String className )
		throws BGException;

	/**
	 * groupKey selects the contract group; the built-in handler turns it into setting keys such as
	 * contract.limit.<groupKey>.mindays.
	 */
	@WebMethod
	List<BGHandlerParameter> webLimitHandlerGroupParameters( @WebParam(name = "handlerClassName") String handlerClassName,
															 @WebParam(name = "groupKey") String groupKey )
		throws BGException;

	/**
	 * Доступные способы авторизации в личном кабинете.
	 */
	@WebMethod
	List<String> webAuthModeList()
		throws BGException;
}
