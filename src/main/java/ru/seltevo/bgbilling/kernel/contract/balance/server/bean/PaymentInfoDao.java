package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentInfo;
import ru.seltevo.common.Utils;

/**
 * One PaymentInfo corresponds to several payment_info rows, one per key, all sharing the same
 * payment_id.
 */
public class PaymentInfoDao extends AbstractIdDao<PaymentInfo>
{
    public PaymentInfoDao( Connection con )
    {
        super( con, "payment_info" );
    }

    @Override
    protected PaymentInfo getFromRS( ResultSet rs ) throws SQLException
    {
        // id and payment_id are taken from the row the cursor is on. The loop then collects the
        // key/value pairs of that row and of the rows after it with the same payment_id; the cursor
        // is left on the next payment's row or after the last.
        PaymentInfo paymentInfo = new PaymentInfo( rs.getInt( "id" ), rs.getInt( "payment_id" ) );
        Map<String, String> info = new HashMap<>();
        do {
            info.put( rs.getString( "key" ), rs.getString( "value" ) );
        } while (rs.next() && rs.getInt( "payment_id" ) == paymentInfo.getPaymentId());
        paymentInfo.setInfo( info );
        return paymentInfo;
    }

    @Override
    protected void updateImpl( PaymentInfo paymentInfo ) throws SQLException
    {
        // key is quoted because KEY is a reserved word in MySQL.
        String querySet = "payment_id=?, `key`=?, value=?";
        try( PreparedStatement ps = prepareStatement( paymentInfo, querySet );
             PreparedStatement ins = prepareStatement( new PaymentInfo( paymentInfo.getPaymentId() ), querySet ) )
        {
            int paymentId = paymentInfo.getPaymentId();
            Map<String, String> info = paymentInfo.getInfo();
            if ( paymentInfo.getId() > 0 ) {
                delete( "payment_id=? AND id<>?", paymentId, paymentInfo.getId() );
            }
            // One batch entry is added per map key. The first key goes to ps, which rewrites the
            // record's row (parameter 4) when it already has an id; the other keys are inserted as
            // new rows.
            PreparedStatement target = ps;
            for (String key : info.keySet()) {
                target.setInt( 1, paymentId );
                target.setString( 2, key );
                target.setString( 3, info.get( key ) );
                if ( target == ps && paymentInfo.getId() > 0 ) {
                    ps.setInt( 4, paymentInfo.getId() );
                }
                target.addBatch();
                target = ins;
            }
            ps.executeBatch();
            ins.executeBatch();
        }
    }

    public PaymentInfo getInfoByPaymentId(int paymentId) throws SQLException
    {
        String query = "SELECT * FROM " + this.tableName + " WHERE payment_id=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, paymentId );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() ? getFromRS( rs ) : null;
            }
        }
    }

    public List<PaymentInfo> getInfoByPaymentIds(int ... paymentIds) throws SQLException
    {
        return getInfoByPaymentIds( Arrays.stream(paymentIds).boxed().toList() );
    }

    public List<PaymentInfo> getInfoByPaymentIds(List<Integer> paymentIds) throws SQLException
    {
        List<PaymentInfo> result = new ArrayList<>();
        // A null or empty list returns an empty list without querying.
        if( Utils.isEmptyCollection( paymentIds ) )
        {
            return result;
        }
        String query = "SELECT * FROM " + this.tableName + " WHERE payment_id IN (" + Utils.toString( paymentIds ) + ") ORDER BY payment_id";
        try( Statement st = con.createStatement() )
        {
            try( ResultSet rs = st.executeQuery( query ) )
            {
                boolean more = rs.next();
                while( more )
                {
                    result.add( getFromRS( rs ) );
                    more = !rs.isAfterLast();
                }
            }
        }
        return result;
    }
}
