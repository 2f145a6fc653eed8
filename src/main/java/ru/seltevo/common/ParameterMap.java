package ru.seltevo.common;

import java.util.Map;

/**
 * Набор строковых параметров с типизированным чтением; значения берутся через {@link #get(String, String)}.
 */
public abstract class ParameterMap
{
	/**
	 * Значение параметра или def, если параметр не задан.
	 */
	public abstract String get( String key, String def );

	public int getInt( String key, int def )
	{
		return Utils.parseInt( get( key, null ), def );
	}

	/**
	 * Параметры поверх готовой карты.
	 */
	public static class DefaultParameterMap
		extends ParameterMap
	{
		protected final Map<String, String> data;

		public DefaultParameterMap( Map<String, String> data )
		{
			this.data = data;
		}

		@Override
		public String get( String key, String def )
		{
			String value = data.get( key );
			return value != null ? value : def;
		}
	}
}
