/*
 * Describes one tariff option connected to a contract: the contract and option, the period it is
 * in force, how and when it was activated and deactivated, the charge and sum for connecting it,
 * and the user who acted. Every setter returns the same object, so a record can be filled by one
 * chained expression. The class checks no relation between its fields.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Тарифная опция, подключённая к договору (таблица contract_tariff_option), на время
 * [timeFrom, timeTo]; timeTo = null - опция действует без окончания.
 */
public class ContractTariffOption
    extends Id
{
    private int contractId;
    /**
     * Start of the period; nothing here checks that it comes before timeTo.
     */
    private Date timeFrom;
    private Date timeTo;
    /** Опция (tariff_option.id). */
    private int optionId;
    private String optionTitle;
    private String optionComment;
    /** Режим подключения опции. */
    private int activatedMode;
    /**
     * Activation and deactivation moments are kept separately from timeFrom and timeTo, so the
     * record holds both when the option was acted on and the period it covers.
     */
    private Date activatedTime;
    private Date deactivatedTime;
    /** Расход за подключение (0 - нет). */
    private int chargeId;
    /** Сумма за подключение. */
    private BigDecimal sum;
    /** Пользователь, подключивший или отключивший опцию. */
    private int userId;
    /**
     * Display name of the user given by userId.
     */
    private String userTitle;

    /**
     * Overridden only to return ContractTariffOption, so setId can start or join a chain of
     * setters.
     */
    @Override
    public ContractTariffOption setId( int id )
    {
        super.setId( id );
        return this;
    }

    public int getContractId()
    {
        return contractId;
    }

    public ContractTariffOption setContractId( int contractId )
    {
        this.contractId = contractId;
        return this;
    }

    public Date getTimeFrom()
    {
        return timeFrom;
    }

    public ContractTariffOption setTimeFrom( Date timeFrom )
    {
        this.timeFrom = timeFrom;
        return this;
    }

    public Date getTimeTo()
    {
        return timeTo;
    }

    /**
     * Passing null clears the end of the period; no check compares the new value with timeFrom.
     */
    public ContractTariffOption setTimeTo( Date timeTo )
    {
        this.timeTo = timeTo;
        return this;
    }

    public int getOptionId()
    {
        return optionId;
    }

    public ContractTariffOption setOptionId( int optionId )
    {
        this.optionId = optionId;
        return this;
    }

    public String getOptionTitle()
    {
        return optionTitle;
    }

    public ContractTariffOption setOptionTitle( String optionTitle )
    {
        this.optionTitle = optionTitle;
        return this;
    }

    public String getOptionComment()
    {
        return optionComment;
    }

    public ContractTariffOption setOptionComment( String optionComment )
    {
        this.optionComment = optionComment;
        return this;
    }

    public int getActivatedMode()
    {
        return activatedMode;
    }

    public ContractTariffOption setActivatedMode( int activatedMode )
    {
        this.activatedMode = activatedMode;
        return this;
    }

    public Date getActivatedTime()
    {
        return activatedTime;
    }

    public ContractTariffOption setActivatedTime( Date activatedTime )
    {
        this.activatedTime = activatedTime;
        return this;
    }

    public Date getDeactivatedTime()
    {
        return deactivatedTime;
    }

    public ContractTariffOption setDeactivatedTime( Date deactivatedTime )
    {
        this.deactivatedTime = deactivatedTime;
        return this;
    }

    public int getChargeId()
    {
        return chargeId;
    }

    public ContractTariffOption setChargeId( int chargeId )
    {
        this.chargeId = chargeId;
        return this;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    /**
     * The sum is a BigDecimal, so amounts keep exact decimal places; null is stored as given.
     */
    public ContractTariffOption setSum( BigDecimal sum )
    {
        this.sum = sum;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public ContractTariffOption setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

    public String getUserTitle()
    {
        return userTitle;
    }

    public ContractTariffOption setUserTitle( String userTitle )
    {
        this.userTitle = userTitle;
        return this;
    }
}
