/*
 * Holds one entry of a contract parameter's value history: who made the change, when, and the
 * resulting value. The time is a LocalDateTime, which the nested LocalDateTimeAdapter turns into
 * ISO-8601 text and back when the getter is bound through JAXB.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.time.LocalDateTime;

/**
 * Запись истории изменения значения параметра договора.
 */
public class ContractParameterHistoryData
{
	/** Кто изменил. */
	private String who;
	/** Когда изменено. */
	private LocalDateTime when;
	/** Значение после изменения. */
	private String value;

	public String getWho()
	{
		return who;
	}

	public ContractParameterHistoryData setWho( String who )
	{
		this.who = who;
		return this;
	}

	@XmlJavaTypeAdapter( LocalDateTimeAdapter.class )
	public LocalDateTime getWhen()
	{
		return when;
	}

	public ContractParameterHistoryData setWhen( LocalDateTime when )
	{
		this.when = when;
		return this;
	}

	public String getValue()
	{
		return value;
	}

	public ContractParameterHistoryData setValue( String value )
	{
		this.value = value;
		return this;
	}

	/**
	 * Время передаётся в SOAP строкой ISO-8601 (JAXB не знает LocalDateTime).
	 */
	public static class LocalDateTimeAdapter
		extends XmlAdapter<String, LocalDateTime>
	{
		@Override
		public LocalDateTime unmarshal( String value )
		{
			// A null string gives null instead of an exception; any other text must be in the form
			// LocalDateTime.toString writes, a date, the letter T and a time, or parse throws
			// DateTimeParseException.
			return value == null ? null : LocalDateTime.parse( value );
		}

		@Override
		public String marshal( LocalDateTime value )
		{
			// toString leaves out seconds when they and the nanoseconds are zero, giving hours and
			// minutes only; parse accepts that shorter form, so the value survives a round trip.
			return value == null ? null : value.toString();
		}
	}
}
