package ru.seltevo.bgbilling.client.event;

/**
 * Контрагент договора contractId сменился: панели контрагента договора строятся заново.
 */
public class CustomerPanelReinitEvent
{
	private final int contractId;

	public CustomerPanelReinitEvent( int contractId )
	{
		// A screen built for a different contract ignores this event.
		this.contractId = contractId;
	}

	public int getContractId()
	{
		return contractId;
	}
}
