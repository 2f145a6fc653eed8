package ru.seltevo.bgbilling.modules.card.server.action.web;

import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebOperation;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractPaymentAction;

/**
 * Оплата картой оплаты в личном кабинете: карта с номером card и PIN-кодом pin зачисляет свою сумму
 * на договор платежом своего типа.
 */
public class ActionCardPayment
	extends AbstractPaymentAction
{
	public ActionCardPayment()
	{
		super( "card" );
	}

	@Override
	@WebOperation( title = "Платеж" )
	public void pay()
		throws Exception
	{
		// The base payment step runs first, before the card is activated.
		super.pay();
		// card and pin are passed as received; the activation result becomes the action's result.
		setResult( activateCard( req.get( "card" ), req.get( "pin" ), contractId, userId ) );
	}
}
