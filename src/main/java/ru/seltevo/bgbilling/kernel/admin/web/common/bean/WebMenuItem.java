package ru.seltevo.bgbilling.kernel.admin.web.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Web-меню личного кабинета (строка таблицы web_menu); меню по умолчанию может быть только одно.
 */
public class WebMenuItem
    extends IdTitle
{
    private boolean isDefault;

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
}
