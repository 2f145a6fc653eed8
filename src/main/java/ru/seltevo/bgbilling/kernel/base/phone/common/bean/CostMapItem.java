package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Код карты стоимости (префикс номера) со стоимостью; в дереве карты дочерние коды продолжают
 * код родителя.
 */
public class CostMapItem
    extends IdTitle
{
    private String code;
    private BigDecimal cost;
    private String comment;
    private int destinationId;
    private String destination;
    /**
     * Null until the first addChild, so callers of getChildren must check for null.
     */
    private List<CostMapItem> children;

    public String getCode()
    {
        return code;
    }

    public void setCode( String code )
    {
        this.code = code;
    }

    public BigDecimal getCost()
    {
        return cost;
    }

    public void setCost( BigDecimal cost )
    {
        this.cost = cost;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    /**
     * Код направления кода (0 - направления нет).
     */
    public int getDestinationId()
    {
        return destinationId;
    }

    public void setDestinationId( int destinationId )
    {
        this.destinationId = destinationId;
    }

    /**
     * Название направления кода.
     */
    public String getDestination()
    {
        return destination;
    }

    public void setDestination( String destination )
    {
        this.destination = destination;
    }

    /**
     * Дочерние коды или null, если их нет.
     */
    public List<CostMapItem> getChildren()
    {
        return children;
    }

    public void addChild( CostMapItem child )
    {
        if( children == null )
        {
            children = new ArrayList<>();
        }
        children.add( child );
    }

    /**
     * Элемент поддерева с кодом code или null; ищется только среди кодов, с которых code
     * начинается.
     */
    public CostMapItem findCode( String code )
    {
        // The searched code must not be null. This item matches only on exact equality.
        if( code.equals( this.code ) )
        {
            return this;
        }
        if( children != null )
        {
            for( CostMapItem child : children )
            {
                // Only children whose code is a prefix of the searched code are entered. For
                // "74951", child "749" is searched and "78" is not, and the first branch that
                // returns an item wins.
                if( code.startsWith( child.getCode() ) )
                {
                    CostMapItem result = child.findCode( code );
                    if( result != null )
                    {
                        return result;
                    }
                }
            }
        }
        return null;
    }
}
