package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.Date;

/**
 * Запись истории изменения значения параметра объекта.
 */
public class ParameterHistoryEntry
{
	/** Когда изменено. */
	private Date date;
	/** Кто изменил: имя пользователя (код, если пользователя нет). */
	private String user;
	/** Значение после изменения; null - значение удалено. */
	private String value;

	public Date getDate()
	{
		return date;
	}

	/**
	 * Setters return this so a row can be built in one chained expression.
	 */
	public ParameterHistoryEntry setDate( Date date )
	{
		this.date = date;
		return this;
	}

	public String getUser()
	{
		return user;
	}

	public ParameterHistoryEntry setUser( String user )
	{
		this.user = user;
		return this;
	}

	public String getValue()
	{
		return value;
	}

	public ParameterHistoryEntry setValue( String value )
	{
		this.value = value;
		return this;
	}
}
