/*
 * Groups JAXB adapters that turn values with no XML mapping into strings and back: JSON objects
 * and arrays as JSON text, classes by full name, and a map of int codes to int lists as a JSON
 * object. Each adapter maps null to null in both directions.
 */
package ru.seltevo.common.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.common.model.MapHolder;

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
			// Class.forName loads and initialises the class through the caller's class loader; an
			// unknown name makes unmarshalling fail with ClassNotFoundException.
			return value != null ? Class.forName( value ) : null;
		}

		@Override
		public String marshal( Class<?> value )
		{
			return value != null ? value.getName() : null;
		}
	}

	/**
	 * Карта кодов в списки кодов передаётся текстом JSON, например {"12":[3,4]}.
	 */
	public static class IntegerListMapAdapter
		extends XmlAdapter<String, MapHolder<Integer, List<Integer>>>
	{
		@Override
		public MapHolder<Integer, List<Integer>> unmarshal( String value )
		{
			if( value == null )
			{
				return null;
			}
			// JSON object keys are always strings, so each is parsed back to an integer; a
			// non-numeric key throws NumberFormatException.
			JSONObject json = new JSONObject( value );
			Map<Integer, List<Integer>> map = new HashMap<>();
			for( String key : json.keySet() )
			{
				// For {"12":[3,4]} this puts 12 mapped to [3, 4]; each element is read as a Number
				// and truncated to int, and Stream.toList yields an unmodifiable list.
				map.put( Integer.valueOf( key ), json.getJSONArray( key ).toList().stream().map( id -> ((Number)id).intValue() ).toList() );
			}
			return new MapHolder<>( map );
		}

		@Override
		public String marshal( MapHolder<Integer, List<Integer>> value )
		{
			if( value == null )
			{
				return null;
			}
			JSONObject json = new JSONObject();
			// Keys are written with String.valueOf, so {12=[3,4]} becomes {"12":[3,4]}, the form
			// unmarshal reads.
			value.getMap().forEach( ( key, ids ) -> json.put( String.valueOf( key ), new JSONArray( ids ) ) );
			return json.toString();
		}
	}
}
