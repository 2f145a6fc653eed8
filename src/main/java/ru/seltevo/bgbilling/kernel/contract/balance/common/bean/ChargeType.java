package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

/**
 * Тип расхода (строка таблицы contract_charge_types); расход типа с payback - возврат.
 */
public class ChargeType
    extends PaymentType
{
    /**
     * True marks charges of this type as refunds. The other fields come from PaymentType.
     */
    private boolean payback;

    public boolean isPayback()
    {
        return payback;
    }

    public void setPayback( boolean payback )
    {
        this.payback = payback;
    }
}
