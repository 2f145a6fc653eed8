package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressPrefixSuffix;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

/**
 * Запись адресного атрибута по формату: части адреса дома берутся из справочников адресов
 * контекста.
 */
public class AddressUtils
{
    private final ServerContext context;

    /**
     * Части адреса домов по коду дома, см. {@link #houseAddress(House)}.
     */
    private final Map<Integer, AddressStruct> houseAddresses = new HashMap<>();

    public AddressUtils( ServerContext context )
    {
        this.context = context;
    }

    /**
     * Адрес атрибута в его формате ({@link EntityAttrAddress#getFormatKey()}, см.
     * {@link ru.seltevo.oss.kernel.entity.server.utils.AddressUtils#getAddress}). Индекс - индекс
     * улицы, если он задан, иначе индекс дома; без дома (null) - только квартира и прочее.
     */
    public String getAddress( Setup setup, House house, EntityAttrAddress attrAddress )
        throws BGException
    {
        // The cached struct itself is changed and returned, so one call's result must be formatted
        // before the next call. Every call overwrites flat, room, entrance, floor and comment, so
        // values do not carry over between attributes.
        AddressStruct address = house != null ? houseAddress( house ) : new AddressStruct();
        address.setHouseId( attrAddress.getHouseId() )
                .setFlat( attrAddress.getFlat() )
                .setRoom( attrAddress.getRoom() )
                .setPod( attrAddress.getPod() > 0 ? String.valueOf( attrAddress.getPod() ) : "" )
                .setFloor( attrAddress.getFloor() > 0 ? String.valueOf( attrAddress.getFloor() ) : "" )
                .setComment( attrAddress.getComment() );
        return ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.getAddress( setup, address, attrAddress.getFormatKey() );
    }

    /**
     * Части адреса дома из справочников, прочитанные раз на дом: адреса одного дома в нескольких
     * форматах или у нескольких атрибутов читают справочники однажды. Квартиру и прочее
     * {@link #getAddress} записывает в них при каждом вызове.
     */
    private AddressStruct houseAddress( House house )
        throws BGException
    {
        AddressStruct address = houseAddresses.get( house.getId() );
        if( address != null )
        {
            return address;
        }
        try
        {
            // house.getStreet() must not be null. A missing street leaves street, city, country
            // and the street index empty.
            Street street = context.getDirectory( Street.class, 0 ).getDirectoryItem( house.getStreet().getId() );
            City city = street != null ? context.getDirectory( City.class, 0 ).getDirectoryItem( street.getCityId() ) : null;
            String streetIndex = street != null ? new StreetDao( context.getConnection() ).getPostIndex( street.getId() ) : null;
            address = new AddressStruct()
                    .setHouse( house.getHouse() > 0 ? String.valueOf( house.getHouse() ) : "" )
                    .setFrac( house.getFrac() )
                    .setIndex( Utils.isBlankString( streetIndex ) ? house.getPostIndex() : streetIndex )
                    .setStreet( title( street ) )
                    .setCity( title( city ) )
                    .setCountry( city != null && city.getCountry() != null ? city.getCountry().getTitle() : null )
                    .setArea( title( house.getArea() != null ? context.getDirectory( Area.class, 0 ).getDirectoryItem( house.getArea().getId() ) : null ) )
                    .setQuarter( title( house.getQuarter() != null ? context.getDirectory( Quarter.class, 0 ).getDirectoryItem( house.getQuarter().getId() ) : null ) );
        }
        catch( BGException e )
        {
            // BGException passes unchanged; every other failure is wrapped once.
            throw e;
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }
        // The cache is filled only after every read succeeds, so a failed read caches nothing and
        // the next call retries.
        houseAddresses.put( house.getId(), address );
        return address;
    }

    /**
     * Название с приставкой и окончанием через пробел, например "ул. Садовая"; null - null.
     */
    private static String title( IdTitle item )
    {
        if( item == null )
        {
            return null;
        }
        // Every item passed here must implement AddressPrefixSuffix, otherwise the cast throws
        // ClassCastException.
        AddressPrefixSuffix prefixSuffix = (AddressPrefixSuffix)item;
        StringBuilder result = new StringBuilder();
        for( String part : new String[] { prefixSuffix.getTitlePrefix(), item.getTitle(), prefixSuffix.getTitleSuffix() } )
        {
            if( Utils.notBlankString( part ) )
            {
                // Blank parts are skipped and the rest trimmed and joined by single spaces. For
                // example, "ул.", " Садовая " and "" give "ул. Садовая". All blank parts give "",
                // not null.
                result.append( result.length() > 0 ? " " : "" ).append( part.trim() );
            }
        }
        return result.toString();
    }
}
