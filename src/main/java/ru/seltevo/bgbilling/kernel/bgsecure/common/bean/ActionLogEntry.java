/*
 * Holds one logged user action as plain fields, with chained setters that store values unchecked;
 * the module is kept both as an id and as a title.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Запись лога действий пользователей: действие, его запрос, пользователь, модуль и время.
 */
public class ActionLogEntry
    extends Id
{
    private String action;

    private String query;

    /**
     * userId and moduleId stay 0 until set.
     */
    private int userId;

    private int moduleId;

    private String moduleTitle;

    /**
     * The setter keeps the given Date object itself and the getter returns that same object, so
     * changing it later also changes this entry.
     */
    private Date datetime;

    /**
     * Overridden only to narrow the return type, letting a chain begin with setId.
     */
    @Override
    public ActionLogEntry setId( int id )
    {
        super.setId( id );
        return this;
    }

    public String getAction()
    {
        return action;
    }

    public ActionLogEntry setAction( String action )
    {
        this.action = action;
        return this;
    }

    public String getQuery()
    {
        return query;
    }

    public ActionLogEntry setQuery( String query )
    {
        this.query = query;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public ActionLogEntry setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public ActionLogEntry setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public String getModuleTitle()
    {
        return moduleTitle;
    }

    public ActionLogEntry setModuleTitle( String moduleTitle )
    {
        this.moduleTitle = moduleTitle;
        return this;
    }

    public Date getDatetime()
    {
        return datetime;
    }

    public ActionLogEntry setDatetime( Date datetime )
    {
        this.datetime = datetime;
        return this;
    }
}
