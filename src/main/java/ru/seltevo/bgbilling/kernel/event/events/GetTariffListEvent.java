/*
 * Asks listeners which plans a contract tariff record may switch to, giving them the current
 * record and its tariff group; the answer comes back through the one mutable field.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;

/**
 * Запрос планов тарифной группы, на которые клиент может сменить запись тарифа договора. Список,
 * заданный обработчиком, заменяет планы группы; null - обработчика нет.
 */
public class GetTariffListEvent
	extends Event
{
	private final ContractTariff contractTariff;
	private final TariffGroup tariffGroup;
	/**
	 * Left null by the constructor, so the caller can tell an unanswered request from one answered
	 * with an empty list.
	 */
	private List<TariffPlan> tariffList;

	/**
	 * Note the order: contractId first and userId last, unlike most events in this package.
	 */
	public GetTariffListEvent( int contractId, ContractTariff contractTariff, TariffGroup tariffGroup, int userId )
	{
		super( 0, contractId, userId );
		this.contractTariff = contractTariff;
		this.tariffGroup = tariffGroup;
	}

	public ContractTariff getContractTariff()
	{
		return contractTariff;
	}

	public TariffGroup getTariffGroup()
	{
		return tariffGroup;
	}

	public List<TariffPlan> getTariffList()
	{
		return tariffList;
	}

	public void setTariffList( List<TariffPlan> tariffList )
	{
		this.tariffList = tariffList;
	}
}
