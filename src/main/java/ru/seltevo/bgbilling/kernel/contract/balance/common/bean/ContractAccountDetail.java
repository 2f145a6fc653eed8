/*
 * Fluent value object for one accrual detail line, filled by chained setters that each return
 * this. Nothing here computes or checks sum against cost and amount, so whoever fills the object
 * must keep them consistent; for example, cost 2.50 and amount 4 need sum 10.00. toString lists
 * every field in declaration order, printing "null" for unset object fields and 0 for unset ids.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.math.BigDecimal;

import ru.seltevo.common.model.Period;

/**
 * Детализация наработки договора (строка таблицы contract_account_detail): сумма по услуге за
 * период по сущности модуля, sum = cost * amount.
 */
public class ContractAccountDetail
{
    private int contractId;

    private int objectId;

    private int serviceId;

    private int contractTariffId;

    private int entityModuleId;

    private int entityId;

    private String entityTitle;

    private Period period;

    private String comment;

    private BigDecimal cost;

    private BigDecimal amount;

    private BigDecimal sum;

    public int getContractId()
    {
        return contractId;
    }

    public ContractAccountDetail setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public int getObjectId()
    {
        return objectId;
    }

    public ContractAccountDetail setObjectId( int objectId )
    {
        this.objectId = objectId;
        return this;
    }

    public int getServiceId()
    {
        return serviceId;
    }

    public ContractAccountDetail setServiceId( int serviceId )
    {
        this.serviceId = serviceId;
        return this;
    }

    public int getContractTariffId()
    {
        return contractTariffId;
    }

    public ContractAccountDetail setContractTariffId( int contractTariffId )
    {
        this.contractTariffId = contractTariffId;
        return this;
    }

    public int getEntityModuleId()
    {
        return entityModuleId;
    }

    public ContractAccountDetail setEntityModuleId( int entityModuleId )
    {
        this.entityModuleId = entityModuleId;
        return this;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public ContractAccountDetail setEntityId( int entityId )
    {
        this.entityId = entityId;
        return this;
    }

    public String getEntityTitle()
    {
        return entityTitle;
    }

    public ContractAccountDetail setEntityTitle( String entityTitle )
    {
        this.entityTitle = entityTitle;
        return this;
    }

    public Period getPeriod()
    {
        return period;
    }

    /**
     * Stores the given Period reference, so later changes to that object show through getPeriod.
     */
    public ContractAccountDetail setPeriod( Period period )
    {
        this.period = period;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public ContractAccountDetail setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public BigDecimal getCost()
    {
        return cost;
    }

    public ContractAccountDetail setCost( BigDecimal cost )
    {
        this.cost = cost;
        return this;
    }

    public BigDecimal getAmount()
    {
        return amount;
    }

    public ContractAccountDetail setAmount( BigDecimal amount )
    {
        this.amount = amount;
        return this;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    /**
     * Sum stays independent of cost and amount; setting either of them later does not update it.
     */
    public ContractAccountDetail setSum( BigDecimal sum )
    {
        this.sum = sum;
        return this;
    }

    /**
     * Для журнала (BalanceDao пишет детализацию в trace).
     */
    @Override
    public String toString()
    {
        // String concatenation turns null fields into "null" instead of failing. Period and the
        // BigDecimal values print through their own toString, so a sum of 10.00 prints with its
        // scale.
        return "ContractAccountDetail [contractId=" + contractId + ", objectId=" + objectId + ", serviceId=" + serviceId
            + ", contractTariffId=" + contractTariffId + ", entityModuleId=" + entityModuleId + ", entityId=" + entityId
            + ", entityTitle=" + entityTitle + ", period=" + period + ", comment=" + comment + ", cost=" + cost
            + ", amount=" + amount + ", sum=" + sum + "]";
    }
}
