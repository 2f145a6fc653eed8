package ru.seltevo.bgbilling.kernel.contract.param.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import seltevo.billing.server.contract.bean.ContractParameterManager;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;

/**
 * Параметры договоров (таблица contract_parameters_pref) в прежнем виде. Биты flags: 1 - история,
 * 2 - абонент изменяет, 4 - абонент видит, 8 - всегда виден.
 */
public class ContractParameterPrefDao
	extends AbstractIdDao<ContractParameterPref>
{
	public ContractParameterPrefDao( Connection con )
	{
		super( con, "contract_parameters_pref" );
	}

	/**
	 * Параметры типа type ({@link ContractParameterPrefType#TYPE_UNKNOWN} - все) по порядку.
	 */
	public List<ContractParameterPref> getContractParameterPrefList( ContractParameterPrefType type )
		throws SQLException
	{
		// Ties on sort are broken by id, so the order is stable even when sort values repeat.
		return type == ContractParameterPrefType.TYPE_UNKNOWN ? list( null, "sort, id" ) : list( "pt=?", "sort, id", type.getId() );
	}

	/**
	 * Меняет параметр местами с соседним по порядку: direction true - с предыдущим, false - со
	 * следующим. У крайнего параметра порядок не меняется.
	 */
	public void moveParam( int id, boolean direction )
		throws SQLException
	{
		ContractParameterPref pref = get( id );
		// An unknown id is ignored silently.
		if( pref == null )
		{
			return;
		}
		// The strict comparison skips rows with an equal sort. Direction true takes the nearest
		// smaller sort, false the nearest larger one.
		ContractParameterPref neighbour = direction ? get( "sort<? ORDER BY sort DESC", pref.getSort() ) : get( "sort>? ORDER BY sort", pref.getSort() );
		if( neighbour != null )
		{
			// pref and neighbour were read before either update, so the swap uses the old values.
			// For example, sorts 3 and 5 become 5 and 3.
			setSort( pref.getId(), neighbour.getSort() );
			setSort( neighbour.getId(), pref.getSort() );
		}
	}

	/**
	 * Порядок параметров по их месту в списке, с 1.
	 */
	public void updateSortPosition( List<ContractParameterPref> list )
		throws SQLException
	{
		for( int i = 0; i < list.size(); i++ )
		{
			// Positions count from 1. Parameters left out of the list keep their old sort, which
			// may now equal a listed one.
			setSort( list.get( i ).getId(), i + 1 );
		}
	}

	private void setSort( int id, int sort )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET sort=? WHERE id=?" ) )
		{
			ps.setInt( 1, sort );
			ps.setInt( 2, id );
			ps.executeUpdate();
		}
	}

	/**
	 * Новый параметр встаёт в конец порядка; порядок и тип пишутся только у нового.
	 */
	@Override
	protected void updateImpl( ContractParameterPref pref )
		throws SQLException
	{
		// An id of 0 or less means insert.
		boolean update = pref.getId() > 0;
		if( !update )
		{
			// The next sort is one past the current maximum; an empty table gives 1.
			try( PreparedStatement ps = con.prepareStatement( "SELECT IFNULL( MAX(sort), 0 ) + 1 FROM " + tableName );
				 ResultSet rs = ps.executeQuery() )
			{
				rs.next();
				pref.setSort( rs.getInt( 1 ) );
			}
		}
		// For example, history plus read gives 1 | 4 = 5. getFromRS decodes the same bits.
		int flags = ( pref.isHistory() ? 1 : 0 ) | ( pref.isWrite() ? 2 : 0 ) | ( pref.isRead() ? 4 : 0 ) | ( pref.isAlwaysVisible() ? 8 : 0 );
		// sort and pt appear only on insert, so an existing parameter never changes its type or
		// position here.
		try( PreparedStatement ps = prepareStatement( pref, "title=?, flags=?, script=?" + ( update ? "" : ", sort=?, pt=?" ) ) )
		{
			// Values must follow the column order of the SET text. The next index is passed on to
			// executeUpdate.
			int index = 1;
			ps.setString( index++, pref.getTitle() );
			ps.setInt( index++, flags );
			ps.setString( index++, pref.getScript() );
			if( !update )
			{
				ps.setInt( index++, pref.getSort() );
				ps.setInt( index++, pref.getType().getId() );
			}
			executeUpdate( pref, index, ps );
		}
		// the cached history flags follow the flags just written, as ContractParameterGroupAttrDao's do
		ContractParameterManager.resetParametersHistoryMap();
	}

	@Override
	protected ContractParameterPref getFromRS( ResultSet rs )
		throws SQLException
	{
		ContractParameterPref pref = new ContractParameterPref();
		pref.setId( rs.getInt( "id" ) );
		pref.setTitle( rs.getString( "title" ) );
		pref.setType( ContractParameterPrefType.getType( rs.getInt( "pt" ) ) );
		pref.setSort( rs.getInt( "sort" ) );
		pref.setScript( rs.getString( "script" ) );
		int flags = rs.getInt( "flags" );
		pref.setHistory( ( flags & 1 ) > 0 );
		pref.setWrite( ( flags & 2 ) > 0 );
		pref.setRead( ( flags & 4 ) > 0 );
		pref.setAlwaysVisible( ( flags & 8 ) > 0 );
		return pref;
	}
}
