/*
 * Describes one tariff plan: its titles for the client and the web, whether it can still be
 * assigned, a filter choosing the contracts it is offered to, and free-text config, comment and
 * description. Every setter returns the same object for chained building. The filter fields are
 * stored as given; this class does not match them against any contract.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Тарифный план (таблица tariff_plan). Фильтр плана (метки договора, лицо договора, маска
 * названия договора) определяет, каким договорам план предлагается.
 */
public class TariffPlan
    extends IdTitle
{
    /** Название плана для веба. */
    private String titleWeb;
    /** Для веба показывается название плана (titleWeb не хранится). */
    private boolean useTitleInWeb;
    /** План актуален: его можно назначать договорам. */
    private boolean used;
    /** Метки договора, которым предлагается план; пустой список - любым. */
    private List<Integer> filterContractLabelIds = new ArrayList<>();
    /** Лицо договора: 0 - любое, 1 - физическое, 2 - юридическое. */
    private int filterFace;
    /** Маска (LIKE) названия договора; пустая - любое. */
    private String filterMask;
    /**
     * Plan configuration held as one text value; this class does not parse it.
     */
    private String config;
    private String comment;
    private String description;

    /**
     * Overridden only to return TariffPlan, so chained setter calls keep this type.
     */
    @Override
    public TariffPlan setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public TariffPlan setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public String getTitleWeb()
    {
        return titleWeb;
    }

    public TariffPlan setTitleWeb( String titleWeb )
    {
        this.titleWeb = titleWeb;
        return this;
    }

    public boolean isUseTitleInWeb()
    {
        return useTitleInWeb;
    }

    public TariffPlan setUseTitleInWeb( boolean useTitleInWeb )
    {
        this.useTitleInWeb = useTitleInWeb;
        return this;
    }

    public boolean isUsed()
    {
        return used;
    }

    public TariffPlan setUsed( boolean used )
    {
        this.used = used;
        return this;
    }

    /**
     * Returns the stored list itself, not a copy, so adding label ids through it changes this
     * plan's filter directly.
     */
    public List<Integer> getFilterContractLabelIds()
    {
        return filterContractLabelIds;
    }

    /**
     * Stores the reference as given; after passing null, getFilterContractLabelIds returns null
     * instead of the initial empty list.
     */
    public TariffPlan setFilterContractLabelIds( List<Integer> filterContractLabelIds )
    {
        this.filterContractLabelIds = filterContractLabelIds;
        return this;
    }

    public int getFilterFace()
    {
        return filterFace;
    }

    /**
     * Takes the face code as a plain int with no range check, so values outside 0 to 2 are stored
     * unchanged.
     */
    public TariffPlan setFilterFace( int filterFace )
    {
        this.filterFace = filterFace;
        return this;
    }

    public String getFilterMask()
    {
        return filterMask;
    }

    /**
     * The mask is stored as given, without trimming; null and an empty string are both kept as
     * they are.
     */
    public TariffPlan setFilterMask( String filterMask )
    {
        this.filterMask = filterMask;
        return this;
    }

    public String getConfig()
    {
        return config;
    }

    public TariffPlan setConfig( String config )
    {
        this.config = config;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public TariffPlan setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public TariffPlan setDescription( String description )
    {
        this.description = description;
        return this;
    }
}
