/*
 * Reads, writes and deletes the rows of one register in payment_register_item over a connection
 * supplied by the caller. Each row maps to a RegisterItem. The item's extra-parameter map is kept
 * as a JSON object in the params column and rebuilt into a String map on read. SQL errors are
 * rethrown as BGException.
 */
package ru.seltevo.bgbilling.kernel.integration.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.integration.common.bean.Register;
import ru.seltevo.bgbilling.kernel.integration.common.bean.RegisterItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;

/**
 * Строки реестра (таблица payment_register_item); дополнительные параметры строки хранятся
 * JSON-объектом.
 */
public class RegisterItemManager
{
    /**
     * Owned by the caller: no method here closes or commits it, while each statement and result
     * set is closed by try-with-resources.
     */
    private Connection con;

    public RegisterItemManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Строки реестра в порядке загрузки.
     */
    public List<RegisterItem> getRegisterItems( Register register )
        throws BGException
    {
        List<RegisterItem> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM payment_register_item WHERE rid=? ORDER BY id" ) )
        {
            ps.setInt( 1, register.getId() );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    Map<String, String> params = new HashMap<>();
                    // Every params value is read with getString, so each one must be a JSON
                    // string. A JSON parse failure is a runtime exception that passes through
                    // unwrapped, because the catch below handles only SQLException.
                    JSONObject json = new JSONObject( rs.getString( "params" ) );
                    for( String key : json.keySet() )
                    {
                        params.put( key, json.getString( key ) );
                    }
                    RegisterItem item = new RegisterItem().setContractId( rs.getInt( "cid" ) )
                        .setDate( TimeUtils.convertSqlDateToDate( rs.getDate( "dt" ) ) ).setSumma( rs.getBigDecimal( "summa" ) )
                        .setBalanceItemTypeId( rs.getInt( "type_id" ) ).setBalanceItemComment( rs.getString( "comment" ) )
                        .setBalanceItemId( rs.getInt( "balance_item_id" ) ).setExtraParametersMap( params );
                    item.setId( rs.getInt( "id" ) );
                    result.add( item );
                }
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        return result;
    }

    /**
     * Сохраняет строку реестра register; строка с кодом 0 добавляется и получает новый код.
     */
    public void updateRegisterItem( Register register, RegisterItem item )
        throws BGException
    {
        // An id above zero means an existing row; 0 or a negative id gives an INSERT. For example,
        // id 0 builds INSERT INTO payment_register_item SET ..., and id 17 builds UPDATE ... WHERE
        // id=17 AND rid=<register id>.
        boolean update = item.getId() > 0;
        String query = (update ? "UPDATE" : "INSERT INTO") + " payment_register_item "
            + "SET rid=?, cid=?, dt=?, summa=?, type_id=?, comment=?, balance_item_id=?, params=?"
            + (update ? " WHERE id=? AND rid=?" : "");
        try( PreparedStatement ps = con.prepareStatement( query, PreparedStatement.RETURN_GENERATED_KEYS ) )
        {
            // rid is taken from register, so the register must already carry its id before its
            // items are saved.
            ps.setInt( 1, register.getId() );
            ps.setInt( 2, item.getContractId() );
            ps.setDate( 3, TimeUtils.convertDateToSqlDate( item.getDate() ) );
            ps.setBigDecimal( 4, item.getSumma() );
            ps.setInt( 5, item.getBalanceItemTypeId() );
            ps.setString( 6, item.getBalanceItemComment() );
            ps.setInt( 7, item.getBalanceItemId() );
            ps.setString( 8, new JSONObject( item.getExtraParametersMap() ).toString() );
            // Because of the rid check, a row that belongs to another register is left untouched
            // and the update changes nothing.
            if( update )
            {
                ps.setInt( 9, item.getId() );
                ps.setInt( 10, register.getId() );
            }
            ps.executeUpdate();
            // Only an inserted row gets its generated id written back, so saving the same item a
            // second time becomes an UPDATE.
            if( !update )
            {
                item.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    public void deleteRegisterItems( Register register )
        throws BGException
    {
        // Removes every row of the register; finding no rows is not an error.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM payment_register_item WHERE rid=?" ) )
        {
            ps.setInt( 1, register.getId() );
            ps.executeUpdate();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
}
