/*
 * Carries one permission kit for a list view: its description plus three counts. The counts are
 * stored as given and are not derived from anything this class holds; each stays 0 until its
 * setter runs. Setters, including the overridden setId and setTitle, return this so they chain.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Набор прав для списка: число его действий, групп действий и ролей, в которые он входит.
 */
public class PermissionKitItem
    extends IdTitle
{
    private String description;

    /**
     * Set independently of actionGroupCount; nothing ties the two together.
     */
    private int actionCount;

    private int actionGroupCount;

    private int roleCount;

    /**
     * Narrows the return type only; IdTitle stores the id.
     */
    @Override
    public PermissionKitItem setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public PermissionKitItem setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public PermissionKitItem setDescription( String description )
    {
        this.description = description;
        return this;
    }

    public int getActionCount()
    {
        return actionCount;
    }

    public PermissionKitItem setActionCount( int actionCount )
    {
        this.actionCount = actionCount;
        return this;
    }

    public int getActionGroupCount()
    {
        return actionGroupCount;
    }

    public PermissionKitItem setActionGroupCount( int actionGroupCount )
    {
        this.actionGroupCount = actionGroupCount;
        return this;
    }

    public int getRoleCount()
    {
        return roleCount;
    }

    public PermissionKitItem setRoleCount( int roleCount )
    {
        this.roleCount = roleCount;
        return this;
    }
}
