/*
 * Data holder for a billing user, with setters that can be chained. The login is not a field of
 * its own but the inherited title, so getLogin/setLogin and getTitle/setTitle read and write the
 * same value. The remaining fields (contract binding, role, status, e-mail and group ids) are
 * stored as given.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Пользователь биллинга (таблица user): название - логин. Пользователь, привязанный к договору
 * (contractCid) через его параметр contractPid, видит только договоры с этим значением параметра.
 * Пароль (pswd) задаётся при записи и не читается; groups - группы пользователя.
 */
public class User
    extends IdTitle
{
    /**
     * Separate from the login: name is its own field, while the login lives in the title.
     */
    private String name;

    /**
     * Kept exactly as passed to setPswd; this class does no processing on it.
     */
    private String pswd;

    private String description;

    private String email;

    private int status;

    private int roleId;

    /**
     * contractCid and contractPid are stored independently; nothing here checks that both are set
     * together.
     */
    private int contractCid;

    private int contractPid;

    /**
     * The contract title is stored alongside the id and is not derived from it here.
     */
    private String contractTitle;

    /**
     * Starts as an empty list; setGroups replaces it with the list object passed in rather than a
     * copy.
     */
    private List<Integer> groups = new ArrayList<>();

    /**
     * Returns User instead of IdTitle so that the setters can be chained.
     */
    @Override
    public User setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public User setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    /**
     * Логин - название пользователя ({@link #getTitle()}).
     */
    public String getLogin()
    {
        return getTitle();
    }

    /**
     * Delegates to setTitle, so it also returns this, and changing the login changes the title.
     */
    public User setLogin( String login )
    {
        return setTitle( login );
    }

    public String getName()
    {
        return name;
    }

    public User setName( String name )
    {
        this.name = name;
        return this;
    }

    public String getPswd()
    {
        return pswd;
    }

    public User setPswd( String pswd )
    {
        this.pswd = pswd;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public User setDescription( String description )
    {
        this.description = description;
        return this;
    }

    public String getEmail()
    {
        return email;
    }

    public User setEmail( String email )
    {
        this.email = email;
        return this;
    }

    /**
     * Статус пользователя.
     */
    public int getStatus()
    {
        return status;
    }

    public User setStatus( int status )
    {
        this.status = status;
        return this;
    }

    /**
     * Роль пользователя, 0 - без роли.
     */
    public int getRoleId()
    {
        return roleId;
    }

    public User setRoleId( int roleId )
    {
        this.roleId = roleId;
        return this;
    }

    public int getContractCid()
    {
        return contractCid;
    }

    public User setContractCid( int contractCid )
    {
        this.contractCid = contractCid;
        return this;
    }

    public int getContractPid()
    {
        return contractPid;
    }

    public User setContractPid( int contractPid )
    {
        this.contractPid = contractPid;
        return this;
    }

    public String getContractTitle()
    {
        return contractTitle;
    }

    public User setContractTitle( String contractTitle )
    {
        this.contractTitle = contractTitle;
        return this;
    }

    public List<Integer> getGroups()
    {
        return groups;
    }

    public User setGroups( List<Integer> groups )
    {
        this.groups = groups;
        return this;
    }
}
