package ru.seltevo.bgbilling.modules.card.server;

import seltevo.billing.server.BGPaymentModule;
import seltevo.billing.server.ModuleBase;

import ru.seltevo.bgbilling.modules.card.server.action.web.ActionCardPayment;

/**
 * Модуль карт оплаты: абонент пополняет баланс договора картой оплаты в личном кабинете
 * ({@link ActionCardPayment}).
 */
@BGPaymentModule
public class Module
	extends ModuleBase
{
	@Override
	public String[] getServerPackages()
	{
		// null: the module declares no server packages.
		return null;
	}
}
