package ru.seltevo.bgbilling.common.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.AbstractAutopaymentManager;
import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.ContractAutopaymentManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

/**
 * Данные страницы оплаты модуля приёма платежей в результате web-действия.
 */
public class TransactionUtils
{
	/**
	 * sumMin и sumMax - границы суммы платежа, как их проверяет оплата: настройки модуля
	 * &lt;prefix&gt;.sum.min и &lt;prefix&gt;.sum.max, по умолчанию - константы PREFIX_SUM_MIN и PREFIX_SUM_MAX
	 * класса constantsClass.
	 */
	public static void setMinMaxSum( ParameterMap moduleSetup, Map<String, Object> result, String prefix, Class<?> constantsClass )
	{
		// Setting keys use the lower-cased prefix, while constant names use the prefix as given.
		// For example, prefix "PAY" reads pay.sum.min and falls back to PAY_SUM_MIN.
		String key = prefix.toLowerCase();
		result.put( "sumMin", moduleSetup.getBigDecimal( key + ".sum.min", getConstant( constantsClass, prefix + "_SUM_MIN" ) ) );
		result.put( "sumMax", moduleSetup.getBigDecimal( key + ".sum.max", getConstant( constantsClass, prefix + "_SUM_MAX" ) ) );
	}

	/**
	 * autopaymentEnable - автоплатеж включён настройкой модуля &lt;prefix&gt;.autopayment.enable и
	 * разрешён договору; autopayment - текущий автоплатеж договора.
	 */
	public static void setAutopaymentData( int moduleId, int contractId, Map<String, Object> result, Connection con, String prefix,
										   AbstractAutopaymentManager autopaymentManager, Class<?> constantsClass )
		throws Exception
	{
		boolean autopaymentEnable = Setup.getSetup().getModuleSetup( moduleId ).getBoolean( prefix.toLowerCase() + ".autopayment.enable", false );
		// Both the module switch and the contract's own permission must be true. The contract is
		// queried only when the module setting is on.
		result.put( "autopaymentEnable", autopaymentEnable && new ContractAutopaymentManager( con, moduleId ).isEnabled( contractId ) );
		result.put( "autopayment", autopaymentManager.getCurrentAutopayment( contractId ) );
	}

	/**
	 * Целая константа name класса constantsClass или null, если её нет.
	 */
	private static BigDecimal getConstant( Class<?> constantsClass, String name )
	{
		try
		{
			// Only an Integer static field counts. A missing, non-static, null or differently
			// typed field gives a null default instead of an exception.
			return new BigDecimal( (Integer)constantsClass.getDeclaredField( name ).get( null ) );
		}
		catch( Exception e )
		{
			return null;
		}
	}
}
