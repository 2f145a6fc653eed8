/*
 * Deprecated web service endpoint that returns two trees: payment types and charge types. Each
 * call opens its DAO in try-with-resources, so the DAO is closed after the tree is built.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentAndChargeService;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;

@Deprecated
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.PaymentAndChargeService")
public class PaymentAndChargeServiceImpl extends AbstractService
        implements PaymentAndChargeService
{

    @Deprecated
    @Override
    public PaymentTypeItem getPaymentTree(int editable)
            throws BGException
    {
        try (PaymentTypeDao paymentTypeDao = new PaymentTypeDao(getConnection())) {
            // The editable filter is passed through unchanged, and the second argument is fixed to
            // false.
            return paymentTypeDao.getTree(editable, false);
        }
    }

    @Deprecated
    @Override
    public PaymentTypeItem getChargeTree(int editable)
            throws BGException
    {
        try( ChargeTypeDao chargeTypeDao = new ChargeTypeDao(getConnection()) ) {
            // Both flags are fixed to false, which in ChargeServiceImpl's call correspond to
            // isPayback and showEmptyRoot.
            return chargeTypeDao.getTree(editable, false, false);
        }
    }
}
