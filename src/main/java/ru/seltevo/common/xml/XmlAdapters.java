package ru.seltevo.common.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Адаптеры JAXB для типов, которые веб-сервис передаёт строкой.
 */
public class XmlAdapters
{
	/**
	 * JSONObject передаётся текстом JSON.
	 */
	public static class JSONAdapter
		extends XmlAdapter<String, JSONObject>
	{
		@Override
		public JSONObject unmarshal( String value )
		{
			return value != null ? new JSONObject( value ) : null;
		}

		@Override
		public String marshal( JSONObject value )
		{
			return value != null ? value.toString() : null;
		}
	}

	/**
	 * JSONArray передаётся текстом JSON.
	 */
	public static class JSONArrayAdapter
		extends XmlAdapter<String, JSONArray>
	{
		@Override
		public JSONArray unmarshal( String value )
		{
			return value != null ? new JSONArray( value ) : null;
		}

		@Override
		public String marshal( JSONArray value )
		{
			return value != null ? value.toString() : null;
		}
	}

	/**
	 * Класс передаётся полным именем.
	 */
	public static class ClassAdapter
		extends XmlAdapter<String, Class<?>>
	{
		@Override
		public Class<?> unmarshal( String value )
			throws ClassNotFoundException
		{
			return value != null ? Class.forName( value ) : null;
		}

		@Override
		public String marshal( Class<?> value )
		{
			return value != null ? value.getName() : null;
		}
	}
}
