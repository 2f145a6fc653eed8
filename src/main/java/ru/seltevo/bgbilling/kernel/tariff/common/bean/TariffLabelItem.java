package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Метка тарифных планов, элемент дерева меток (таблица tariff_label). Флаг selected - метка
 * привязана к плану, для которого запрошено дерево.
 */
public class TariffLabelItem
    extends IdTitle
{
    /** Родительская метка; 0 - метка верхнего уровня. */
    private int parentId;
    /**
     * Holds only for the plan the tree was requested for. The same label can be selected in one
     * answer and not in another.
     */
    private boolean selected;

    /**
     * The overrides return TariffLabelItem so that setters can be chained.
     */
    @Override
    public TariffLabelItem setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public TariffLabelItem setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public int getParentId()
    {
        return parentId;
    }

    public TariffLabelItem setParentId( int parentId )
    {
        this.parentId = parentId;
        return this;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public TariffLabelItem setSelected( boolean selected )
    {
        this.selected = selected;
        return this;
    }
}
