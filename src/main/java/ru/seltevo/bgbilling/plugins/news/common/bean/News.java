/*
 * Bean for one news item as NewsManager reads it from the news table. setId is overridden to
 * return News, so a whole row fits one setter chain.
 */
package ru.seltevo.bgbilling.plugins.news.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Новость для абонентов.
 */
public class News
	extends Id
{
	private Date date;
	private String title;
	private String body;

	@Override
	public News setId( int id )
	{
		super.setId( id );
		return this;
	}

	public Date getDate()
	{
		return date;
	}

	public News setDate( Date date )
	{
		this.date = date;
		return this;
	}

	public String getTitle()
	{
		return title;
	}

	public News setTitle( String title )
	{
		this.title = title;
		return this;
	}

	public String getBody()
	{
		return body;
	}

	public News setBody( String body )
	{
		this.body = body;
		return this;
	}
}
