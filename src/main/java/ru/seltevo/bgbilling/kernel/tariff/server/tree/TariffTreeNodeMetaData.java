package ru.seltevo.bgbilling.kernel.tariff.server.tree;

/**
 * Сведения об узле дерева тарифа для клиента ({@link TariffTreeNode#getMetaData()}): узел ведёт
 * счётчик (range) с названием rangeTitle.
 */
public class TariffTreeNodeMetaData
{
    private final boolean range;
    private final String rangeTitle;

    /**
     * Both values are stored as given. Nothing ties rangeTitle to range being true.
     */
    public TariffTreeNodeMetaData( boolean range, String rangeTitle )
    {
        this.range = range;
        this.rangeTitle = rangeTitle;
    }

    public boolean isRange()
    {
        return range;
    }

    public String getRangeTitle()
    {
        return rangeTitle;
    }
}
