/*
 * Event for a customer's tariff change within a tariff group. It holds the group, the current
 * contract tariff record, the target plan and the start date. All values are set once in the
 * constructor and exposed through getters.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;

/**
 * Смена тарифа клиентом в тарифной группе: с записи fromContractTariff на план toTariffPlan с даты
 * date.
 */
public class ChangeTariffByTaskEvent
	extends CustomerTariffEvent
{
	private final TariffGroup tariffGroup;
	private final ContractTariff fromContractTariff;
	private final TariffPlan toTariffPlan;
	/**
	 * The Date reference is kept as given, so any later change to that object shows through
	 * getDate.
	 */
	private final Date date;

	public ChangeTariffByTaskEvent( int userId, int contractId, TariffGroup tariffGroup, ContractTariff fromContractTariff, TariffPlan toTariffPlan, Date date )
	{
		super( userId, contractId );
		this.tariffGroup = tariffGroup;
		this.fromContractTariff = fromContractTariff;
		this.toTariffPlan = toTariffPlan;
		this.date = date;
	}

	public TariffGroup getTariffGroup()
	{
		return tariffGroup;
	}

	public ContractTariff getFromContractTariff()
	{
		return fromContractTariff;
	}

	public TariffPlan getToTariffPlan()
	{
		return toTariffPlan;
	}

	public Date getDate()
	{
		return date;
	}
}
