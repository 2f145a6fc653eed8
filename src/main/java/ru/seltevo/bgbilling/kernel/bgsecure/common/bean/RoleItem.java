/*
 * A role node for list display, with its menu title and child roles; its setters return void, so
 * they do not chain.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Роль для списка: название её меню и дочерние роли.
 */
public class RoleItem
    extends IdTitle
{
    private String menuTitle;

    /**
     * Starts as an empty list, so children can be added without a null check until setChildren
     * replaces it.
     */
    private List<RoleItem> children = new ArrayList<>();

    public RoleItem()
    {
    }

    public RoleItem( int id, String title )
    {
        super( id, title );
    }

    public String getMenuTitle()
    {
        return menuTitle;
    }

    public void setMenuTitle( String menuTitle )
    {
        this.menuTitle = menuTitle;
    }

    public List<RoleItem> getChildren()
    {
        return children;
    }

    public void setChildren( List<RoleItem> children )
    {
        this.children = children;
    }
}
