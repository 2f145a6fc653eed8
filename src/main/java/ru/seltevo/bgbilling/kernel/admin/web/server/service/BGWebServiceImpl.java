/*
 * Serves the web-cabinet administration endpoint declared through the JAX-WS @WebService
 * annotation: menu definitions stored through WebMenuDao, menu entries offered by installed
 * modules, the kernel and plugins, icon files under webroot/img, contract search modules loaded as
 * dynamic code, and web limit handlers. Most methods open a new DAO on getConnection() for each
 * call and run their work inside tryReturn or tryCall. Lambdas whose body throws checked
 * exceptions catch every Throwable and pass it to rethrow, so the original exception leaves the
 * lambda unchanged. Menu entries come from three independent sources that callers query
 * separately: module classes found by reflection, the kernel descriptor's WebMenu extension
 * element, and plugin extensions of the same extension name.
 */
package ru.seltevo.bgbilling.kernel.admin.web.server.service;

import jakarta.jws.WebService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.BGWebLimitHandler;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuModuleItem;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.BGWebLimitDefaultHandler;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebContractSearchModule;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebMenuDao;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebUtils;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.server.WebMenu;
import ru.seltevo.bgbilling.server.WebMenuBase;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.BGHandlerParameter;

/**
 * Endpoint implementation whose public methods carry no per-instance state; everything they read
 * comes from the database connection, the module and plugin caches, setup values or the file
 * system at call time.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService")
public class BGWebServiceImpl
    extends AbstractService
    implements BGWebService
{
    /**
     * Contract counts are fetched once as a map keyed by menu id and merged into the listed menus,
     * so an id with no entry in the map gets a count of 0. For example, counts {5=12} gives menu 5
     * a count of 12 and menu 7 a count of 0. The loadCount argument does not change what is
     * fetched.
     */
    @Override
    public List<WebMenuItem> webMenuList( boolean loadCount ) throws BGException
    {
        return tryReturn( () -> {
            try
            {
                WebMenuDao webmenuDao = new WebMenuDao( getConnection() );
                Map<Integer, Integer> counts = webmenuDao.getContractCount();
                List<WebMenuItem> list = webmenuDao.list();
                list.forEach( wmi -> wmi.setCount( Optional.ofNullable( counts.get( wmi.getId() ) ).map( x -> x.intValue() ).orElse( 0 ) ) );
                return list;
            }
            catch( Throwable undeclared )
            {
                throw rethrow( undeclared );
            }
        } );
    }

    /**
     * The DAO's menu id for the contract marks at most the listed entries with that id as
     * selected, and a synthetic entry with id -1 is put first.
     */
    @Override
    public List<WebMenuItem> webMenuContractList( int contractId ) throws BGException
    {
        return tryReturn( () -> {
            try
            {
                List<WebMenuItem> list = new ArrayList<>();
                WebMenuDao webmenuDao = new WebMenuDao( getConnection() );
                int webMenuId = webmenuDao.getWebMenuIdForContract( contractId );
                for( WebMenuItem webMenuItem : webmenuDao.list() )
                {
                    webMenuItem.setSelected( webMenuId == webMenuItem.getId() );
                    list.add( webMenuItem );
                }

                // The default entry is selected only when the DAO reports -1 for the contract, so
                // a contract whose menu id is 4 gets entry 4 selected and this one unselected.
                WebMenuItem webMenuItem = new WebMenuItem().setId(-1).setSelected( webMenuId == -1 ).setTitle("По умолчанию");
                // Inserting at index 0 shifts the DAO entries right, keeping the default choice
                // first in the list the client shows.
                list.add( 0, webMenuItem );
                return list;
            }
            catch( Throwable undeclared )
            {
                throw rethrow( undeclared );
            }
        } );
    }

    @Override
    public WebMenuItem webMenuInfoUpdate( WebMenuItem webMenuItem ) throws BGException
    {
        return tryReturn( () -> {
            try
            {
                return new WebMenuDao( getConnection() ).updateInfo( webMenuItem );
            }
            catch( Throwable undeclared )
            {
                throw rethrow( undeclared );
            }
        } );
    }

    @Override
    public WebMenuItem webMenuInfoGet( int webMenuItemId ) throws BGException
    {
        return tryReturn( () -> new WebMenuDao( getConnection() ).get( webMenuItemId ) );
    }

    @Override
    public void setWebMenuIdForContract( int webMenuItemId, int contractId ) throws BGException
    {
        tryCall( () -> new WebMenuDao( getConnection() ).setWebMenuIdForContract( webMenuItemId, contractId ) );
    }

    /**
     * Calls are made one contract at a time on one DAO, so a failure on the third id stops the
     * loop after the first two calls have already run, and true is returned only when every call
     * completes; a null list fails on iteration.
     */
    @Override
    public boolean setWebMenuIdForContracts( int webMenuItemId, List<Integer> contractIds ) throws BGException
    {
        return tryReturn( () -> {
            try
            {
                WebMenuDao wmDao = new WebMenuDao( getConnection() );
                for( Integer contractId : contractIds ) {
                    wmDao.setWebMenuIdForContract( webMenuItemId, contractId );
                }
                return true;
            }
            catch( Throwable undeclared )
            {
                throw rethrow( undeclared );
            }
        } );
    }

    /**
     * The raw data string is passed to the DAO unchanged; its format is whatever webMenuDataGet
     * later returns.
     */
    @Override
    public void webMenuDataUpdate( int webMenuItemId, String webMenuItemData ) throws BGException
    {
        tryCall( () -> new WebMenuDao( getConnection() ).updateData( webMenuItemId, webMenuItemData ) );
    }

    @Override
    public String webMenuDataGet( int webMenuItemId ) throws BGException
    {
        return tryReturn( () -> {
            try
            {
                return new WebMenuDao( getConnection() ).getData( webMenuItemId );
            }
            catch( Throwable undeclared )
            {
                throw rethrow( undeclared );
            }
        } );
    }

    @Override
    public void webMenuDataDelete( int webMenuItemId ) throws BGException
    {
        tryCall( () -> new WebMenuDao( getConnection() ).deleteData( webMenuItemId ) );
    }

    /**
     * Each cached module's server package is turned into a class name by appending ".Module"
     * (package "a.b" gives "a.b.Module"), and that class must extend WebMenuBase and have a public
     * no-argument constructor. All modules share the one connection taken before the loop.
     */
    @Override
    public WebMenuModuleItem[] webMenuModuleItems() throws BGException
    {
        List<WebMenuModuleItem> list = new ArrayList<>();
        Connection con = getConnection();
        for( BGModule module : ModuleCache.getInstance().getModulesList() )
        {
            // Any exception while loading, casting, instantiating or reading one module leaves
            // that module's entries out, and the loop goes on with the next module instead of
            // failing the call.
            try
            {
                String packServer = module.getInstalledModule().getPackageServer();
                Class<?> result = Class.forName( packServer + ".Module" );
                // asSubclass throws ClassCastException rather than returning null when the class
                // is not a WebMenuBase, which lands in the catch below.
                Class<? extends WebMenuBase> menuBaseClass = result.asSubclass( WebMenuBase.class );
                WebMenuBase menuBase = menuBaseClass.getConstructor().newInstance();
                for( MenuItem menuItem : menuBase.getWebMenuItems( con, module.getName(), module.getId(), true ) )
                {
                    WebMenuModuleItem item = new WebMenuModuleItem()
                            .setModuleId( module.getId() )
                            .setModuleName( module.getName() )
                            .setModuleTitle( module.getTitle() )
                            .setAction( menuItem.getAction() )
                            .setTitle( menuItem.getTitle() )
                            .setIcon( menuItem.getIcon() )
                            .setCssClass( menuItem.getCssClass() )
                            .setDescription( menuItem.getDescription() );
                    list.add( item );
                }
            }
            catch( Exception e ) {
            }
        }
        return list.toArray( new WebMenuModuleItem[0] );
    }

    /**
     * Kernel entries are read from an installed-module descriptor built here for the contract
     * module rather than taken from ModuleCache, and each entry gets module id 0 and the fixed
     * title shown below.
     */
    @Override
    public WebMenuModuleItem[] webMenuKernelItems() throws BGException
    {
        List<WebMenuModuleItem> list = new ArrayList<>();
        final BGInstalledModule kernel = new BGInstalledModule();
        kernel.setType( ComponentType.MODULE );
        kernel.setPackageServer( ru.seltevo.bgbilling.kernel.contract.api.server.Module.class.getPackage().getName() );
        kernel.setName("contract");
        // A null element means the descriptor has no WebMenu extension, and the method then
        // returns an empty array.
        Element extension = kernel.getServerExtensionMap().get( WebMenu.class.getName() );
        if (extension != null) {
            for (Element itemElement : XMLUtils.selectElements(extension, "item")) {
                String moduleName = itemElement.getAttribute("module");
                WebMenuModuleItem item = new WebMenuModuleItem();
                item.setModuleId( 0 );
                // DOM getAttribute returns an empty string when the attribute is absent, so items
                // without a module attribute are attributed to "contract".
                item.setModuleName( moduleName.isEmpty() ? "contract" : moduleName );
                item.setModuleTitle( "Ядро" );
                item.setAction( itemElement.getAttribute( "action" ) );
                item.setTitle( itemElement.getAttribute( "titleDefault" ) );
                list.add(item);
            }
        }
        return list.toArray( new WebMenuModuleItem[0] );
    }

    /**
     * Plugin entries also use module id 0, and the plugin's id and name stand in for the module
     * name and title, so a client tells them apart from kernel entries by those fields.
     */
    @Override
    public WebMenuModuleItem[] webMenuPluginItems() throws BGException
    {
        List<WebMenuModuleItem> list = new ArrayList<>();

        for( BGPlugInElement extension : BGPluginManagerServer.getManager().getExtensions( WebMenu.class.getName(), false ) )
        {
            if( extension != null )
            {
                for( Element itemElement : XMLUtils.selectElements(extension.getElement() , "item") )
                {
                    WebMenuModuleItem item = new WebMenuModuleItem()
                            .setModuleId( 0 )
                            .setModuleName( extension.getPlugin().getId() )
                            .setModuleTitle( extension.getPlugin().getName() )
                            .setAction( itemElement.getAttribute( "action" ) )
                            .setTitle( itemElement.getAttribute( "titleDefault" ) );
                    list.add( item );
                }
            }
        }
        return list.toArray( new WebMenuModuleItem[0] );
    }

    @Override
    public JSONObject webActionOperations() throws BGException
    {
        return WebUtils.getActionOperations();
    }

    /**
     * Only immediate subdirectories of webroot/img are returned, with the directory name as both
     * key and value, in the order the file system lists them. The path is relative, so it resolves
     * against the server's working directory, and a missing folder yields an empty list.
     */
    @Override
    public List<KeyValue> getIconDirs() throws BGException
    {
        return tryReturn( () -> {
            try
            {
                List<KeyValue> list = new ArrayList<>();
                Path webrootPath = Paths.get("webroot", "img");

                if (Files.exists(webrootPath)) {
                    Files.list(webrootPath)
                        .forEach(path -> {
                            if (Files.isDirectory(path)) {
                                list.add(new KeyValue(path.getFileName().toString(), path.getFileName().toString()));
                            }
                        });
                }
                return list;
            }
            catch( Throwable undeclared )
            {
                throw rethrow( undeclared );
            }
        });
    }

    /**
     * The subfolder name comes from the caller, so it is resolved and normalized under the
     * absolute webroot/img path before anything is listed. Only regular files directly inside are
     * returned, sorted by KeyValue's natural ordering.
     */
    @Override
    public List<KeyValue> getIconFiles( String dirName ) throws BGException
    {
        return tryReturn( () -> {
            try
            {
                List<KeyValue> list = new ArrayList<>();
                Path basePath = Paths.get("webroot", "img").toAbsolutePath().normalize();
                Path webrootPath = basePath.resolve(dirName).normalize();

                // The startsWith check rejects names that leave the base after normalization:
                // "../conf" becomes webroot/conf and an absolute name resolves to itself, so both
                // yield an empty list, while an empty name lists webroot/img itself.
                if (webrootPath.startsWith(basePath) && Files.exists(webrootPath)) {
                    Files.list(webrootPath)
                        .forEach(path -> {
                            if (Files.isRegularFile(path)) {
                                list.add(new KeyValue(path.getFileName().toString(), path.getFileName().toString()));
                            }
                        });
                }
                Collections.sort(list);
                return list;
            }
            catch( Throwable undeclared )
            {
                throw rethrow( undeclared );
            }
        } );
    }

    /**
     * Unlike webMenuModuleItems, a module whose ".Module" class cannot be loaded or is not a
     * WebMenuBase makes the whole call fail through rethrow. Modules without a WebMenu extension
     * element are left out, while a module whose items are all hidden still appears with an empty
     * items array.
     */
    @Override
    public JSONArray getComponentList() throws BGException
    {
        return tryReturn( () -> {
            try
            {
                JSONArray array = new JSONArray();
                for( BGModule bgModule : ModuleCache.getInstance().getModulesList() )
                {
                    String packServer = bgModule.getInstalledModule().getPackageServer();
                    Class<?> result = Class.forName( packServer + ".Module" );
                    Class<? extends WebMenuBase> menuBaseClass = result.asSubclass( WebMenuBase.class );
                    if( menuBaseClass != null )
                    {
                        // Module setup supplies per-item overrides keyed "web.menuItem" plus the
                        // item id read from the extension element.
                        ModuleSetup moduleSetup = Setup.getSetup().getModuleSetup( bgModule.getId() );
                        Element extension = ModuleCache.getInstance().getInstalledModule( bgModule.getName() ).getServerExtensionMap().get( WebMenu.class.getName() );
                        if( extension != null )
                        {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put( "type", "module" );
                            jsonObject.put( "moduleName", bgModule.getName() );
                            jsonObject.put( "moduleTitle", bgModule.getTitle() );
                            jsonObject.put( "moduleId", bgModule.getId() );

                            JSONArray itemArray = new JSONArray();
                            // The items array is attached before it is filled; org.json keeps the
                            // same JSONArray instance, so items added in the loop below appear in
                            // the output.
                            jsonObject.put( "items", itemArray );

                            for( Element itemElement : XMLUtils.selectElements( extension, "item" ) )
                            {
                                int id = Utils.parseInt( itemElement.getAttribute( "id" ) );
                                String title = itemElement.getAttribute( "titleDefault" );
                                // A setup value overrides the default title, and the value "none"
                                // hides the item. For example, web.menuItem3=Payments makes item 3
                                // titled Payments. Without any setup value, an item with
                                // defaultVisible="0" is skipped, and any other item keeps its
                                // titleDefault.
                                String webMenuItemTitle = moduleSetup.get( "web.menuItem" + id, null );
                                if( webMenuItemTitle != null )
                                {
                                    if( "none".equals( webMenuItemTitle ) )
                                    {
                                        // отключено
                                        continue;
                                    }
                                    title = webMenuItemTitle;
                                }
                                else if( "0".equals( itemElement.getAttribute( "defaultVisible" ) ) )
                                {
                                    // по умолчанию не видно
                                    continue;
                                }
                                JSONObject itemJsonObject = new JSONObject();
                                itemJsonObject.put( "id", id );
                                itemJsonObject.put( "title", title );
                                itemJsonObject.put( "icon", itemElement.getAttribute( "icon" ) );
                                itemJsonObject.put( "description", itemElement.getAttribute( "description" ) );

                                itemJsonObject.put( "action", itemElement.getAttribute( "action" ) );

                                itemArray.put( itemJsonObject );
                            }
                            array.put( jsonObject );
                        }
                    }
                }
                return array;
            }
            catch( Throwable undeclared )
            {
                throw rethrow( undeclared );
            }
        } );
    }

    /**
     * Class names come from DynamicCodeDao as the current classes implementing
     * WebContractSearchModule; each is instantiated through DynamicClassManager and initialised
     * with a connection before its title and parameters are read. Each element looks like
     * {"className":..., "title":..., "params":[{"key":..., "type":..., "value":...}]}, with type
     * written as the enum constant name.
     */
    @Override
    public JSONArray getContractSearchModuleList() throws BGException
    {
        JSONArray array = new JSONArray();
        DynamicCodeDao dynamicCodeDao = new DynamicCodeDao(getConnection());
        List<String> classesName = dynamicCodeDao.getActualClassesByInterface(WebContractSearchModule.class.getName());
        for (String className : classesName) {
            WebContractSearchModule webContractSearchModule = DynamicClassManager.getInstance().newInstance(WebContractSearchModule.class, className);
            webContractSearchModule.init(getConnection());
            JSONObject json = new JSONObject()
                .put("className", className)
                .put("title", webContractSearchModule.getTitle());
            JSONArray params = new JSONArray();
            webContractSearchModule.getParameters().forEach(param -> {
                JSONObject paramJson = new JSONObject()
                    .put("key", param.getKey())
                    .put("type", param.getType().name())
                    .put("value", param.getValue());
                params.put(paramJson);
            });
            json.put("params", params);
            array.put(json);
        }
        return array;
    }

    /**
     * The incoming array of {"key","value"} objects is flattened into one JSON object stored as a
     * setup value under the class name, so [{"key":"limit","value":"10"}] is saved as
     * {"limit":"10"}. A repeated key keeps the last value, and a non-object element or a missing
     * key makes the call fail.
     */
    @Override
    public void updateContractSearchModuleParams(String className, JSONArray params) throws BGException
    {
        JSONObject jsonObject = new JSONObject();
        params.forEach(param -> {
            jsonObject.put(((JSONObject)param).getString("key"), ((JSONObject)param).getString("value"));
        });
        ServerUtils.setSetupValue(getConnection(), className, jsonObject.toString());
    }

    /**
     * Only the built-in default handler is offered, keyed by its class name so the key can be
     * passed back to the parameter methods below.
     */
    @Override
    public List<KeyValue> webLimitHandlers() throws BGException
    {
        List<KeyValue> handlers = new ArrayList<>();

        // добавляем обработчик по умолчанию
        handlers.add( new KeyValue( BGWebLimitDefaultHandler.class.getName(), "Обработчик по умолчанию (встроенный)" ) );

        return handlers;
    }

    /**
     * A blank name yields no parameters, and any name other than the default handler's class name
     * ends in BGException, because no other handler is created here.
     */
    @Override
    public List<BGHandlerParameter> webLimitHandlerGeneralParameters( String className ) throws BGException
    {
        if( Utils.isBlankString( className ) )
        {
            return Collections.emptyList();
        }

        BGWebLimitHandler webLimitHandler = null;

        if( BGWebLimitDefaultHandler.class.getName().equals( className ) )
        {
            webLimitHandler = new BGWebLimitDefaultHandler();
        }

        if( webLimitHandler == null )
        {
            throw new BGException( "Обработчик " + className + " не доступен" );
        }

        return webLimitHandler.getGeneralParameters();
    }

    /**
     * Unlike the general-parameter lookup, names other than the default handler are created
     * through DynamicClassManager, and BGException is thrown only when that returns null. The
     * group key is passed to the handler unchanged.
     */
    @Override
    public List<BGHandlerParameter> webLimitHandlerGroupParameters( String handlerClassName, String groupKey )
            throws BGException
    {
        if( Utils.isBlankString( handlerClassName ) )
        {
            return Collections.emptyList();
        }

        BGWebLimitHandler webLimitHandler = null;

        if( BGWebLimitDefaultHandler.class.getName().equals( handlerClassName ) )
        {
            webLimitHandler = new BGWebLimitDefaultHandler();
        }
        else {
            webLimitHandler = DynamicClassManager.getInstance().newInstance( BGWebLimitHandler.class, handlerClassName );
        }

        if( webLimitHandler == null )
        {
            throw new BGException( "Обработчик " + handlerClassName + " не доступен" );
        }

        return webLimitHandler.getGroupParameters( groupKey );
    }

    // Список доступных реализаций авторизации
    @Override
    public List<String> webAuthModeList() throws BGException
    {
        // A new empty mutable list is returned on every call.
        return new ArrayList<>();
    }

    // Rethrows a checked exception from inside a lambda without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
    {
        throw (T) thrown;
    }
}
