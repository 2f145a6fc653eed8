/*
 * Mutable bean for one node of a type tree: the inherited id and title plus a kind code, an
 * editable flag and the parent's id, which together place it under its parent when PaymentTypeItem
 * trees are built.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип платежа (строка таблицы contract_payment_types). Типы образуют дерево: parentId - код
 * родителя (0 - корень), type 1 - группа, 0 - тип.
 */
public class PaymentType
    extends IdTitle
{
    private int type;

    /**
     * ChargeTypeDao.getFromRS fills this as the inverse of the stored flag column.
     */
    private boolean editable;

    private int parentId;

    public int getType()
    {
        return type;
    }

    public void setType( int type )
    {
        this.type = type;
    }

    public boolean getEditable()
    {
        return editable;
    }

    public void setEditable( boolean editable )
    {
        this.editable = editable;
    }

    public int getParentId()
    {
        return parentId;
    }

    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }
}
