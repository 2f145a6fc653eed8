/*
 * One node of the rights group tree. Node<GroupRight> reads parentId and children, and the other
 * fields are plain values. Every setter except setChildren returns this.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Node;

/**
 * Группа прав компонента (модуля) в дереве групп прав; parentId 0 - группа верхнего уровня.
 */
public class GroupRight
    extends IdTitle
    implements Node<GroupRight>
{
    private int parentId;

    private int moduleId;

    private String module;

    /**
     * Starts as an empty list, so getChildren returns non-null until setChildren replaces it with
     * something else.
     */
    private List<GroupRight> children = new ArrayList<>();

    @Override
    public GroupRight setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public GroupRight setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    @Override
    public int getParentId()
    {
        return parentId;
    }

    public GroupRight setParentId( int parentId )
    {
        this.parentId = parentId;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public GroupRight setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    /**
     * Имя модуля группы.
     */
    public String getModule()
    {
        return module;
    }

    public GroupRight setModule( String module )
    {
        this.module = module;
        return this;
    }

    @Override
    public List<GroupRight> getChildren()
    {
        return children;
    }

    /**
     * Swaps in the given list by reference and returns nothing, so it cannot be chained like the
     * other setters.
     */
    public void setChildren( List<GroupRight> children )
    {
        this.children = children;
    }
}
