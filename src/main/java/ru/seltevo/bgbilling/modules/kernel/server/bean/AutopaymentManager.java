package ru.seltevo.bgbilling.modules.kernel.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean.AbstractAutopaymentManager;

/**
 * Автоплатежи ядра (таблица kernel_autopayment). Платёжной системы у ядра нет, поэтому вызов
 * автоплатежа не поддерживается.
 */
public class AutopaymentManager
	extends AbstractAutopaymentManager
{
	public AutopaymentManager( Connection con, int moduleId )
	{
		// "kernel" is the table prefix, giving kernel_autopayment.
		super( con, "kernel", moduleId );
	}
}
