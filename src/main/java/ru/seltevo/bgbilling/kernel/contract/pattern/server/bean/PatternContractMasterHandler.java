package ru.seltevo.bgbilling.kernel.contract.pattern.server.bean;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;

/**
 * Проверка данных создаваемого по шаблону договора; класс обработчика задаётся в шаблоне
 * (masterHandlerClass). Ошибка проверки - исключение с сообщением для пользователя.
 */
public interface PatternContractMasterHandler
{
    /**
     * Проверяет параметры договора.
     */
    void validateContractParameters( ContractCreateData data )
        throws BGException;

    /**
     * Проверяет тарифы договора.
     */
    void validateTariffs( ContractCreateData data )
        throws BGException;
}
