/*
 * Keeps the string values of one tariff variable, keyed by string key, using MySQL syntax on the
 * caller's connection. Search fills a page of the caller's SearchResult and then asks the server
 * for the total row count. Update inserts or overwrites one key, and the two deletes remove one
 * key or every key of a variable. SQLException passes straight to the caller.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Значения тарифных переменных по ключам (таблица tariff_vars_value).
 */
public class TariffVarValueDao
    extends AbstractDaoConstant
{
    public TariffVarValueDao( Connection con )
    {
        super( con, "tariff_vars_value", 0 );
    }

    /**
     * Страница значений переменной по ключу; в страницу записывается их общее число.
     */
    public void searchTariffVarValue( SearchResult<TariffVarValue> searchResult, int tariffVarId )
        throws SQLException
    {
        // SQL_CALC_FOUND_ROWS makes the server count all matching rows despite the page limit, so
        // foundRows below must run on the same connection right after this query.
        String query = "SELECT SQL_CALC_FOUND_ROWS `key`, value FROM " + tableName + " WHERE tariff_var_id=? ORDER BY `key`"
            + Page.toSqlLimit( searchResult.getPage() );
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, tariffVarId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    // Rows are appended to whatever list searchResult already holds; it is not
                    // cleared first.
                    searchResult.getList().add( new TariffVarValue()
                        .setTariffVarId( tariffVarId )
                        .setKey( rs.getString( "key" ) )
                        .setValue( rs.getString( "value" ) ) );
                }
            }
        }
        // The count is the variable's total, not the page size. With 250 values and a page of 100,
        // the list gets 100 rows and the page records 250.
        Page.setRecordCount( searchResult.getPage(), ServerUtils.foundRows( con ) );
    }

    /**
     * Задаёт значение по ключу: новое или вместо прежнего.
     */
    public void update( TariffVarValue tariffVarValue )
        throws SQLException
    {
        // When the insert hits an existing unique key, only value is replaced, so the row keeps
        // its variable and key.
        String query = "INSERT INTO " + tableName + " (tariff_var_id, `key`, value) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE value=VALUES(value)";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, tariffVarValue.getTariffVarId() );
            ps.setString( 2, tariffVarValue.getKey() );
            ps.setString( 3, tariffVarValue.getValue() );
            ps.executeUpdate();
        }
    }

    /**
     * Удаляет значение по ключу.
     *
     * @return число удалённых значений
     */
    public int deleteTariffVarValue( TariffVarValue tariffVarValue )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE tariff_var_id=? AND `key`=?" ) )
        {
            ps.setInt( 1, tariffVarValue.getTariffVarId() );
            ps.setString( 2, tariffVarValue.getKey() );
            // Returns 0 when the key has no value.
            return ps.executeUpdate();
        }
    }

    /**
     * Удаляет все значения переменной.
     */
    public void deleteTariffVarValues( int tariffVarId )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE tariff_var_id=?" ) )
        {
            ps.setInt( 1, tariffVarId );
            ps.executeUpdate();
        }
    }
}
