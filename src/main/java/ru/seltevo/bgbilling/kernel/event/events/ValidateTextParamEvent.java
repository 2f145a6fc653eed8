/*
 * Carries only the proposed value and the contract, not which parameter it belongs to; error
 * starts null, a non-null error after publishing is what signals rejection, and no operator is
 * recorded.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Проверка значения текстового параметра договора: обработчик отклоняет значение, установив
 * текст ошибки.
 */
public class ValidateTextParamEvent
	extends Event
{
	private final String value;
	private String error;

	public ValidateTextParamEvent( int contractId, String value )
	{
		super( 0, contractId, 0 );
		this.value = value;
	}

	public String getValue()
	{
		return value;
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
