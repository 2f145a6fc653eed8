/*
 * Reads and writes rows of the tariff_option table as TariffOption beans, relying on AbstractIdDao
 * for the generic query and save plumbing. Each of the three list overloads builds a WHERE clause
 * with positional placeholders and passes it, together with "title", to the inherited list method.
 * getFromRS maps one row back to a bean, and updateImpl binds the same fields for a save. Several
 * columns hold integer sets as text, converted with Utils.toIntegerSet on read and Utils.toString
 * on write.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import static ru.seltevo.common.TimeUtils.convertDateToSqlDate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.common.Utils;

public class TariffOptionDao
    extends AbstractIdDao<TariffOption>
{
    public TariffOptionDao( Connection con )
    {
        super( con, "tariff_option" );
    }

    public List<TariffOption> list( List<Integer> optionIds ) throws SQLException
    {
        // Null or empty input returns an immutable empty list without running any query.
        if( optionIds == null || optionIds.isEmpty() )
        {
            return Collections.emptyList();
        }
        // The ids are joined into the SQL text rather than bound as parameters, so this overload
        // passes no parameter values.
        return list( "id IN ( " + Utils.toString( optionIds ) + " )", "title" );
    }

    public List<TariffOption> list( String groupId, boolean showNotUsed ) throws SQLException
    {
        List<Object> params = new ArrayList<>( );

        if( groupId != null )
        {
            params.add( groupId );
        }

        // The leading "true" lets each optional condition start with AND. Example: groupId "3"
        // with showNotUsed false gives "true AND tariff_option_group_id=? AND
        // tariff_option_no_used=false" with one bound value. A null groupId with showNotUsed true
        // gives just "true", which matches every row.
        return list( "true" +
                (groupId != null ? " AND tariff_option_group_id=?" : "") +
                (showNotUsed ? "" : " AND tariff_option_no_used=false"), "title", params.toArray() );
    }

    public List<TariffOption> list( Date date ) throws SQLException
    {
        java.sql.Date sqlDate = convertDateToSqlDate( date );
        // The same date fills both placeholders; a null date1 or date2 leaves that side of the
        // range open, so an option with both null matches any date.
        return list( "(date1 IS NULL OR date1<=?) AND (date2 IS NULL OR ?<=date2)", "title", sqlDate, sqlDate );
    }

    @Override
    protected TariffOption getFromRS( ResultSet rs ) throws SQLException
    {
        return new TariffOption()
            .setId( rs.getInt( "id" ) )
            .setTitle( rs.getString( "title" ) )
            .setTariffIdSet( Utils.toIntegerSet( rs.getString( "tariff_ids" ) ) )
            .setContractLabels( Utils.toIntegerSet( rs.getString( "contract_labels" ) ) )
            .setComment( rs.getString( "comment" ) )
            .setDescription( rs.getString( "description" ) )
            .setConfig( rs.getString( "config" ) )
            .setDateFrom( rs.getDate( "date1" ) )
            .setDateTo( rs.getDate( "date2" ) )
            .setDepends( Utils.toIntegerSet( rs.getString( "depends" ) ) )
            .setIncompatible( Utils.toIntegerSet( rs.getString( "incompatible" ) ) )
            .setHideForWeb( rs.getBoolean( "hideForWeb" ) )
            .setHideForContractLabels( Utils.toIntegerSet( rs.getString( "hide_for_web_contract_labels" ) ) )
            .setHideForContractGroupsMode( rs.getInt( "hideForWebContractGroupsMode" ) )
            .setGroupId( rs.getString( "tariff_option_group_id" ) )
            .setNoUsed( rs.getBoolean( "tariff_option_no_used" ) );
    }

    @Override
    protected void updateImpl( TariffOption option ) throws SQLException
    {
        // There are fifteen columns, and the setters below must follow this exact order because
        // placeholders are bound by position.
        final String querySet = "title=?, tariff_ids=?, contract_labels=?, comment=?, description=?, config=?, date1=?, date2=?, depends=?, incompatible=?, " +
            "hideForWeb=?, hide_for_web_contract_labels=?, hideForWebContractGroupsMode=?, tariff_option_group_id=?, tariff_option_no_used=?";

        // prepareStatement is inherited from AbstractIdDao and receives the option together with
        // this SET list.
        try( PreparedStatement ps = prepareStatement( option, querySet ) )
        {
            int index = 1;

            ps.setString( index++, option.getTitle() );
            ps.setString( index++, Utils.toString( option.getTariffIdSet() ) );
            ps.setString( index++, Utils.toString( option.getContractLabels( ) ) );
            ps.setString( index++, option.getComment() );
            ps.setString( index++, option.getDescription() );
            ps.setString( index++, option.getConfig() );
            ps.setDate( index++, convertDateToSqlDate( option.getDateFrom() ) );
            ps.setDate( index++, convertDateToSqlDate( option.getDateTo() ) );
            ps.setString( index++, Utils.toString( option.getDepends() ) );
            ps.setString( index++, Utils.toString( option.getIncompatible() ) );

            ps.setBoolean( index++, option.isHideForWeb() );
            ps.setString( index++, Utils.toString( option.getHideForContractLabels( ) ) );
            ps.setInt( index++, option.getHideForContractGroupsMode() );
            ps.setString( index++, option.getGroupId() );
            ps.setBoolean( index++, option.isNoUsed() );

            // index is now 16, the first position after the fifteen SET values, and is handed to
            // the base executeUpdate together with the option.
            executeUpdate( option, index, ps );
        }
    }
}
