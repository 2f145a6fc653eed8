/*
 * Tree node that copies a PaymentType's fields and holds its own mutable list of child nodes;
 * ChargeTypeDao.getTree builds an unsaved root of this class and attaches the filtered types
 * beneath it.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Узел дерева типов платежей или расходов с дочерними узлами.
 */
public class PaymentTypeItem
    extends PaymentType
{
    /**
     * Starts as an empty list so addChild works without a prior setChildren; setChildren swaps in
     * the caller's list itself.
     */
    private List<PaymentTypeItem> children = new ArrayList<>();

    public PaymentTypeItem()
    {
    }

    /**
     * Copies the five fields one by one; the new node starts with no children, whatever the source
     * type's place in the tree.
     */
    public PaymentTypeItem( PaymentType type )
    {
        setId( type.getId() );
        setTitle( type.getTitle() );
        setType( type.getType() );
        setEditable( type.getEditable() );
        setParentId( type.getParentId() );
    }

    public List<PaymentTypeItem> getChildren()
    {
        return children;
    }

    public void setChildren( List<PaymentTypeItem> children )
    {
        this.children = children;
    }

    public void addChild( PaymentTypeItem child )
    {
        children.add( child );
    }

    public void removeChild( PaymentTypeItem child )
    {
        children.remove( child );
    }

    /**
     * Нет дочерних узлов.
     */
    public boolean isEmpty()
    {
        return children.isEmpty();
    }
}
