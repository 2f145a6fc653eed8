package ru.seltevo.bgbilling.kernel.base.server;

import ru.seltevo.common.sql.ConnectionSet;

/**
 * Контекст вызова на сервере с его соединениями.
 */
public interface DefaultContext
{
	/**
	 * Connections of the current call, used by server code run in this context.
	 */
	ConnectionSet getConnectionSet();
}
