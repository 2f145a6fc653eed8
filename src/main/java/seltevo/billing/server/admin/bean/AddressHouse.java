/*
 * Extends the House bean so that a house found by a search can carry its area, quarter and street
 * twice: as bare ids in the inherited IdTitle fields, set through the int setters, and as full
 * AddressItem objects in this class's own fields.
 */
package seltevo.billing.server.admin.bean;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;

/**
 * Дом в поиске домов {@link AddressManager}: с районом, кварталом и улицей, если их запросили.
 */
public class AddressHouse
    extends House
{
    /**
     * Kept apart from the inherited area and stays null unless a caller sets it; the same holds
     * for the quarter and street fields.
     */
    private AddressItem addressArea;
    private AddressItem addressQuarter;
    private AddressItem addressStreet;

    /**
     * Takes only the id and stores it as an IdTitle with a null title; the quarter and street
     * setters below work the same way.
     */
    public void setAreaId( int areaId )
    {
        setArea( new IdTitle( areaId, null ) );
    }

    public void setQuarterId( int quarterId )
    {
        setQuarter( new IdTitle( quarterId, null ) );
    }

    public void setStreetId( int streetId )
    {
        setStreet( new IdTitle( streetId, null ) );
    }

    public AddressItem getAddressArea()
    {
        return addressArea;
    }

    public void setAddressArea( AddressItem addressArea )
    {
        this.addressArea = addressArea;
    }

    public AddressItem getAddressQuarter()
    {
        return addressQuarter;
    }

    public void setAddressQuarter( AddressItem addressQuarter )
    {
        this.addressQuarter = addressQuarter;
    }

    public AddressItem getAddressStreet()
    {
        return addressStreet;
    }

    public void setAddressStreet( AddressItem addressStreet )
    {
        this.addressStreet = addressStreet;
    }
}
