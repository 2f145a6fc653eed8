/*
 * Plain bean for one loaded register: its name and date, when it was loaded and processed, how
 * many lines loaded or failed, the total amount, and the load log and pattern title. Its setters
 * return void, unlike the chaining setters of RegisterItem, and nothing here checks that the
 * fields agree with one another.
 */
package ru.seltevo.bgbilling.kernel.integration.common.bean;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Реестр платежей (registerType 0) или расходов (1), загруженный из файла по шаблону загрузки
 * (строка таблицы payment_register).
 */
public class Register
    extends Id
{
    /**
     * The register's own date, distinct from the Calendar moments kept in loadTime and
     * processTime.
     */
    private Date date;

    private String title;

    private Calendar loadTime;

    /**
     * Количество загруженных строк.
     */
    private int stringsCount;

    /**
     * Количество строк файла, не загруженных из-за ошибок (они описаны в loadLog).
     */
    private int errorCount;

    /**
     * Starts at BigDecimal.ZERO rather than null, so a register with no lines still reports a
     * usable total; setSumm can still put null here.
     */
    private BigDecimal summ = BigDecimal.ZERO;

    /**
     * Whether the register has been processed into payments or expenses; nothing here ties it to
     * processTime.
     */
    private boolean processed;

    private Calendar processTime;

    private String loadLog;

    private String patternTitle;

    /**
     * A plain int rather than an enum, so values other than 0 and 1 are not rejected here.
     */
    private int registerType;

    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date )
    {
        this.date = date;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public Calendar getLoadTime()
    {
        return loadTime;
    }

    public void setLoadTime( Calendar loadTime )
    {
        this.loadTime = loadTime;
    }

    public int getStringsCount()
    {
        return stringsCount;
    }

    public void setStringsCount( int stringsCount )
    {
        this.stringsCount = stringsCount;
    }

    public int getErrorCount()
    {
        return errorCount;
    }

    public void setErrorCount( int errorCount )
    {
        this.errorCount = errorCount;
    }

    public BigDecimal getSumm()
    {
        return summ;
    }

    public void setSumm( BigDecimal summ )
    {
        this.summ = summ;
    }

    public boolean isProcessed()
    {
        return processed;
    }

    public void setProcessed( boolean processed )
    {
        this.processed = processed;
    }

    public Calendar getProcessTime()
    {
        return processTime;
    }

    public void setProcessTime( Calendar processTime )
    {
        this.processTime = processTime;
    }

    public String getLoadLog()
    {
        return loadLog;
    }

    public void setLoadLog( String loadLog )
    {
        this.loadLog = loadLog;
    }

    public String getPatternTitle()
    {
        return patternTitle;
    }

    public void setPatternTitle( String patternTitle )
    {
        this.patternTitle = patternTitle;
    }

    /**
     * 0 - реестр платежей, 1 - реестр расходов.
     */
    public int getRegisterType()
    {
        return registerType;
    }

    public void setRegisterType( int registerType )
    {
        this.registerType = registerType;
    }
}
