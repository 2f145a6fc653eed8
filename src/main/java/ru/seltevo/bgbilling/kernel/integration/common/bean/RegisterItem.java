/*
 * Bean for one register line: the contract as an id and as display text, the date and amount, the
 * balance item type and its operation title, a comment, the id of the created payment or expense,
 * and extra payment parameters. Every setter returns this, so a line can be filled in a single
 * chained expression.
 */
package ru.seltevo.bgbilling.kernel.integration.common.bean;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.model.Id;

/**
 * Строка реестра: платёж или расход договора, который создаётся при проведении реестра
 * (строка таблицы payment_register_item).
 */
public class RegisterItem
    extends Id
{
    /**
     * Numeric key of the contract; the contract field below is only its display form, and nothing
     * keeps the two in step.
     */
    private int contractId;

    /**
     * Договор для показа: "номер (комментарий)".
     */
    private String contract;

    private Date date;

    /**
     * Unlike Register.summ, this has no default and stays null until set.
     */
    private BigDecimal summa;

    /**
     * Id of the balance item type; operationTypeTitle is a separate text field, not derived from
     * it.
     */
    private int balanceItemTypeId;

    private String operationTypeTitle;

    private String balanceItemComment;

    /**
     * Код созданного платежа или расхода; 0 - реестр не проведён.
     */
    private int balanceItemId;

    /**
     * Дополнительные параметры платежа (payment_info).
     */
    private Map<String, String> extraParametersMap = new HashMap<>();

    public int getContractId()
    {
        return contractId;
    }

    public RegisterItem setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public String getContract()
    {
        return contract;
    }

    public RegisterItem setContract( String contract )
    {
        this.contract = contract;
        return this;
    }

    public Date getDate()
    {
        return date;
    }

    public RegisterItem setDate( Date date )
    {
        this.date = date;
        return this;
    }

    public BigDecimal getSumma()
    {
        return summa;
    }

    public RegisterItem setSumma( BigDecimal summa )
    {
        this.summa = summa;
        return this;
    }

    public int getBalanceItemTypeId()
    {
        return balanceItemTypeId;
    }

    public RegisterItem setBalanceItemTypeId( int balanceItemTypeId )
    {
        this.balanceItemTypeId = balanceItemTypeId;
        return this;
    }

    public String getOperationTypeTitle()
    {
        return operationTypeTitle;
    }

    public RegisterItem setOperationTypeTitle( String operationTypeTitle )
    {
        this.operationTypeTitle = operationTypeTitle;
        return this;
    }

    public String getBalanceItemComment()
    {
        return balanceItemComment;
    }

    public RegisterItem setBalanceItemComment( String balanceItemComment )
    {
        this.balanceItemComment = balanceItemComment;
        return this;
    }

    public int getBalanceItemId()
    {
        return balanceItemId;
    }

    public RegisterItem setBalanceItemId( int balanceItemId )
    {
        this.balanceItemId = balanceItemId;
        return this;
    }

    /**
     * Returns the live map, so callers may add parameters directly; it starts empty rather than
     * null.
     */
    public Map<String, String> getExtraParametersMap()
    {
        return extraParametersMap;
    }

    /**
     * Replaces the map object itself, so passing null makes getExtraParametersMap return null.
     */
    public RegisterItem setExtraParametersMap( Map<String, String> extraParametersMap )
    {
        this.extraParametersMap = extraParametersMap;
        return this;
    }
}
