package ru.seltevo.bgbilling.kernel.admin.web.common.bean;

import java.util.List;

import ru.seltevo.common.model.BGHandlerParameter;

/**
 * Обработчик понижения лимита договора из личного кабинета: его общие параметры и параметры
 * группы договоров.
 */
public interface BGWebLimitHandler
{
    /**
     * Parameters that are not tied to a contract group.
     */
    public List<BGHandlerParameter> getGeneralParameters();

    /**
     * Параметры группы groupKey.
     */
    public List<BGHandlerParameter> getGroupParameters( String groupKey );
}
