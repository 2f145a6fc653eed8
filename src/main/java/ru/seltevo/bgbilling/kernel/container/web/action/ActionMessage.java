package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Сообщение пользователю во всплывающем окне (страница include/popup_message).
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class ActionMessage
{
	/**
	 * With FIELD access, each non-null field, including onClose, is written as an element.
	 */
	private String title;
	private String type;
	/** Адрес перехода по кнопке окна. */
	private String url;
	private String text;
	/** Что сделать при закрытии окна, например reload - обновить страницу. */
	private String onClose;

	/**
	 * JAXB needs this no-argument constructor to create instances.
	 */
	ActionMessage()
	{
	}

	public ActionMessage( String title, String type, String url, String text )
	{
		this.title = title;
		this.type = type;
		this.url = url;
		this.text = text;
	}

	public String getTitle()
	{
		return title;
	}

	public String getType()
	{
		return type;
	}

	public String getUrl()
	{
		return url;
	}

	public String getText()
	{
		return text;
	}

	public String getOnClose()
	{
		return onClose;
	}

	public void setOnClose( String onClose )
	{
		this.onClose = onClose;
	}
}
