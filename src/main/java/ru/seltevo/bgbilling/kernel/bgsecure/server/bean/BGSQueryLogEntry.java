/*
 * Bean with chained setters for one row of the user action log. BGSQueryLogDao builds it from
 * server_current_actions, and UserService.bgsQueryLog returns it.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Строка лога действий пользователей для просмотра: время, пользователь (код и имя на момент
 * действия), модуль, действие и его запрос.
 */
public class BGSQueryLogEntry
    extends Id
{
    /**
     * Converted from the row's dtime timestamp.
     */
    private Date datetime;

    private int userId;

    /**
     * Read from the log row's u_name column, not joined from the user table.
     */
    private String userName;

    /**
     * Read from the log row's m_title column.
     */
    private String moduleTitle;

    private String action;

    /**
     * Text of the query stored with the action, read from the query column.
     */
    private String query;

    /**
     * Returns the subtype so setId can start the setter chain in getLogTable.
     */
    @Override
    public BGSQueryLogEntry setId( int id )
    {
        super.setId( id );
        return this;
    }

    public Date getDatetime()
    {
        return datetime;
    }

    public BGSQueryLogEntry setDatetime( Date datetime )
    {
        this.datetime = datetime;
        return this;
    }

    public int getUserId()
    {
        return userId;
    }

    public BGSQueryLogEntry setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

    public String getUserName()
    {
        return userName;
    }

    public BGSQueryLogEntry setUserName( String userName )
    {
        this.userName = userName;
        return this;
    }

    public String getModuleTitle()
    {
        return moduleTitle;
    }

    public BGSQueryLogEntry setModuleTitle( String moduleTitle )
    {
        this.moduleTitle = moduleTitle;
        return this;
    }

    public String getAction()
    {
        return action;
    }

    public BGSQueryLogEntry setAction( String action )
    {
        this.action = action;
        return this;
    }

    public String getQuery()
    {
        return query;
    }

    public BGSQueryLogEntry setQuery( String query )
    {
        this.query = query;
        return this;
    }
}
