/*
 * Charge-type directory built on PaymentTypeDao, reusing its tree building and base save while
 * adding the payback column. list and getTree filter by that column, update writes it in a second
 * statement after the base save, getFromRS reads it into a ChargeType, and delete refuses a type
 * that any charge still uses.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;

/**
 * Типы расходов (таблица contract_charge_types): такое же дерево, как у типов платежей, и признак
 * возврата (payback). Элементы - {@link ChargeType}.
 */
public class ChargeTypeDao
    extends PaymentTypeDao
{
    public ChargeTypeDao( Connection con )
    {
        // All inherited queries run against the charge-type table instead of the payment-type one.
        super( con, "contract_charge_types" );
    }

    @Override
    public List<PaymentType> list( Integer editable, Integer type )
        throws BGException
    {
        // The inherited two-argument form applies no payback filter and copies the ChargeType list
        // into a PaymentType list.
        return new ArrayList<>( list( editable, type, null ) );
    }

    /**
     * Типы расходов по названию; null или отрицательный editable или type и null isPayback - без
     * этого условия.
     */
    public List<ChargeType> list( Integer editable, Integer type, Boolean isPayback )
        throws BGException
    {
        List<String> where = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        // Values of -1 or below turn the filter off. editable is compared with the flag column
        // directly, which getFromRS stores inverted as editable.
        if( editable != null && editable > -1 )
        {
            where.add( "flag=?" );
            params.add( editable );
        }
        if( type != null && type > -1 )
        {
            where.add( "type=?" );
            params.add( type );
        }
        if( isPayback != null )
        {
            where.add( "payback=?" );
            params.add( isPayback );
        }
        // With no filters the joined condition is an empty string. The cast holds because
        // getFromRS here always builds a ChargeType.
        return list( String.join( " AND ", where ), "title", params.toArray() ).stream().map( ChargeType.class::cast ).toList();
    }

    /**
     * Дерево типов расходов (isPayback - возвратов), см. {@link PaymentTypeDao#getTree(int, boolean)}.
     */
    public PaymentTypeItem getTree( int editable, boolean isPayback, boolean showEmptyRoot )
        throws BGException
    {
        // The root is never stored; it is a group (type 1) that collects the filtered types.
        PaymentTypeItem rootItem = new PaymentTypeItem();
        rootItem.setTitle( "Типы" );
        rootItem.setType( 1 );
        rootItem.setEditable( true );
        addChild( rootItem.getId(), rootItem, new ArrayList<>( list( editable, null, isPayback ) ), showEmptyRoot );
        return rootItem;
    }

    /**
     * Записывает тип ({@link PaymentTypeDao#update(PaymentType)}) и его признак возврата.
     */
    @Override
    public void update( PaymentType chargeType )
        throws BGException
    {
        // Runs after the base save, which must leave the id set so that WHERE id=? finds the row.
        super.update( chargeType );
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET payback=? WHERE id=?" ) )
        {
            // The argument must be a ChargeType, or this cast throws ClassCastException.
            ps.setBoolean( 1, ((ChargeType)chargeType).isPayback() );
            ps.setInt( 2, chargeType.getId() );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    protected PaymentType getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        ChargeType chargeType = new ChargeType();
        chargeType.setId( rs.getInt( "id" ) );
        chargeType.setTitle( rs.getString( "title" ) );
        chargeType.setType( rs.getInt( "type" ) );
        // The stored flag has the opposite meaning: flag true reads as not editable.
        chargeType.setEditable( !rs.getBoolean( "flag" ) );
        chargeType.setParentId( rs.getInt( "up" ) );
        chargeType.setPayback( rs.getBoolean( "payback" ) );
        return chargeType;
    }

    /**
     * Тип, который есть у расходов, удалить нельзя.
     */
    @Override
    public int delete( int id )
        throws Exception
    {
        // A single charge with pt equal to the id blocks deletion; the check and the delete are
        // separate statements.
        if( new ChargeDao( con ).get( "pt=?", id ) != null )
        {
            throw new BGMessageException( "Удаление запрещенно! Данный тип используется." );
        }
        return deleteImpl( id );
    }
}
