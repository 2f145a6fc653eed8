package seltevo.billing.server.tariff.voice.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Имена таблиц модуля телефонии.
 */
public class TableManager
{
    /**
     * Параметр модуля (module_config) с префиксом имён его таблиц.
     */
    public static final String PREFIX_KEY = "table.prefix";

    /**
     * Префикс имён таблиц модуля moduleId: его параметр {@link #PREFIX_KEY} из настроек модуля
     * сервера, без него - пустая строка. Настройки, которые не удалось прочитать, дают пустой
     * префикс.
     */
    public static String getPrefix( Connection con, int moduleId )
    {
        ModuleSetup moduleSetup = Setup.getSetup().getModuleSetup( moduleId );
        // Surrounding whitespace is trimmed, so a value made only of spaces gives an empty prefix.
        return moduleSetup != null ? moduleSetup.get( PREFIX_KEY, "" ).trim() : "";
    }
}
