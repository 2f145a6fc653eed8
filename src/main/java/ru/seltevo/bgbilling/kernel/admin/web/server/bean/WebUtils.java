/*
 * Builds a JSON map from each web menu action class name to its annotated operations. It walks the
 * WebMenu server extensions of installed modules and plugins, loads each action class by name and
 * reads WebOperation from that class's public methods.
 */
package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.WebMenu;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Утилиты web-меню личного кабинета.
 */
public class WebUtils
{
    /**
     * Операции ({@link WebOperation}) web-действий из пунктов web-меню модулей и плагинов: по
     * имени класса действия - массив {"name": метод, "title": название}. Действия, классов которых
     * на сервере нет, пропускаются.
     */
    public static JSONObject getActionOperations()
    {
        List<BGInstalledModule> components = new ArrayList<>();
        for( BGModule module : ModuleCache.getInstance().getModulesList() )
        {
            components.add( module.getInstalledModule() );
        }
        // Plugins are added after modules, so when a module and a plugin name the same action, the
        // module's entry is the one kept.
        components.addAll( ModuleCache.getInstance().getInstalledPlugins() );

        JSONObject result = new JSONObject();
        for( BGInstalledModule component : components )
        {
            // A module may have no installed module, which leaves a null in the list; null
            // components and components without a WebMenu extension are skipped.
            Element extension = component != null ? component.getServerExtensionMap().get( WebMenu.class.getName() ) : null;
            if( extension == null )
            {
                continue;
            }
            for( Element itemElement : XMLUtils.selectElements( extension, "item" ) )
            {
                String action = itemElement.getAttribute( "action" );
                // An action already in the result is not looked up again, so the first item naming
                // it wins and its class is loaded only once.
                if( Utils.isBlankString( action ) || result.has( action ) )
                {
                    continue;
                }
                try
                {
                    JSONArray operations = new JSONArray();
                    // getMethods returns only public methods, inherited ones included. An
                    // annotated non-public method is not listed, while an annotated public method
                    // from a superclass is.
                    for( Method method : Class.forName( action ).getMethods() )
                    {
                        WebOperation operation = method.getAnnotation( WebOperation.class );
                        if( operation != null )
                        {
                            operations.put( new JSONObject().put( "name", method.getName() ).put( "title", operation.title() ) );
                        }
                    }
                    // A class with no annotated methods still gets an entry, with an empty array.
                    result.put( action, operations );
                }
                catch( ClassNotFoundException e )
                {
                    // действия нет на сервере
                }
            }
        }
        return result;
    }
}
