package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;

/**
 * Сумма начисления по услуге договора за месяц (строка contract_account).
 */
public class CostSum
{
	public int contractId;
	public int serviceId;
	/**
	 * The fields are public and mutable, and cost stays null until assigned.
	 */
	public BigDecimal cost;
}
