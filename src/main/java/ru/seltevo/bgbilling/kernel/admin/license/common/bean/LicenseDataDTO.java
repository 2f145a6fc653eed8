/*
 * List form of a license, filled through fluent setters that return this, with no license
 * contents. compareTo delegates to ORDER, so a natural-order sort puts the oldest license first.
 */
package ru.seltevo.bgbilling.kernel.admin.license.common.bean;

import java.util.Comparator;
import java.util.Date;

/**
 * Лицензия в списке лицензий: без её данных. Естественный порядок - по дате создания, затем по
 * коду.
 */
public class LicenseDataDTO
    implements Comparable<LicenseDataDTO>
{
    /**
     * Creation date ascending with null dates first, then id ascending to break ties; for example,
     * two undated licenses with ids 7 and 3 sort 3 then 7, and both precede any dated one.
     */
    private static final Comparator<LicenseDataDTO> ORDER = Comparator
        .comparing( LicenseDataDTO::getCreateDate, Comparator.nullsFirst( Comparator.naturalOrder() ) )
        .thenComparingInt( LicenseDataDTO::getId );

    private int id;
    private boolean active;
    private Date createDate;
    private int count;
    private Storage storage;
    private String hash;

    public int getId()
    {
        return id;
    }

    public LicenseDataDTO setId( int id )
    {
        this.id = id;
        return this;
    }

    public boolean isActive()
    {
        return active;
    }

    public LicenseDataDTO setActive( boolean active )
    {
        this.active = active;
        return this;
    }

    public Date getCreateDate()
    {
        return createDate;
    }

    public LicenseDataDTO setCreateDate( Date createDate )
    {
        this.createDate = createDate;
        return this;
    }

    /**
     * Число позиций лицензии.
     */
    public int getCount()
    {
        return count;
    }

    public LicenseDataDTO setCount( int count )
    {
        this.count = count;
        return this;
    }

    public Storage getStorage()
    {
        return storage;
    }

    public LicenseDataDTO setStorage( Storage storage )
    {
        this.storage = storage;
        return this;
    }

    /**
     * SHA-256 зашифрованных данных лицензии, шестнадцатеричными цифрами.
     */
    public String getHash()
    {
        return hash;
    }

    public LicenseDataDTO setHash( String hash )
    {
        this.hash = hash;
        return this;
    }

    /**
     * Returns zero only when both date and id are equal; active, count, storage and hash play no
     * part in the order.
     */
    @Override
    public int compareTo( LicenseDataDTO o )
    {
        return ORDER.compare( this, o );
    }
}
