/*
 * Event for a newly created contract, carrying the contract, the acting user and the pattern id it
 * was created from.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Договор создан (по шаблону patternId) и зафиксирован в базе.
 */
public class ContractCreatedEvent
	extends Event
{
	private final Contract contract;
	private final int patternId;

	public ContractCreatedEvent( Contract contract, int userId, int patternId )
	{
		// The contract id comes from contract.getId(), so contract must not be null; the module is
		// 0.
		super( 0, contract.getId(), userId );
		this.contract = contract;
		this.patternId = patternId;
	}

	public Contract getContract()
	{
		return contract;
	}

	public int getPatternId()
	{
		return patternId;
	}
}
