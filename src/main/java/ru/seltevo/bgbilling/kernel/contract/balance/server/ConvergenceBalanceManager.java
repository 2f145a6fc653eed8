package ru.seltevo.bgbilling.kernel.contract.balance.server;

import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Сводный баланс договора: баланс договора, у зависимого субдоговора - баланс его супердоговора,
 * с учётом резерва ({@link BalanceUtils#getBalance(Date, ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract)}).
 */
public class ConvergenceBalanceManager
{
	/**
	 * Holds no state, so one eagerly created instance is shared by all callers.
	 */
	private static final ConvergenceBalanceManager instance = new ConvergenceBalanceManager();

	public static ConvergenceBalanceManager getInstance()
	{
		return instance;
	}

	/**
	 * Сводный баланс договора contractId на время time (мс).
	 */
	public ConvergenceBalance getBalance( ConnectionSet connectionSet, int contractId, long time )
		throws BGException
	{
		// BalanceUtils is closed when the call ends, also when getBalance throws.
		try( BalanceUtils balanceUtils = new BalanceUtils( connectionSet.getConnection() ) )
		{
			// time is epoch milliseconds. The contract is loaded through the same ConnectionSet,
			// so a dependent subcontract resolves to its supercontract's balance.
			return new ConvergenceBalance( balanceUtils.getBalance( new Date( time ), ContractDao.getContract( connectionSet.getConnection(), contractId ) ) );
		}
	}
}
