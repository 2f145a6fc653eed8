/*
 * Lets listeners veto writing a contract's tariff plan. They see the plan about to be written and
 * may leave an error text, which the event keeps for whoever fired it to read.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.event;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Проверка перед записью тарифного плана договора: обработчик запрещает запись, установив текст
 * ошибки.
 */
public class ContractTariffBeforeUpdateEvent
    extends Event
{
    private final ContractTariff contractTariff;
    /**
     * Null until a listener sets it; a later setError replaces an earlier one.
     */
    private String error;

    public ContractTariffBeforeUpdateEvent( int contractId, int userId, ContractTariff contractTariff )
    {
        super( 0, contractId, userId );
        this.contractTariff = contractTariff;
    }

    public ContractTariff getContractTariff()
    {
        return contractTariff;
    }

    public String getError()
    {
        return error;
    }

    public void setError( String error )
    {
        this.error = error;
    }
}
