package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.loader.server.bean.LoaderUtil;

/**
 * База утилиты загрузки, которая работает в контексте вызова сервиса загрузки: его контекст и
 * соединение.
 */
public abstract class LoaderBase
	implements LoaderUtil
{
	/**
	 * Both fields are captured when the utility is constructed. It must therefore be created
	 * during the loader service call whose context and connection it uses.
	 */
	protected final ServerContext context = ServerContext.get();
	protected final Connection con = context.getConnection();
}
