/*
 * Narrows the id and title setters to return ZoneMap, so calls chain, as in new
 * ZoneMap().setId(5).setTitle(title).
 */
package seltevo.billing.server.tariff.voice.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Карта зон модуля (таблица zone_map_модуль).
 */
public class ZoneMap
    extends IdTitle
{
    @Override
    public ZoneMap setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public ZoneMap setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }
}
