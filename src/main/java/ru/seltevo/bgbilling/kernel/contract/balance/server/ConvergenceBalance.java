/*
 * Immutable holder for the one consolidated balance value that ConvergenceBalanceManager returns
 * for a contract.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server;

import java.math.BigDecimal;

/**
 * Сводный баланс договора ({@link ConvergenceBalanceManager}).
 */
public class ConvergenceBalance
{
	private final BigDecimal balance;

	public ConvergenceBalance( BigDecimal balance )
	{
		this.balance = balance;
	}

	public BigDecimal getBalance()
	{
		return balance;
	}
}
