package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.BGHandlerParameter;

/**
 * Модуль поиска договоров личного кабинета - динамический класс; его параметры хранятся в
 * настройке с именем его класса (JSON ключ - значение).
 */
public interface WebContractSearchModule
{
    /**
     * Prepares the module on the given connection; any failure comes back as BGException.
     */
    public void init( Connection con )
        throws BGException;

    public String getTitle();

    /**
     * Parameters of the search module; their values come from the JSON setting named after its
     * class.
     */
    public List<BGHandlerParameter> getParameters();
}
