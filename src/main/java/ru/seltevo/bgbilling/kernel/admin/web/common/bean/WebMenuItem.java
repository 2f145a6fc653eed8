package ru.seltevo.bgbilling.kernel.admin.web.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Web-меню личного кабинета (строка таблицы web_menu); меню по умолчанию может быть только одно.
 * count - число договоров с этим меню, selected - меню выбранного договора.
 */
public class WebMenuItem
    extends IdTitle
{
    /**
     * Named isDefault, so getter-based readers, such as template paths, see the property as
     * "default".
     */
    private boolean isDefault;

    private int count;

    private boolean selected;

    /**
     * Overridden only to return WebMenuItem, so calls can be chained with the setters below.
     */
    @Override
    public WebMenuItem setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public WebMenuItem setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public boolean isDefault()
    {
        return isDefault;
    }

    public WebMenuItem setDefault( boolean isDefault )
    {
        this.isDefault = isDefault;
        return this;
    }

    public int getCount()
    {
        return count;
    }

    /**
     * Number of contracts using this menu; may stay 0 when counts are not loaded.
     */
    public WebMenuItem setCount( int count )
    {
        this.count = count;
        return this;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public WebMenuItem setSelected( boolean selected )
    {
        this.selected = selected;
        return this;
    }
}
