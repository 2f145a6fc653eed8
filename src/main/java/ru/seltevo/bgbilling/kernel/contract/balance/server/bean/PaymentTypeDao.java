/*
 * Keeps a tree of payment types in contract_payment_types, or through the protected constructor in
 * another table of the same layout, where each row holds a title, the parent id in up, a type and
 * a flag. list reads the rows flat with optional filters, and getTree links them into
 * PaymentTypeItem nodes by matching each parent id with a node id through the recursive addChild.
 * The flag column holds the inverse of the bean's editable property on every read and write. move
 * reparents types under a type-1 target, delete refuses types that payments still refer to, and
 * update either rewrites a row or inserts one and stores the new id.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

public class PaymentTypeDao
    extends AbstractDirectoryIdDao<PaymentType>
{
    public PaymentTypeDao( Connection con )
    {
        this( con, "contract_payment_types" );
    }

    /**
     * DAO такого же дерева типов в таблице tableName.
     */
    protected PaymentTypeDao( Connection con, String tableName )
    {
        super( con, tableName, 0 );
    }

    @Override
    public PaymentType getDirectoryItem( String title )
        throws Exception
    {
        return null;
    }

    public List<PaymentType> directoryItems()
        throws Exception
    {
        // Both filters null leaves no condition beyond 1=1, so every row comes back ordered by
        // title.
        return list( null, null );
    }

    public List<PaymentType> list( Integer editable, Integer type )
        throws BGException
    {
        List<PaymentType> list = new ArrayList<PaymentType>();
        try
        {
            // WHERE 1=1 lets each optional filter start with AND whether or not another filter
            // comes before it.
            StringBuilder query = new StringBuilder( "SELECT * FROM " + this.tableName + " WHERE 1=1 " );
            int index = 1;

            // A filter applies only when its value is non-null and at least 0, and the same tests
            // are repeated when binding so placeholders and parameters stay in step. For editable
            // 1 and type -1 the query becomes "... WHERE 1=1  AND flag=? ORDER BY title" with 1
            // bound at index 1. The value is compared with flag as stored, and getFromRS reads
            // flag 1 as not editable.
            if( editable != null && editable > -1 )
            {
                query.append( " AND flag=?" );
            }

            if( type != null && type > -1 )
            {
                query.append( " AND type=?" );
            }

            query.append( " ORDER BY title" );
            PreparedStatement ps = con.prepareStatement( query.toString() );

            if( editable != null && editable > -1 )
            {
                ps.setInt( index++, editable );
            }

            if( type != null && type > -1 )
            {
                ps.setInt( index, type );
            }

            ResultSet rs = ps.executeQuery();
            while( rs.next() )
            {
                list.add( getFromRS( rs ) );
            }

            rs.close();
            ps.close();
            return list;
        }
        catch( SQLException ex )
        {
            // Any SQLException from building or running the query is wrapped in BGException.
            throw new BGException( ex );
        }
    }

    /**
     * The synthetic root is an editable type-1 node; rows whose up equals the root item's id
     * become its direct children, and the editable filter is passed to list as is.
     */
    public PaymentTypeItem getTree( int editable, boolean showEmptyRoot )
        throws BGException
    {
        PaymentTypeItem rootItem = new PaymentTypeItem();
        rootItem.setTitle( "Типы");
        rootItem.setType( 1 );
        rootItem.setEditable( true );
        addChild( rootItem.getId(), rootItem, list( editable, null ), showEmptyRoot );
        return rootItem;
    }

    /**
     * Reparents the types in idList to paymentTypeId. The target row is read first: if it exists
     * but its type is not 1, nothing is moved; if it does not exist, the types get up 0.
     */
    public void move( int paymentTypeId, List<Integer> idList )
        throws BGException
    {
        try
        {
            PreparedStatement ps = con.prepareStatement(
                "SELECT up, type FROM " + this.tableName + " WHERE id=?" );
            ps.setInt( 1, paymentTypeId );
            HashSet<Integer> parentIds = new HashSet<Integer>();

            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                if( rs.getInt( 2 ) != 1 )
                {
                    rs.close();
                    ps.close();
                    return;
                }
                int parentId = rs.getInt( 1 );
                // collect the whole chain of ancestors of the target type
                while( true )
                {
                    // The walk follows up values until a lookup finds no row, and that last
                    // missing id is collected too; for a target whose up is 3, where type 3 has up
                    // 0 and no row 0 exists, parentIds ends as {3, 0}.
                    parentIds.add( parentId );
                    ps.setInt( 1, parentId );
                    rs = ps.executeQuery();
                    if( !rs.next() )
                    {
                        break;
                    }
                    parentId = rs.getInt( 1 );
                }
                rs.close();
            }
            else
            {
                // Without a target row no ancestors are collected, so every listed id is moved.
                paymentTypeId = 0;
            }

            rs.close();
            ps.close();

            // The id!=? condition skips the target itself and the parentIds test below skips its
            // ancestors; moving either under the target would make the up links form a loop.
            ps = con.prepareStatement( "UPDATE " + this.tableName + " SET up=? WHERE id!=? AND id=?" );
            ps.setInt( 1, paymentTypeId );
            ps.setInt( 2, paymentTypeId );
            for( Integer i : idList )
            {
                if( !parentIds.contains( i ) )
                {
                    ps.setInt( 3, i );
                    ps.executeUpdate();
                }
            }
            ps.close();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    public void update( final PaymentType paymentType )
            throws BGException
    {
        // A null type, a negative parent id or a type outside 0..1 is rejected with
        // BGIllegalArgumentException before any SQL runs.
        if (paymentType == null || paymentType.getParentId() < 0
            || paymentType.getType() < 0 || paymentType.getType() > 1)
        {
            throw new BGIllegalArgumentException();
        }

        try
        {
            // An id above 0 means an existing row to rewrite; otherwise a row is inserted and the
            // generated key is written back into the bean.
            if (paymentType.getId() > 0)
            {
                updateImpl( paymentType );
            }
            else
            {
                PreparedStatement ps = con.prepareStatement( "INSERT INTO " + this.tableName +
                        " (title, up, type, flag) VALUES(?,?,?,?)", PreparedStatement.RETURN_GENERATED_KEYS );
                ps.setString( 1, paymentType.getTitle() );
                ps.setInt( 2, paymentType.getParentId() );
                ps.setInt( 3, paymentType.getType() );
                // flag stores the inverse of editable, matching how getFromRS reads it.
                ps.setBoolean( 4, !paymentType.getEditable() );
                ps.executeUpdate();
                paymentType.setId( ServerUtils.lastInsertId( ps ) );
                ps.close();
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
    /**
     * Overwrites title, type, flag and parent of the row with the bean's id; SQLException is left
     * for update to wrap.
     */
    @Override
    protected void updateImpl( final PaymentType paymentType )
        throws BGException, SQLException
    {
        PreparedStatement ps = con.prepareStatement( "UPDATE " + this.tableName +
            " SET title=?, type=?, flag=?, up=? WHERE id=?" );
        ps.setString( 1, paymentType.getTitle() );
        ps.setInt( 2, paymentType.getType() );
        ps.setBoolean( 3, !paymentType.getEditable() );
        ps.setInt( 4, paymentType.getParentId() );
        ps.setInt( 5, paymentType.getId() );
        ps.executeUpdate();
        ps.close();
    }

    @Override
    protected PaymentType getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        PaymentType payment = new PaymentType();
        payment.setId( rs.getInt( "id" ) );
        payment.setTitle( rs.getString( "title" ) );
        payment.setType( rs.getInt( "type" ) );
        // flag is read back inverted, so a stored 1 means the type is not editable.
        payment.setEditable( !rs.getBoolean( "flag" ) );
        payment.setParentId( rs.getInt( "up" ) );
        return payment;
    }

    /**
     * Any row in contract_payment with pt equal to id blocks the deletion with BGMessageException;
     * LIMIT 1 suffices since only existence matters. The check always reads contract_payment, even
     * for a DAO built on another table.
     */
    @Override
    public int delete( int id )
        throws Exception
    {
        final String query = "SELECT * FROM contract_payment WHERE pt= " + id + " LIMIT 1";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            try( ResultSet rs = ps.executeQuery() )
            {
                if( rs.next() )
                {
                    throw new BGMessageException( "Удаление запрещенно! Данный тип используется." );
                }
            }
        }
        return super.delete( id );
    }

    /**
     * Возвращает Map<Id, PaymentType>.
     */
    public Map<Integer, PaymentType> getTypeMapByIds( List<Integer> typeIds )
        throws BGException
    {
        Map<Integer, PaymentType> resultMap = new HashMap<>();
        for( PaymentType paymentType : list( (typeIds != null && typeIds.size() > 0)
                ? "id IN ( " + Utils.toString( typeIds ) + " )" : "", null, new Object[0] ) )
        {
            resultMap.put( paymentType.getId(), paymentType );
        }
        return resultMap;
    }

    /**
     * Scans the whole flat list for items whose parent id equals up, attaches each as a child of
     * rootItem and recurses with that child's id, so every level costs a full pass over the list.
     */
    protected void addChild( int up, PaymentTypeItem rootItem, List<PaymentType> list, boolean showEmptyRoot )
    {
        for( PaymentType listItem : list )
        {
            if( up == listItem.getParentId() )
            {
                PaymentTypeItem ptItem = new PaymentTypeItem( listItem );
                rootItem.addChild( ptItem );
                addChild( ptItem.getId(), ptItem, list, showEmptyRoot );
                // The test follows the recursive call, so it sees the child with its own subtree
                // already built and pruned; with showEmptyRoot false an empty type-1 child is
                // detached again.
                if( !showEmptyRoot && ptItem.isEmpty() && ptItem.getType() == 1 )
                {
                    rootItem.removeChild( ptItem );
                }
            }
        }
    }
}
