/*
 * Event carrying the autopayment mode that a subscriber chose for a contract in a
 * payment-acceptance module.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.AutopaymentMode;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Абонент выбрал режим автоплатежа модуля приёма платежей.
 */
public class AutopaymentModeEvent
	extends Event
{
	private AutopaymentMode autopaymentMode;

	public AutopaymentModeEvent( int contractId, int moduleId, AutopaymentMode autopaymentMode )
	{
		// The constructor takes contractId before moduleId, while the superclass call gets the
		// module id first. Callers must keep this argument order straight.
		super( moduleId, contractId, 0 );
		this.autopaymentMode = autopaymentMode;
	}

	public AutopaymentMode getAutopaymentMode()
	{
		return autopaymentMode;
	}

	public void setAutopaymentMode( AutopaymentMode autopaymentMode )
	{
		this.autopaymentMode = autopaymentMode;
	}
}
