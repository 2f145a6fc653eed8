/*
 * Mutable bean for one entry in the log of changes to a contract's limit-management mode: the
 * contract, the time, the user's name and the mode as text. Unlike the other limit beans, it does
 * not extend Id and its setters return void.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import java.util.Date;

/**
 * Запись журнала смены режима управления лимитом договора (log_contract_limit_manage_mode).
 */
public class ContractSubPanelManage
{
    private int contractId;

    /**
     * Moment the mode was changed.
     */
    private Date date;

    /**
     * Имя пользователя, сменившего режим.
     */
    private String user;

    /**
     * Режим текстом.
     */
    private String value;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date )
    {
        this.date = date;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser( String user )
    {
        this.user = user;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }
}
