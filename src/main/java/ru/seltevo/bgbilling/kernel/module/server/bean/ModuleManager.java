package ru.seltevo.bgbilling.kernel.module.server.bean;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;

/**
 * Экземпляры модулей сервера; читаются из реестра {@link ModuleCache}.
 */
public class ModuleManager
{
    protected final Connection con;

    public ModuleManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Экземпляры модулей по коду, в порядке кодов.
     */
    public Map<Integer, BGModule> getModulesMap()
    {
        Map<Integer, BGModule> result = new LinkedHashMap<>();
        for( BGModule module : ModuleCache.getInstance().getModulesList() )
        {
            result.put( module.getId(), module );
        }
        return result;
    }
}
