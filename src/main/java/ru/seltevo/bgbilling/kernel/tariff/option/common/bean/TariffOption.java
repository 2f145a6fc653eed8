/*
 * Describes one tariff option that contracts can connect: where it is available (plans, contract
 * labels, a date range), which other options it needs or excludes, how it is hidden in the web,
 * its group and whether it is still in use. The id sets start empty and keep insertion order
 * through LinkedHashSet, and the getters return those same sets, so callers can fill them
 * directly. Setters return the same object for chaining and store what they get without checks.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.seltevo.common.model.IdTitle;

/**
 * Тарифная опция (таблица tariff_option): услуга, которую договор подключает на время, с
 * условиями подключения.
 */
public class TariffOption
    extends IdTitle
{
    /** Тарифные планы, на которых доступна опция. */
    private Set<Integer> tariffIdSet = new LinkedHashSet<>();
    /** Метки договоров, которым доступна опция. */
    private Set<Integer> contractLabels = new LinkedHashSet<>();
    /**
     * Comment, description and config are held as free text; this class does not parse config.
     */
    private String comment;
    private String description;
    private String config;
    /** Опция доступна с этой даты; null - без ограничения. */
    private Date dateFrom;
    /** Опция доступна по эту дату; null - без ограничения. */
    private Date dateTo;
    /** Опции, без которых эту нельзя подключить. */
    private Set<Integer> depends = new LinkedHashSet<>();
    /** Опции, с которыми эту нельзя подключить. */
    private Set<Integer> incompatible = new LinkedHashSet<>();
    /** Не показывать опцию в вебе. */
    private boolean hideForWeb;
    /** Метки договоров для режима hideForContractGroupsMode. */
    private Set<Integer> hideForContractLabels = new LinkedHashSet<>();
    /** Как метки hideForContractLabels скрывают опцию в вебе. */
    private int hideForContractGroupsMode;
    /** Группа опций (tariff_option_group.id). */
    private String groupId;
    /** Опция не используется. */
    private boolean noUsed;

    /**
     * Overridden only to return TariffOption, so chained setter calls keep this type.
     */
    @Override
    public TariffOption setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public TariffOption setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    /**
     * Returns the stored set itself, so adding a plan id through it records the option as
     * available on that plan without calling setTariffIdSet.
     */
    public Set<Integer> getTariffIdSet()
    {
        return tariffIdSet;
    }

    /**
     * Replaces the set reference; a set with a different iteration order, such as a HashSet, drops
     * the insertion order that the default LinkedHashSet keeps.
     */
    public TariffOption setTariffIdSet( Set<Integer> tariffIdSet )
    {
        this.tariffIdSet = tariffIdSet;
        return this;
    }

    public Set<Integer> getContractLabels()
    {
        return contractLabels;
    }

    public TariffOption setContractLabels( Set<Integer> contractLabels )
    {
        this.contractLabels = contractLabels;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public TariffOption setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public TariffOption setDescription( String description )
    {
        this.description = description;
        return this;
    }

    public String getConfig()
    {
        return config;
    }

    public TariffOption setConfig( String config )
    {
        this.config = config;
        return this;
    }

    /**
     * Either end of the date range may be null on its own; nothing here ensures that dateFrom is
     * not after dateTo.
     */
    public Date getDateFrom()
    {
        return dateFrom;
    }

    public TariffOption setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public TariffOption setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
        return this;
    }

    /**
     * The depends and incompatible sets are not compared here, so one option id can sit in both,
     * and the option's own id is not excluded from either.
     */
    public Set<Integer> getDepends()
    {
        return depends;
    }

    public TariffOption setDepends( Set<Integer> depends )
    {
        this.depends = depends;
        return this;
    }

    public Set<Integer> getIncompatible()
    {
        return incompatible;
    }

    public TariffOption setIncompatible( Set<Integer> incompatible )
    {
        this.incompatible = incompatible;
        return this;
    }

    public boolean isHideForWeb()
    {
        return hideForWeb;
    }

    public TariffOption setHideForWeb( boolean hideForWeb )
    {
        this.hideForWeb = hideForWeb;
        return this;
    }

    public Set<Integer> getHideForContractLabels()
    {
        return hideForContractLabels;
    }

    public TariffOption setHideForContractLabels( Set<Integer> hideForContractLabels )
    {
        this.hideForContractLabels = hideForContractLabels;
        return this;
    }

    /**
     * A plain int with no range check; this class gives no meaning to its values.
     */
    public int getHideForContractGroupsMode()
    {
        return hideForContractGroupsMode;
    }

    public TariffOption setHideForContractGroupsMode( int hideForContractGroupsMode )
    {
        this.hideForContractGroupsMode = hideForContractGroupsMode;
        return this;
    }

    /**
     * Held as a String, though it refers to tariff_option_group.id; it stays null until set.
     */
    public String getGroupId()
    {
        return groupId;
    }

    public TariffOption setGroupId( String groupId )
    {
        this.groupId = groupId;
        return this;
    }

    /**
     * True marks the option as not in use; the default false means it is in use.
     */
    public boolean isNoUsed()
    {
        return noUsed;
    }

    public TariffOption setNoUsed( boolean noUsed )
    {
        this.noUsed = noUsed;
        return this;
    }
}
