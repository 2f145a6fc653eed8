package ru.seltevo.bgbilling.server;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.kernel.admin.web.server.bean.MenuItem;

/**
 * Компонент с web-меню. Имя этого интерфейса - точка расширения module.xml, в которой модуль
 * описывает пункты своего меню.
 */
public interface WebMenu
{
    /**
     * Пункты меню экземпляра moduleId модуля module; all=true - все пункты, и скрытые
     * настройкой.
     */
    public List<MenuItem> getWebMenuItems( Connection con, String module, int moduleId, boolean all )
        throws Exception;

    /**
     * Пункты меню, которые видит абонент: без скрытых настройкой.
     */
    public default List<MenuItem> getWebMenuItems( Connection con, String module, int moduleId )
        throws Exception
    {
        // This form always passes all=false, so implementations handle the flag only in the
        // four-argument method.
        return getWebMenuItems( con, module, moduleId, false );
    }
}
