package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Меню клиента для ролей пользователей (таблица bgs_menu) и число ролей с этим меню.
 */
public class MenuItem
    extends IdTitle
{
    /**
     * Number of roles using this menu; 0 means no role uses it.
     */
    private int roleCount;

    @Override
    public MenuItem setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public MenuItem setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public int getRoleCount()
    {
        return roleCount;
    }

    public MenuItem setRoleCount( int roleCount )
    {
        this.roleCount = roleCount;
        return this;
    }
}
