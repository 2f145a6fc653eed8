/*
 * Plain data holder for one entry of a global script's run log. Every setter returns this, so an
 * entry can be filled in one chained expression. No field is checked or given a default.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import java.util.Date;

/**
 * Запись журнала выполнения глобального скрипта: время, название скрипта и вывод.
 */
public class GlobalScriptLog
{
	private Date date;
	private String title;
	private String data;

	public Date getDate()
	{
		return date;
	}

	public GlobalScriptLog setDate( Date date )
	{
		this.date = date;
		return this;
	}

	public String getTitle()
	{
		return title;
	}

	public GlobalScriptLog setTitle( String title )
	{
		this.title = title;
		return this;
	}

	public String getData()
	{
		return data;
	}

	public GlobalScriptLog setData( String data )
	{
		this.data = data;
		return this;
	}
}
