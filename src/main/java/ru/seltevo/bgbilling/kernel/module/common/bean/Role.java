/*
 * Data holder for a role: an id and title from IdTitle, a client menu id, its permission kits and
 * its child roles. Every setter returns this, so calls can be chained.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Роль пользователя: набор наборов прав, меню клиента (menuId) и дочерние роли.
 */
public class Role
    extends IdTitle
{
    private int menuId;

    private List<PermissionKit> permissionKits = new ArrayList<>();

    /**
     * Holds Role objects, so roles can nest into a tree.
     */
    private List<Role> children = new ArrayList<>();

    /**
     * Overridden only to narrow the return type to Role for chaining; the value itself is stored
     * by IdTitle.
     */
    @Override
    public Role setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public Role setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public int getMenuId()
    {
        return menuId;
    }

    public Role setMenuId( int menuId )
    {
        this.menuId = menuId;
        return this;
    }

    public List<PermissionKit> getPermissionKits()
    {
        return permissionKits;
    }

    public Role setPermissionKits( List<PermissionKit> permissionKits )
    {
        this.permissionKits = permissionKits;
        return this;
    }

    public List<Role> getChildren()
    {
        return children;
    }

    public Role setChildren( List<Role> children )
    {
        this.children = children;
        return this;
    }
}
