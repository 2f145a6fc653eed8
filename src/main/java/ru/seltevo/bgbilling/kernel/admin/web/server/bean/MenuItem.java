/*
 * Holds one web menu item's values as plain fields with no checks. Every setter, including the
 * overridden setId and setTitle, returns this, so an item can be filled in one chained expression.
 */
package ru.seltevo.bgbilling.kernel.admin.web.server.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Пункт web-меню модуля (элемент "item" расширения WebMenu в module.xml модуля): действие,
 * модуль, иконка, класс CSS, описание и меню по умолчанию.
 */
public class MenuItem
    extends IdTitle
{
    private String action;

    private String module;

    /**
     * Stays 0 until setModuleId is called and is kept apart from the module string field; nothing
     * here keeps the two consistent.
     */
    private int moduleId;

    private String icon;

    private String cssClass;

    private String description;

    private String defaultMenu;

    /**
     * Overridden only to narrow the return type to MenuItem, so a chain that starts with setId can
     * go on to setAction and the other setters here; IdTitle still stores the value.
     */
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

    public String getAction()
    {
        return action;
    }

    public MenuItem setAction( String action )
    {
        this.action = action;
        return this;
    }

    public String getModule()
    {
        return module;
    }

    public MenuItem setModule( String module )
    {
        this.module = module;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public MenuItem setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public String getIcon()
    {
        return icon;
    }

    public MenuItem setIcon( String icon )
    {
        this.icon = icon;
        return this;
    }

    public String getCssClass()
    {
        return cssClass;
    }

    public MenuItem setCssClass( String cssClass )
    {
        this.cssClass = cssClass;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public MenuItem setDescription( String description )
    {
        this.description = description;
        return this;
    }

    public String getDefaultMenu()
    {
        return defaultMenu;
    }

    public MenuItem setDefaultMenu( String defaultMenu )
    {
        this.defaultMenu = defaultMenu;
        return this;
    }
}
