/*
 * Lets listeners shape the tariff groups offered to a contract; the list is stored by reference,
 * so in-place edits reach the caller's own list, while setTariffGroups swaps in a different one.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;

/**
 * Запрос списка тарифных групп, доступных договору: обработчики изменяют список или заменяют его.
 */
public class ContractTariffGroupListEvent
	extends Event
{
	private List<TariffGroup> tariffGroups;

	public ContractTariffGroupListEvent( int userId, int contractId, List<TariffGroup> tariffGroups )
	{
		super( 0, contractId, userId );
		this.tariffGroups = tariffGroups;
	}

	public List<TariffGroup> getTariffGroups()
	{
		return tariffGroups;
	}

	public void setTariffGroups( List<TariffGroup> tariffGroups )
	{
		this.tariffGroups = tariffGroups;
	}
}
