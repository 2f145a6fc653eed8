/*
 * Lists, reads and writes tariff variables on top of the generic id DAO, which is given the table
 * name, this class's row mapping and its column binding. Listing turns optional filters into a
 * where clause and a parameter array for the inherited list. Writes bind the five columns in
 * updateImpl and hand the statement back to the base class.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.common.Utils;

/**
 * Тарифные переменные (таблица tariff_vars).
 */
public class TariffVarDao
    extends AbstractIdDao<TariffVar>
{
    public TariffVarDao( Connection con )
    {
        super( con, "tariff_vars" );
    }

    /**
     * Переменные типа type (null - любого) планов tariffPlanIds (null или пусто - всех), по
     * названию.
     */
    public List<TariffVar> list( TariffVarType type, List<Integer> tariffPlanIds )
        throws SQLException
    {
        List<Object> params = new ArrayList<>();
        // Starting from "true" lets each filter append " AND ..." the same way. With a type and
        // plan ids 3 and 7, the clause becomes "true AND type=? AND tariff_id IN (...)" with the
        // type code as its only bound parameter.
        StringBuilder where = new StringBuilder( "true" );
        if( type != null )
        {
            where.append( " AND type=?" );
            params.add( type.getCode() );
        }
        if( Utils.notEmptyCollection( tariffPlanIds ) )
        {
            where.append( " AND tariff_id IN (" ).append( Utils.toString( tariffPlanIds ) ).append( ")" );
        }
        return list( where.toString(), "title", params.toArray() );
    }

    /**
     * Записывает переменную, см. {@link #update(ru.seltevo.common.model.Id)}.
     *
     * @return код переменной
     */
    public int updateTariffVar( TariffVar tariffVar )
        throws SQLException
    {
        update( tariffVar );
        // The id is read after update, so the caller gets whatever id tariffVar holds once it is
        // written.
        return tariffVar.getId();
    }

    @Override
    protected TariffVar getFromRS( ResultSet rs )
        throws SQLException
    {
        return new TariffVar()
            .setId( rs.getInt( "id" ) )
            .setTariffPlanId( rs.getInt( "tariff_id" ) )
            .setType( TariffVarType.getTariffVarTypeByCode( rs.getString( "type" ) ) )
            .setModuleId( rs.getInt( "module_id" ) )
            .setTitle( rs.getString( "title" ) )
            .setDefaultValue( rs.getString( "default_value" ) );
    }

    @Override
    protected void updateImpl( TariffVar tariffVar )
        throws SQLException
    {
        try( PreparedStatement ps = prepareStatement( tariffVar, "tariff_id=?, type=?, module_id=?, title=?, default_value=?" ) )
        {
            int index = 1;
            ps.setInt( index++, tariffVar.getTariffPlanId() );
            // A missing type is stored as SQL NULL instead of failing on getCode.
            ps.setString( index++, tariffVar.getType() != null ? tariffVar.getType().getCode() : null );
            ps.setInt( index++, tariffVar.getModuleId() );
            ps.setString( index++, tariffVar.getTitle() );
            ps.setString( index++, tariffVar.getDefaultValue() );
            // index is 6 here, the first parameter position after the five columns.
            executeUpdate( tariffVar, index, ps );
        }
    }
}
