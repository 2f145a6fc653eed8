package ru.seltevo.bgbilling.common.bean;

import org.json.JSONObject;
import org.json.JSONString;

/**
 * Текст ответа, который передаётся клиенту как есть (в JSON - строкой).
 */
public class CDATA
	implements JSONString
{
	private final String text;

	public CDATA( String text )
	{
		this.text = text;
	}

	@Override
	public String toJSONString()
	{
		// Quoting escapes quotes and control characters, so the text stays one JSON string value.
		return JSONObject.quote( text );
	}

	@Override
	public String toString()
	{
		return text;
	}
}
