package seltevo.billing.server.script.global.bean;

import java.util.Date;

/**
 * Запись журнала глобального скрипта для старых действий: время, название и вывод.
 */
public class GlobalScriptLog
{
	/**
	 * The Date passed in is stored as it is, so a caller that keeps the same object and changes it
	 * also changes this entry.
	 */
	private Date time;
	private String title;
	private String data;

	public Date getTime()
	{
		return time;
	}

	public void setTime( Date time )
	{
		this.time = time;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getData()
	{
		return data;
	}

	public void setData( String data )
	{
		this.data = data;
	}
}
