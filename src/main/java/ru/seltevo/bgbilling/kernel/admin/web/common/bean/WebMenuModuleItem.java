/*
 * Plain data holder for one entry that the kernel, a module or a plugin offers to the web-menu
 * editor. Every setter returns the same object so a chain of calls can fill it, and no value is
 * checked or converted.
 */
package ru.seltevo.bgbilling.kernel.admin.web.common.bean;

/**
 * Пункт web-меню ядра, модуля или плагина для редактора web-меню: компонент пункта, его действие,
 * название, иконка, класс CSS и описание.
 */
public class WebMenuModuleItem
{
    /**
     * moduleId, moduleName and moduleTitle identify the component the entry belongs to; the
     * remaining fields describe the entry itself.
     */
    private int moduleId;

    private String moduleName;

    private String moduleTitle;

    private String action;

    private String title;

    private String icon;

    private String cssClass;

    private String description;

    public int getModuleId()
    {
        return moduleId;
    }

    public WebMenuModuleItem setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public WebMenuModuleItem setModuleName( String moduleName )
    {
        this.moduleName = moduleName;
        return this;
    }

    public String getModuleTitle()
    {
        return moduleTitle;
    }

    public WebMenuModuleItem setModuleTitle( String moduleTitle )
    {
        this.moduleTitle = moduleTitle;
        return this;
    }

    public String getAction()
    {
        return action;
    }

    public WebMenuModuleItem setAction( String action )
    {
        this.action = action;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public WebMenuModuleItem setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public String getIcon()
    {
        return icon;
    }

    public WebMenuModuleItem setIcon( String icon )
    {
        this.icon = icon;
        return this;
    }

    public String getCssClass()
    {
        return cssClass;
    }

    public WebMenuModuleItem setCssClass( String cssClass )
    {
        this.cssClass = cssClass;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public WebMenuModuleItem setDescription( String description )
    {
        this.description = description;
        return this;
    }
}
