package ru.seltevo.oss.kernel.directories.address.common.bean;

import java.util.Arrays;
import java.util.Optional;

/**
 * Вид записи справочника адресов: код вида (режим справочника) и его таблица.
 */
public enum AddressEntityType
{
	/**
	 * Codes must stay unique; lookup by code takes the first match.
	 */
	COUNTRY( 2, "address_country" ),
	CITY( 3, "address_city" ),
	AREA( 4, "address_area" ),
	QUARTER( 5, "address_quarter" ),
	STREET( 6, "address_street" ),
	HOUSE( 7, "address_house" );

	private final int code;
	private final String tableName;

	private AddressEntityType( int code, String tableName )
	{
		this.code = code;
		this.tableName = tableName;
	}

	public int getCode()
	{
		return code;
	}

	public String getTableName()
	{
		return tableName;
	}

	/**
	 * Имя вида в настройках, например "house" в "address.house".
	 */
	public String getType()
	{
		// Derived from the constant name, so renaming a constant changes the settings key.
		return name().toLowerCase();
	}

	public static Optional<AddressEntityType> getAddressEntityTypeByCode( int code )
	{
		// Empty for a code with no kind, such as 1 or 8.
		return Arrays.stream( values() ).filter( type -> type.code == code ).findFirst();
	}
}
