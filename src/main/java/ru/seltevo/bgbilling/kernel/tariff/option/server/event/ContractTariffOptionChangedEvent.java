/*
 * Carries one change of a contract's tariff option to event listeners, holding the option itself
 * and a state code; the event's contract is taken from the option.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;

/**
 * Подключение тарифной опции договора изменилось: state 1 - подключена, 2 - отключена, 3 -
 * подключена снова, 4 - удалена.
 */
public class ContractTariffOptionChangedEvent
	extends Event
{
	private final ContractTariffOption contractTariffOption;
	private final int state;

	/**
	 * contractTariffOption must not be null, because its contract id is read here to build the
	 * base event.
	 */
	public ContractTariffOptionChangedEvent( int userId, ContractTariffOption contractTariffOption, int state )
	{
		super( 0, contractTariffOption.getContractId(), userId );
		this.contractTariffOption = contractTariffOption;
		this.state = state;
	}

	public ContractTariffOption getContractTariffOption()
	{
		return contractTariffOption;
	}

	public int getState()
	{
		return state;
	}
}
