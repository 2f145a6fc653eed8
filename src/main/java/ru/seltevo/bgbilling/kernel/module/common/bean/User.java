package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Пользователь биллинга. Пользователь, привязанный к договору (contractCid) через его параметр
 * contractPid, видит только договоры с этим значением параметра. Таблица user такой привязки не
 * хранит, поэтому здесь она не задана (0).
 */
public class User
    extends IdTitle
{
    private String name;

    private int contractCid;

    private int contractPid;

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

    public String getName()
    {
        return name;
    }

    public User setName( String name )
    {
        this.name = name;
        return this;
    }

    public int getContractCid()
    {
        return contractCid;
    }

    public int getContractPid()
    {
        return contractPid;
    }
}
