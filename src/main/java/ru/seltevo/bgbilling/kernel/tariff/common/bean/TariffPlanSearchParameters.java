package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.util.List;

/**
 * Условия поиска тарифных планов.
 */
public class TariffPlanSearchParameters
{
    /** Модули, деревья которых есть у плана; пусто - любые. */
    private List<Integer> moduleIds;
    /** Метки плана; пусто - любые. */
    private List<Integer> labelIds;
    /** 1 - только актуальные планы, 0 - только неактуальные, 2 - все. */
    private int showActual = 2;
    /** Регулярное выражение для названия или, если это не выражение, его подстрока. */
    private String titleMask;

    /**
     * moduleIds, labelIds and titleMask are null until set. The setters store the values as given.
     */
    public List<Integer> getModuleIds()
    {
        return moduleIds;
    }

    public TariffPlanSearchParameters setModuleIds( List<Integer> moduleIds )
    {
        this.moduleIds = moduleIds;
        return this;
    }

    public List<Integer> getLabelIds()
    {
        return labelIds;
    }

    public TariffPlanSearchParameters setLabelIds( List<Integer> labelIds )
    {
        this.labelIds = labelIds;
        return this;
    }

    /**
     * Defaults to 2, so new parameters match actual and non-actual plans. Other values are not
     * checked here.
     */
    public int getShowActual()
    {
        return showActual;
    }

    public TariffPlanSearchParameters setShowActual( int showActual )
    {
        this.showActual = showActual;
        return this;
    }

    public String getTitleMask()
    {
        return titleMask;
    }

    public TariffPlanSearchParameters setTitleMask( String titleMask )
    {
        this.titleMask = titleMask;
        return this;
    }
}
