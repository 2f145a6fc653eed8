package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Проверка перед добавлением субдоговора к супердоговору: обработчик запрещает добавление,
 * установив текст ошибки.
 */
public class ContractAddingSubEvent
	extends Event
{
	private final Contract superContract;
	private final Contract subContract;
	/**
	 * Null means adding is allowed.
	 */
	private String error;

	/**
	 * @param subContract субдоговор или null, если он ещё не создан
	 */
	public ContractAddingSubEvent( int userId, Contract superContract, Contract subContract )
	{
		// The event's contract is the super contract, because the sub contract may not exist yet.
		super( 0, superContract.getId(), userId );
		this.superContract = superContract;
		this.subContract = subContract;
	}

	public Contract getSuperContract()
	{
		return superContract;
	}

	public Contract getSubContract()
	{
		return subContract;
	}

	public String getError()
	{
		return error;
	}

	public void setError( String error )
	{
		this.error = error;
	}
}
