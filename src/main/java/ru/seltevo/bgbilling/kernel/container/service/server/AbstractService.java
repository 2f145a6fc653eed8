package ru.seltevo.bgbilling.kernel.container.service.server;

import java.sql.Connection;
import java.util.concurrent.Callable;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Базовый класс реализации сервиса. Сервис создаётся на один вызов в {@link ServerContext},
 * который даёт ему пользователя, модуль и соединение; журнал - {@link BGLogger}.
 */
public abstract class AbstractService
	extends BGLogger
{
	/**
	 * All getters need init to have run first; before that, context is null.
	 */
	protected ServerContext context;
	protected int userId;
	protected int moduleId;

	/**
	 * Действие, которое может выбросить любое исключение.
	 */
	@FunctionalInterface
	protected interface Call
	{
		void call()
			throws Exception;
	}

	/**
	 * Привязка к контексту; вызывается контекстом при создании сервиса.
	 */
	public void init( ServerContext context, int moduleId )
	{
		this.context = context;
		// userId is copied once here and does not follow later changes in the context.
		this.userId = context.getUserId();
		this.moduleId = moduleId;
	}

	/**
	 * Соединение контекста ({@link ServerContext#getConnection()}).
	 */
	protected Connection getConnection()
	{
		return context.getConnection();
	}

	/**
	 * Соединения сервиса: соединения контекста ({@link ServerContext#getConnectionSet()}).
	 */
	protected ConnectionSet getConnectionSet()
	{
		return context.getConnectionSet();
	}

	protected Setup getSetup()
	{
		return context.getSetup();
	}

	/**
	 * Справочники ядра контекста ({@link ServerContext#getDirectory(Class, int)}).
	 */
	protected Directory<PaymentType> getPaymentTypeDirectory()
		throws BGException
	{
		// Code 0 selects the kernel directories, not those of moduleId.
		return context.getDirectory( PaymentType.class, 0 );
	}

	protected Directory<ChargeType> getChargeTypeDirectory()
		throws BGException
	{
		return context.getDirectory( ChargeType.class, 0 );
	}

	protected Directory<ReserveType> getReserveTypeDirectory()
		throws BGException
	{
		return context.getDirectory( ReserveType.class, 0 );
	}

	protected Directory<Service> getServiceDirectory()
		throws BGException
	{
		return context.getDirectory( Service.class, 0 );
	}

	protected Directory<UserInfo> getUserInfoDirectory()
		throws BGException
	{
		return context.getDirectory( UserInfo.class, 0 );
	}

	/**
	 * Договор по коду на соединении сервиса или null, если его нет.
	 */
	protected Contract getContract( int contractId )
		throws BGException
	{
		return ContractDao.getContract( getConnection(), contractId );
	}

	/**
	 * Выполняет действие; исключение, отличное от {@link BGException}, оборачивается в него.
	 */
	protected void tryCall( Call call )
		throws BGException
	{
		// The action is wrapped as a Callable that returns null, so both helpers share one
		// exception rule.
		tryReturn( () -> {
			call.call();
			return null;
		} );
	}

	/**
	 * Возвращает результат; исключение, отличное от {@link BGException}, оборачивается в него.
	 */
	protected <T> T tryReturn( Callable<T> callable )
		throws BGException
	{
		try
		{
			return callable.call();
		}
		catch( BGException e )
		{
			// A BGException is rethrown unchanged, so it is never wrapped twice.
			throw e;
		}
		catch( Exception e )
		{
			// Any other exception becomes the cause of a new BGException. Errors are not caught
			// and propagate as they are.
			throw new BGException( e );
		}
	}
}
