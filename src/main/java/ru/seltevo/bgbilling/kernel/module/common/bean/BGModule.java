/*
 * Pairs a module name and its installed-module description with the id and title inherited from
 * IdTitle. The setters return this so that copy can build a new instance in one chain.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.IdTitle;

public class BGModule
    extends IdTitle
{
    private String name;

    private BGInstalledModule installedModule;

    public BGModule setName( String name )
    {
        this.name = name;
        return this;
    }

    public String getName()
    {
        return name;
    }

    public BGInstalledModule getInstalledModule()
    {
        return installedModule;
    }

    public BGModule setInstalledModule( BGInstalledModule baseModule )
    {
        this.installedModule = baseModule;
        return this;
    }

    @Override
    public Object clone()
    {
        return copy();
    }

    @Override
    public BGModule setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public BGModule setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public BGModule copy()
    {
        // The installedModule reference is shared with the copy, not duplicated, so changes to it
        // are seen through both objects.
        return new BGModule().setName( name ).setInstalledModule( installedModule ).setId( getId() ).setTitle( getTitle() );
    }
}
