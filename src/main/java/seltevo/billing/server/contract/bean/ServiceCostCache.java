package seltevo.billing.server.contract.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Суммы начислений по услугам договоров за месяц, накопленные тарификацией для записи в
 * contract_account.
 */
public class ServiceCostCache
{
	private final List<CostSum> amounts = new ArrayList<>();

	/**
	 * Накопленные суммы; список изменяемый, тарификация дополняет его.
	 */
	public List<CostSum> getAmounts()
	{
		// The live list is returned, not a copy, so additions by callers show in every later call.
		return amounts;
	}
}
