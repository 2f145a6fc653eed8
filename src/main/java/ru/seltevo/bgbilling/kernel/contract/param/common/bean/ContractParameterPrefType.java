package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

/**
 * Тип параметра договора (pt в contract_parameters_pref) и таблица значений параметров этого
 * типа.
 */
public enum ContractParameterPrefType
{
	/**
	 * Code 0 and any unlisted code map here. Separators and unknown types have no value table.
	 */
	TYPE_UNKNOWN( 0, null ),
	TYPE_TEXT( 1, "contract_parameter_type_1" ),
	TYPE_ADDRESS( 2, "contract_parameter_type_2" ),
	TYPE_EMAIL( 3, "contract_parameter_type_3" ),
	TYPE_SERVICING_PERSON( 4, "contract_parameter_type_4" ),
	TYPE_FLAG( 5, "contract_parameter_type_5" ),
	TYPE_DATE( 6, "contract_parameter_type_6" ),
	TYPE_LIST( 7, "contract_parameter_type_7" ),
	TYPE_CONTRACT( 8, "contract_parameter_type_8" ),
	TYPE_PHONE( 9, "contract_parameter_type_phone" ),
	TYPE_SEPARATOR( 10, null ),
	TYPE_MULTILIST( 11, "contract_parameter_type_multilist" );

	private final int id;
	private final String tableName;

	private ContractParameterPrefType( int id, String tableName )
	{
		this.id = id;
		this.tableName = tableName;
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Таблица значений; у разделителя и неизвестного типа её нет (null).
	 */
	public String getTableName()
	{
		return tableName;
	}

	/**
	 * Тип по коду; неизвестный код - {@link #TYPE_UNKNOWN}.
	 */
	public static ContractParameterPrefType getType( int id )
	{
		// Linear scan; codes must stay unique, or only the first match is ever returned.
		for( ContractParameterPrefType type : values() )
		{
			if( type.id == id )
			{
				return type;
			}
		}
		return TYPE_UNKNOWN;
	}
}
