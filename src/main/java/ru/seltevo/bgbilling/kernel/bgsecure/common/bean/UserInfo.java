/*
 * Adds a name to IdTitle; setters, including the narrowed setId and setTitle, return this for
 * chaining.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Краткие сведения о пользователе для справочника пользователей: название - логин, и имя.
 */
public class UserInfo
    extends IdTitle
{
    private String name;

    @Override
    public UserInfo setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public UserInfo setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Stored as given; null if never set.
     */
    public UserInfo setName( String name )
    {
        this.name = name;
        return this;
    }
}
