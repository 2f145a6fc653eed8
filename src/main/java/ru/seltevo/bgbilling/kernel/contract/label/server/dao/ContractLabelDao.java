package ru.seltevo.bgbilling.kernel.contract.label.server.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractGroupDao;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;

/**
 * DAO меток договоров: справочник меток (contract_label) и привязка меток к договорам
 * (contract_label_link). Метки с кодами 2-65 - это группы договоров 0-63: код метки равен номеру
 * бита группы в contract.gr плюс 2. Привязки этих меток держатся в соответствии с битами групп
 * договора, остальные метки задаются только привязками.
 */
public class ContractLabelDao
{
	/** Код метки группы 0; метка группы n имеет код n + 2. */
	private static final int GROUP_LABEL_FIRST = 2;
	/** Число групп договоров (битов в contract.gr). */
	private static final int GROUP_COUNT = 64;

	private final Connection con;

	public ContractLabelDao( Connection con )
	{
		this.con = con;
	}

	/**
	 * Коды меток договора по возрастанию.
	 */
	public List<Integer> getContractLabelIds( int contractId )
		throws SQLException
	{
		List<Integer> result = new ArrayList<>();
		String query = "SELECT label_id FROM contract_label_link WHERE contract_id=? ORDER BY label_id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, contractId );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( rs.getInt( 1 ) );
				}
			}
		}
		return result;
	}

	/**
	 * Коды меток по возрастанию для каждого договора с метками.
	 */
	public Map<Integer, List<Integer>> getContractListWithLabels()
		throws SQLException
	{
		Map<Integer, List<Integer>> result = new HashMap<>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT contract_id, label_id FROM contract_label_link ORDER BY contract_id, label_id" );
			 ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				result.computeIfAbsent( rs.getInt( 1 ), k -> new ArrayList<>() ).add( rs.getInt( 2 ) );
			}
		}
		return result;
	}

	/**
	 * Заменяет метки договора переданными. Метки групп затем приводятся к битам групп договора
	 * ({@link #syncLabelAndGroupContract(int)}): группа, бит которой установлен, остаётся меткой
	 * договора и без упоминания в списке.
	 */
	public void setContractLabelIds( int contractId, List<Integer> labelIds )
		throws SQLException
	{
		// Every link of the contract is removed, group labels included. The sync at the end
		// restores group labels from the contract's bits.
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_label_link WHERE contract_id=?" ) )
		{
			ps.setInt( 1, contractId );
			ps.executeUpdate();
		}

		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_label_link (contract_id, label_id) VALUES (?, ?)" ) )
		{
			ps.setInt( 1, contractId );
			// LinkedHashSet drops repeated ids, keeping the first order, so no link is inserted
			// twice. Null entries are skipped.
			for( Integer labelId : new LinkedHashSet<>( labelIds ) )
			{
				if( labelId != null )
				{
					ps.setInt( 2, labelId );
					ps.executeUpdate();
				}
			}
		}

		// This runs after the inserts. Group labels passed without their bit set are removed, and
		// labels for set bits are added even if they were not passed.
		syncLabelAndGroupContract( contractId );
	}

	/**
	 * Все метки справочника списком; orderByTitle - по названию, иначе по коду.
	 */
	public List<ContractLabelItem> getContractLabelItemList( boolean orderByTitle )
		throws SQLException
	{
		List<ContractLabelItem> result = new ArrayList<>();
		// Only one of two fixed column names is appended to the query, never caller text.
		String query = "SELECT id, title FROM contract_label ORDER BY " + (orderByTitle ? "title" : "id");
		try( PreparedStatement ps = con.prepareStatement( query );
			 ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				result.add( new ContractLabelItem()
					.setId( rs.getInt( "id" ) )
					.setTitle( rs.getString( "title" ) ) );
			}
		}
		return result;
	}

	/**
	 * Приводит метки групп к справочнику групп договоров (contract_group): у каждой группы есть
	 * метка с её названием, метки групп, которых нет, удаляются из справочника меток.
	 */
	public void syncLabelAndGroupDirectory()
		throws SQLException
	{
		Set<Integer> groupLabelIds = new LinkedHashSet<>();
		String insert = "INSERT INTO contract_label (id, title) VALUES (?, ?) ON DUPLICATE KEY UPDATE title=VALUES(title)";
		try( ContractGroupDao groupDao = new ContractGroupDao( con );
			 PreparedStatement ps = con.prepareStatement( insert ) )
		{
			for( ContractGroup group : groupDao.list( true, "id" ) )
			{
				// Groups outside 0-63 have no bit in contract.gr, so they get no label.
				if( group.getId() < 0 || group.getId() >= GROUP_COUNT )
				{
					continue;
				}
				// For example, group 5 gets label 7.
				int labelId = group.getId() + GROUP_LABEL_FIRST;
				groupLabelIds.add( labelId );
				ps.setInt( 1, labelId );
				ps.setString( 2, group.getTitle() );
				ps.executeUpdate();
			}
		}

		// Labels in 2-65, that is GROUP_LABEL_FIRST to GROUP_LABEL_FIRST + 63, whose group no
		// longer exists are deleted from the directory. Their rows in contract_label_link are not
		// touched here.
		List<Integer> staleIds = new ArrayList<>();
		String select = "SELECT id FROM contract_label WHERE id BETWEEN ? AND ?";
		try( PreparedStatement ps = con.prepareStatement( select ) )
		{
			ps.setInt( 1, GROUP_LABEL_FIRST );
			ps.setInt( 2, GROUP_LABEL_FIRST + GROUP_COUNT - 1 );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					if( !groupLabelIds.contains( rs.getInt( 1 ) ) )
					{
						staleIds.add( rs.getInt( 1 ) );
					}
				}
			}
		}
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_label WHERE id=?" ) )
		{
			for( int id : staleIds )
			{
				ps.setInt( 1, id );
				ps.executeUpdate();
			}
		}
	}

	/**
	 * Приводит привязки меток групп к битам групп (contract.gr) договора contractId, при
	 * contractId = 0 - всех договоров: метка группы привязана к договору тогда и только тогда, когда
	 * бит группы установлен. Привязки прочих меток не меняются.
	 */
	public void syncLabelAndGroupContract( int contractId )
		throws SQLException
	{
		Map<Integer, Long> groupsMap = new HashMap<>();
		// With contractId 0 or below, every contract is read.
		String query = "SELECT id, gr FROM contract" + (contractId > 0 ? " WHERE id=?" : "");
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			if( contractId > 0 )
			{
				ps.setInt( 1, contractId );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					// gr is read as a long because it holds 64 group bits. With bit 63 set the
					// value is negative, and the bit test below still works.
					groupsMap.put( rs.getInt( 1 ), rs.getLong( 2 ) );
				}
			}
		}

		Map<Integer, Set<Integer>> linkedMap = new HashMap<>();
		query = "SELECT contract_id, label_id FROM contract_label_link WHERE label_id BETWEEN ? AND ?"
				+ (contractId > 0 ? " AND contract_id=?" : "");
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, GROUP_LABEL_FIRST );
			ps.setInt( 2, GROUP_LABEL_FIRST + GROUP_COUNT - 1 );
			if( contractId > 0 )
			{
				ps.setInt( 3, contractId );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					// Only links to group labels are loaded, so links to other labels are never
					// compared or changed.
					linkedMap.computeIfAbsent( rs.getInt( 1 ), k -> new LinkedHashSet<>() ).add( rs.getInt( 2 ) );
				}
			}
		}

		try( PreparedStatement psInsert = con.prepareStatement( "INSERT INTO contract_label_link (contract_id, label_id) VALUES (?, ?)" );
			 PreparedStatement psDelete = con.prepareStatement( "DELETE FROM contract_label_link WHERE contract_id=? AND label_id=?" ) )
		{
			// Only contracts present in contract are synced. Links of contract ids absent from
			// that table stay as they are.
			for( Map.Entry<Integer, Long> entry : groupsMap.entrySet() )
			{
				int id = entry.getKey();
				long groups = entry.getValue();
				// A contract with no group links gets an empty set, so a link is inserted for
				// every set bit.
				Set<Integer> linked = linkedMap.getOrDefault( id, Set.of() );
				for( int bit = 0; bit < GROUP_COUNT; bit++ )
				{
					int labelId = bit + GROUP_LABEL_FIRST;
					// 1L keeps the shift 64-bit. With an int 1 the shift wraps at 32, so bit 32
					// would test bit 0. For example, gr = 5 sets bits 0 and 2, which means labels
					// 2 and 4.
					boolean inGroup = (groups & (1L << bit)) != 0;
					if( inGroup && !linked.contains( labelId ) )
					{
						psInsert.setInt( 1, id );
						psInsert.setInt( 2, labelId );
						psInsert.executeUpdate();
					}
					else if( !inGroup && linked.contains( labelId ) )
					{
						psDelete.setInt( 1, id );
						psDelete.setInt( 2, labelId );
						psDelete.executeUpdate();
					}
				}
			}
		}
	}
}
