package ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff;

import java.util.List;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;

/**
 * Обработчик мастера тарифа договора: фильтры списка планов и данные мастера. Свой обработчик
 * задаётся динамическим классом в параметре "contract.tariff.master.class".
 */
public interface ContractTariffMasterDataHandler
{
    /**
     * Фильтры списка тарифных планов мастера: ключ фильтра ({@link ContractTariffMasterDataParam#getFilterKey()})
     * и его название.
     */
    default List<KeyValue> filters( ContractTariffMasterDataParam param, int userId )
        throws Exception
    {
        // The key is what comes back as the selected filter; the title is only shown. List.of
        // gives an immutable list, so an overriding handler must build its own list rather than
        // add to this one.
        return List.of(
            new KeyValue( "noSelect", "Все тарифы" ),
            new KeyValue( "tariffGroup", "Тарифы группы записи" ),
            new KeyValue( "tariffGroupDefault", "Тарифы группы договора" ) );
    }

    /**
     * Данные мастера для действия {@link ContractTariffMasterDataParam#getMode()}.
     */
    ContractTariffMasterData get( ContractTariffMasterDataParam param, int userId )
        throws Exception;
}
