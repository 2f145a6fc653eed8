package ru.seltevo.bgbilling.kernel.contract.balance.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;

/**
 * Деревья типов платежей и расходов (прежний общий интерфейс).
 *
 * @deprecated {@link PaymentService#paymentTypeTree(int, boolean)},
 *             {@link ChargeService#chargeTypeTree(int, boolean, boolean)}
 */
@Deprecated
@WebService
public interface PaymentAndChargeService
{
	/**
	 * Replaced by PaymentService.paymentTypeTree, which also takes showEmptyRoot.
	 */
	@WebMethod
	PaymentTypeItem getPaymentTree( @WebParam(name = "editable") int editable )
		throws BGException;

	/**
	 * Replaced by ChargeService.chargeTypeTree, which also chooses charges or paybacks.
	 */
	@WebMethod
	PaymentTypeItem getChargeTree( @WebParam(name = "editable") int editable )
		throws BGException;
}
