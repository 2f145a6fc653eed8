/*
 * Mutable bean for one license whose fluent setters return this, so a record can be filled in a
 * single chain. toLicenseDataDTO copies the list fields and leaves out plainData and encryptData,
 * so license contents stay out of listings.
 */
package ru.seltevo.bgbilling.kernel.admin.license.common.bean;

import java.util.Date;

/**
 * Лицензия: позиции открытым текстом (JSON) и зашифрованные данные, которые пишутся в файл
 * лицензии сервера.
 */
public class LicenseData
{
    private int id;
    private boolean active;
    private Date createDate;
    private int count;
    /**
     * Where the license is kept; null until set.
     */
    private Storage storage;
    private String hash;
    /**
     * Positions as JSON text, readable without decryption.
     */
    private String plainData;
    /**
     * Encrypted form written to the server license file; not carried into the DTO.
     */
    private String encryptData;

    public int getId()
    {
        return id;
    }

    public LicenseData setId( int id )
    {
        this.id = id;
        return this;
    }

    public boolean isActive()
    {
        return active;
    }

    public LicenseData setActive( boolean active )
    {
        this.active = active;
        return this;
    }

    public Date getCreateDate()
    {
        return createDate;
    }

    public LicenseData setCreateDate( Date createDate )
    {
        this.createDate = createDate;
        return this;
    }

    public int getCount()
    {
        return count;
    }

    public LicenseData setCount( int count )
    {
        this.count = count;
        return this;
    }

    public Storage getStorage()
    {
        return storage;
    }

    public LicenseData setStorage( Storage storage )
    {
        this.storage = storage;
        return this;
    }

    public String getHash()
    {
        return hash;
    }

    public LicenseData setHash( String hash )
    {
        this.hash = hash;
        return this;
    }

    public String getPlainData()
    {
        return plainData;
    }

    public LicenseData setPlainData( String plainData )
    {
        this.plainData = plainData;
        return this;
    }

    public String getEncryptData()
    {
        return encryptData;
    }

    public LicenseData setEncryptData( String encryptData )
    {
        this.encryptData = encryptData;
        return this;
    }

    /**
     * Эта лицензия для списка лицензий, без данных.
     */
    public LicenseDataDTO toLicenseDataDTO()
    {
        // Copies id, active flag, creation date, count, storage and hash; the createDate object is
        // passed by reference, so the DTO and this bean share the same Date instance.
        return new LicenseDataDTO().setId( id ).setActive( active ).setCreateDate( createDate ).setCount( count ).setStorage( storage ).setHash( hash );
    }
}
