/*
 * Display row for one position of the active license, with every value kept as preformatted text;
 * setters return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.admin.license.common.bean;

/**
 * Позиция действующей лицензии: модуль, число договоров ("текущее:разрешённое") и дата, до
 * которой он доступен.
 */
public class LicenseItemData
{
    private String title;
    /**
     * Text such as "120:500", current then allowed contracts; it is never parsed here.
     */
    private String count;
    private String date;

    public String getTitle()
    {
        return title;
    }

    public LicenseItemData setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getCount()
    {
        return count;
    }

    public LicenseItemData setCount( String count )
    {
        this.count = count;
        return this;
    }

    public String getDate()
    {
        return date;
    }

    public LicenseItemData setDate( String date )
    {
        this.date = date;
        return this;
    }
}
