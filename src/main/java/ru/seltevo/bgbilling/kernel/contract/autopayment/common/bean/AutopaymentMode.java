package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

/**
 * Режим автоплатежа; код хранится в БД (колонка mode).
 */
public enum AutopaymentMode
{
	/**
	 * Автоплатеж отключен.
	 */
	OFF( 0 ),
	/**
	 * Раз в неделю, в заданный день недели.
	 */
	WEEK( 1 ),
	/**
	 * Раз в месяц, в заданный день месяца.
	 */
	MONTH( 2 ),
	/**
	 * По мере необходимости, в пределах сумм за день, неделю и месяц.
	 */
	AUTO( 3 );

	/**
	 * The code is what the database stores, so existing codes must not change. Declaration order
	 * does not matter, since lookup goes by code.
	 */
	private final int code;

	AutopaymentMode( int code )
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * Режим по коду или null, если такого нет.
	 */
	public static AutopaymentMode getAutopaymentModeByCode( int code )
	{
		for( AutopaymentMode mode : values() )
		{
			if( mode.code == code )
			{
				return mode;
			}
		}
		// Callers must handle null for a code that is not listed here.
		return null;
	}
}
