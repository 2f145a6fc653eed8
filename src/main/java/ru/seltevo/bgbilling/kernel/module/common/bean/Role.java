package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Роль пользователя: набор наборов прав.
 */
public class Role
    extends IdTitle
{
    private List<PermissionKit> permissionKits = new ArrayList<>();

    public List<PermissionKit> getPermissionKits()
    {
        return permissionKits;
    }

    public Role setPermissionKits( List<PermissionKit> permissionKits )
    {
        this.permissionKits = permissionKits;
        return this;
    }
}
