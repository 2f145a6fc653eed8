package ru.seltevo.bgbilling.kernel.customer.common.bean;

import org.json.JSONObject;

import ru.seltevo.common.model.Id;

/**
 * Контрагент (таблица customer): тип и данные - документ JSON вида {"customer": {...}}.
 */
public class Customer
	extends Id
{
	/**
	 * Тип контрагента; в таблице customer (поле type) - строка типа.
	 */
	public enum CustomerType
	{
		/** Физическое лицо. */
		FIZ_CUSTOMER( "fiz" ),
		/** Юридическое лицо. */
		JUR_CUSTOMER( "jur" );

		/**
		 * The same string is stored in the type column of the customer table.
		 */
		private final String type;

		private CustomerType( String type )
		{
			this.type = type;
		}

		public String getType()
		{
			return type;
		}

		/**
		 * Тип по строке из таблицы; неизвестная строка - null.
		 */
		public static CustomerType defineType( String type )
		{
			for( CustomerType customerType : values() )
			{
				// The constant's string is never null, so a null argument matches nothing.
				if( customerType.type.equals( type ) )
				{
					return customerType;
				}
			}
			// An unknown or null string gives null, not an exception, so callers must check for
			// it.
			return null;
		}
	}

	/**
	 * Поля данных контрагента: путь (JSON Pointer) в документе данных, он же ключ поля в журнале
	 * customer_log.
	 */
	public enum Keys
	{
		/** Наименование юридического лица. */
		NAME( "/customer/name" ),
		INN( "/customer/inn" ),
		OGRN( "/customer/ogrn" ),
		LAST_NAME( "/customer/last_name" ),
		FIRST_NAME( "/customer/first_name" ),
		MIDDLE_NAME( "/customer/middle_name" ),
		/** Дата рождения, yyyy-MM-dd. */
		BIRTHDAY( "/customer/birthday" );

		private final String key;

		private Keys( String key )
		{
			this.key = key;
		}

		public String key()
		{
			return key;
		}
	}

	/**
	 * Документы физического лица: путь (JSON Pointer) документа в данных контрагента.
	 */
	public enum CustomerFizDocument
	{
		/** Паспорт РФ: объект с полями series и number. */
		PASSPORT_RF( "/customer/documents/passport_rf" ),
		/** Номер паспорта РФ, шесть цифр. */
		PASSPORT_RF_NUMBER( "/customer/documents/passport_rf/number" );

		private final String key;

		private CustomerFizDocument( String key )
		{
			this.key = key;
		}

		public String key()
		{
			return key;
		}
	}

	private CustomerType customerType;
	/** Данные контрагента, JSON. */
	private String data;
	/** Число договоров, привязанных к контрагенту сейчас. */
	private int contractCount;

	@Override
	public Customer setId( int id )
	{
		super.setId( id );
		return this;
	}

	public CustomerType getCustomerType()
	{
		return customerType;
	}

	public Customer setCustomerType( CustomerType customerType )
	{
		this.customerType = customerType;
		return this;
	}

	public String getData()
	{
		return data;
	}

	public Customer setData( String data )
	{
		this.data = data;
		return this;
	}

	/**
	 * Данные физического лица из документа данных.
	 */
	public CustomerF toCustomerF()
	{
		// Parses data again on every call. data must hold a JSON object text, or the JSONObject
		// constructor throws.
		return new CustomerF( new JSONObject( data ) );
	}

	/**
	 * Данные юридического лица из документа данных.
	 */
	public CustomerU toCustomerU()
	{
		// Same parsing rule as toCustomerF: each call builds a new JSONObject from data.
		return new CustomerU( new JSONObject( data ) );
	}

	public int getContractCount()
	{
		return contractCount;
	}

	public Customer setContractCount( int contractCount )
	{
		this.contractCount = contractCount;
		return this;
	}
}
