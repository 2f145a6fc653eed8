package ru.seltevo.common;

import java.math.BigDecimal;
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

	/**
	 * Значение параметра или null, если параметр не задан.
	 */
	public String get( String key )
	{
		return get( key, null );
	}

	/**
	 * Значение параметра по ключу или значение ключа по умолчанию.
	 */
	public String get( ParameterMapKey key )
	{
		return get( key.getKey(), key.getDefaultValue() );
	}

	public int getInt( String key, int def )
	{
		return Utils.parseInt( get( key, null ), def );
	}

	/**
	 * Целое значение параметра по ключу или значение ключа по умолчанию (0, если и оно не число).
	 */
	public int getInt( ParameterMapKey key )
	{
		return Utils.parseInt( get( key ), 0 );
	}

	/**
	 * Целое значение параметра; пустое или нечисловое значение даёт def.
	 */
	public long getLong( String key, long def )
	{
		return Utils.parseLong( get( key, null ), def );
	}

	/**
	 * Десятичное значение параметра; пустое или нечисловое значение даёт def.
	 */
	public BigDecimal getBigDecimal( String key, BigDecimal def )
	{
		return Utils.parseBigDecimal( get( key, null ), def );
	}

	/**
	 * Логическое значение параметра: "true" или "1" - true, другое - false; не заданный параметр
	 * даёт def.
	 */
	public boolean getBoolean( String key, boolean def )
	{
		String value = get( key, null );
		// A blank value counts as not set, so "" also gives def.
		return Utils.isBlankString( value ) ? def : Utils.parseBoolean( value );
	}

	/**
	 * Логическое значение параметра по ключу (см. {@link #getBoolean(String, boolean)}); не
	 * заданный параметр даёт значение ключа по умолчанию.
	 */
	public boolean getBoolean( ParameterMapKey key )
	{
		// The default goes through Boolean.parseBoolean, so a default of "1" gives false, unlike a
		// stored "1".
		return getBoolean( key.getKey(), Boolean.parseBoolean( key.getDefaultValue() ) );
	}

	/**
	 * Параметры child поверх этих: не заданный в child параметр берётся отсюда.
	 */
	public ParameterMap inherit( ParameterMap child )
	{
		// Captured so the anonymous class reads this map, not itself.
		ParameterMap parent = this;
		return new ParameterMap()
		{
			@Override
			public String get( String key, String def )
			{
				// Only null means "not set in child". An empty string in child hides the parent's
				// value.
				String value = child.get( key, null );
				return value != null ? value : parent.get( key, def );
			}
		};
	}

	/**
	 * Параметры поверх готовой карты.
	 */
	public static class DefaultParameterMap
		extends ParameterMap
	{
		/**
		 * volatile so a new map assigned to data is seen by all threads.
		 */
		protected volatile Map<String, String> data;

		public DefaultParameterMap( Map<String, String> data )
		{
			this.data = data;
		}

		@Override
		public String get( String key, String def )
		{
			String value = data.get( key );
			// A key mapped to null is treated as absent.
			return value != null ? value : def;
		}
	}
}
