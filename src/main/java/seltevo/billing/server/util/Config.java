package seltevo.billing.server.util;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

/**
 * Базовый класс конфигурации модуля, которую строит и кэширует
 * {@link ru.seltevo.bgbilling.server.util.Setup#getConfig(int, Class)}. Наследник объявляет
 * конструктор (int moduleId, ParameterMap moduleSetup, Setup serverSetup) и читает в нём свои
 * параметры.
 */
public abstract class Config
{
	/**
	 * Reads nothing itself. Subclasses use the arguments to read their own parameters.
	 */
	protected Config( int moduleId, ParameterMap moduleSetup, Setup serverSetup )
	{
	}
}
