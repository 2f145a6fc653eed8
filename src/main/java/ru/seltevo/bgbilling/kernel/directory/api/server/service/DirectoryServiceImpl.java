/*
 * Exposes directory operations as a web service. These cover directory versions and item lists,
 * deletion of address entries and other directory rows selected by a mode code, tariff option
 * groups, contract groups rendered as JSON, and contract comment patterns. Each operation runs
 * inside tryCall or tryReturn from AbstractService. Lambdas that call methods throwing checked
 * exceptions rethrow them unchanged through sneakyThrow. The delete operations for address houses,
 * address directory rows and comment patterns first check usage, and refuse with a
 * BGMessageException while other rows still refer to the item.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server.service;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractGroupDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.ContractCommentPattern;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.TariffOptionGroup;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.kernel.directory.api.server.dao.ContractCommentPatternDao;
import ru.seltevo.bgbilling.kernel.directory.api.server.dao.TariffOptionGroupDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService" )
public class DirectoryServiceImpl
	extends AbstractService
	implements DirectoryService
{
	@Override
	public long getVersion( Class<? extends Id> directoryItemClass, int moduleId )
		throws BGException
	{
		return ServerDirectoryFactory.getVersion( directoryItemClass, moduleId );
	}

	@Override
	public List<IdTitle> directoryItemList( Class<? extends IdTitle> directoryItemClass, int moduleId )
		throws BGException
	{
		// Each directory item is reduced to a plain IdTitle through IdTitle::toIdTitle.
		return tryReturn( () -> context.getDirectory( directoryItemClass, moduleId ).directoryItems().stream().map( IdTitle::toIdTitle ).toList() );
	}

	@Override
	public void addressHouseDelete( final int id )
		throws BGException
	{
		tryCall( () -> {
			// A negative id does nothing and raises no error.
			if( id >= 0 )
			{
				Connection con = getConnection();
				// Any address parameter row whose hid points to this house aborts the call before
				// the delete runs.
				String query = "SELECT count(*) FROM " + ContractParameterPrefType.TYPE_ADDRESS.getTableName() + " WHERE hid=?";
				try (PreparedStatement ps = con.prepareStatement( query ))
				{
					ps.setInt( 1, id );
					try (ResultSet rs = ps.executeQuery())
					{
						if( rs.next() && rs.getInt( 1 ) > 0 )
						{
							throw new BGMessageException( "Удаление невозможно, такой адрес используется" );
						}
					}
				}

				query = "DELETE FROM address_house WHERE id=?";
				try (PreparedStatement ps = con.prepareStatement( query ))
				{
					ps.setInt( 1, id );
					ps.executeUpdate();
				}
			}
		} );
	}

	@Override
	public void addressDirectoryDelete( final int id, final int mode, final String flag )
		throws BGException
	{
		tryCall( () -> {
			// A mode with no table returns quietly without deleting anything.
			String table = getTable( mode );
			if( table == null )
			{
				return;
			}

			// For any mode that matches none of the area, quarter, street or city codes, fl stays
			// false, so the call ends in the message exception without deleting.
			boolean fl = false;
			Connection con = getConnection();
			StringBuilder query = new StringBuilder();
			if( mode == AddressEntityType.AREA.getCode() || mode == AddressEntityType.QUARTER.getCode() || mode == AddressEntityType.STREET.getCode() )
			{
				query.append( "SELECT count(*) FROM address_house WHERE " );
				if( mode == AddressEntityType.AREA.getCode() )
				{
					query.append( "areaid" );
				}
				else if( mode == AddressEntityType.QUARTER.getCode() )
				{
					query.append( "quarterid" );
				}
				else if( mode == AddressEntityType.STREET.getCode() )
				{
					query.append( "street_id" );
				}

				// The id is an int, so only digits are appended to the SQL text.
				query.append( "=" ).append( id );
				fl = check( con, query.toString() );
			}
			else if( mode == AddressEntityType.CITY.getCode() )
			{
				// Each check returns true when no houses refer to the city through that table.
				fl = cityCheck( con, id, "area", "areaid" ) && cityCheck( con, id, "quarter", "quarterid" ) && cityCheck( con, id, "street", "street_id" );
			}
			if( fl )
			{
				// Address parameters are removed first, and only when flag is exactly "new"; a
				// null flag skips this step.
				if( flag != null && flag.equals( "new" ) )
				{
					new ParameterDao( con ).deleteAddressParams( table, id );
				}

				query = new StringBuilder().append( "DELETE FROM " ).append( table ).append( " WHERE id=?" );

				delete( con, query.toString(), id );

				// Deleting a city also deletes its areas, streets and quarters, after the city row
				// itself.
				if( mode == AddressEntityType.CITY.getCode() )
				{
					delete( con, "DELETE FROM address_area WHERE cityid=?", id );
					delete( con, "DELETE FROM address_street WHERE cityid=?", id );
					delete( con, "DELETE FROM address_quarter WHERE cityid=?", id );
				}
			}
			else
			{
				throw new BGMessageException( "Удаление не возможно, есть дома использующие этот параметр. Удалите сначала их." );
			}
		} );
	}

	private boolean cityCheck( Connection con, int id, String name, String column )
		throws SQLException
	{
		// The LEFT JOIN with the WHERE on c.cityid counts only houses whose area, quarter or
		// street (the house's column) belongs to this city.
		StringBuilder query = new StringBuilder().append( "SELECT count(*) FROM address_house AS h LEFT JOIN address_" ).append( name ).append( " AS c ON c.id=h." ).append( column ).append( " WHERE c.cityid=" ).append( id );
		// This returns true only when the count is zero; for example, one house on a street of
		// city 7 gives a count of 1, so deleting city 7 is refused.
		return check( con, query.toString() );
	}

	private boolean check( Connection con, String query )
		throws SQLException
	{
		// This stays false if the query returns no row. With count(*) there is one row, and the
		// last row read decides the result.
		boolean fl = false;
		try (Statement st = con.createStatement();
			 ResultSet rs = st.executeQuery( query ))
		{
			while( rs.next() )
			{
				fl = rs.getInt( 1 ) == 0;
			}
		}
		return fl;
	}

	private void delete( Connection con, String query, int id )
		throws SQLException
	{
		// The query must have exactly one parameter, which receives id.
		try (PreparedStatement ps = con.prepareStatement( query ))
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
	}

	/**
	 * Maps a mode code to the table deleted from; codes 1 and 9 share contract_payment_types.
	 * Other codes are looked up among AddressEntityType codes, and an unmatched code gives null.
	 * For example, getTable(9) returns "contract_payment_types" and getTable(15) returns "script".
	 */
	public static String getTable( int mode )
	{
		String table = null;
		switch( mode )
		{
			case 0:
			{
				table = "contract_charge_types";
				break;
			}
			case 1:
			case 9:
			{
				table = "contract_payment_types";
				break;
			}
			case 11:
			{
				table = "contract_parameter_type_4_directory";
				break;
			}
			case 15:
			{
				table = "script";
				break;
			}
			default:
			{
				table = AddressEntityType.getAddressEntityTypeByCode( mode )
						.map( AddressEntityType::getTableName )
						.orElse( null );
			}
		}
		return table;
	}

	@Override
	public List<TariffOptionGroup> tariffOptionGroupList()
		throws BGException
	{
		return tryReturn( () -> {
			try
			{
				// Whatever list throws, checked or not, is rethrown as is through sneakyThrow so
				// that the lambda compiles.
				return new TariffOptionGroupDao( getConnection() ).list();
			}
			catch( Throwable e )
			{
				throw sneakyThrow( e );
			}
		} );
	}

	@Override
	public TariffOptionGroup tariffOptionGroupGet( String id )
		throws BGException
	{
		return tryReturn( () -> {
			try
			{
				return new TariffOptionGroupDao( getConnection() ).get( id );
			}
			catch( Throwable e )
			{
				throw sneakyThrow( e );
			}
		} );
	}

	@Override
	public void tariffOptionGroupUpdate( TariffOptionGroup tariffOptionGroup )
		throws BGException
	{
		tryCall( () -> new TariffOptionGroupDao( getConnection() ).update( tariffOptionGroup ) );
	}

	@Override
	public void tariffOptionGroupDelete( String id )
		throws BGException
	{
		tryCall( () -> new TariffOptionGroupDao( getConnection() ).delete( id ) );
	}

	@Override
	public String contractGroupTable( boolean calcContracts )
		throws BGException
	{
		return tryReturn( () -> {
			try
			{
				try (ContractGroupDao contractGroupDao = new ContractGroupDao( getConnection() ))
				{
					// With calcContracts false the map is empty, so every group reports 0
					// contracts.
					Map<Integer, Integer> contractsMap = calcContracts ? contractGroupDao.getStatMap() : new HashMap<>();
					JSONArray array = new JSONArray();
					for( ContractGroup contractGroup : contractGroupDao.getGroupList() )
					{
						JSONObject data = new JSONObject();
						data.put( "id", contractGroup.getId() );
						data.put( "isEnabled", contractGroup.isEnabled() );
						data.put( "title", contractGroup.getTitle() );
						data.put( "isEditable", contractGroup.isEditable() );
						data.put( "comment", contractGroup.getComment() );
						// A group missing from the statistics map reports 0 instead of null.
						data.put( "contracts", contractsMap.containsKey( contractGroup.getId() ) ? contractsMap.get( contractGroup.getId() ) : 0 );
						array.put( data );
					}
					return array.toString();
				}
			}
			catch( Throwable e )
			{
				throw sneakyThrow( e );
			}
		} );
	}

	@Override
	public List<ContractCommentPattern> contractCommentPatternList()
		throws BGException
	{
		return tryReturn( () -> {
			try
			{
				return new ContractCommentPatternDao( getConnection() ).list();
			}
			catch( Throwable e )
			{
				throw sneakyThrow( e );
			}
		} );
	}

	@Override
	public void contractCommentPatternUpdate( ContractCommentPattern contractCommentPattern )
		throws BGException
	{
		tryCall( () -> new ContractCommentPatternDao( getConnection() ).update( contractCommentPattern ) );
	}

	@Override
	public void contractCommentPatternDelete( int contractCommentPatternId )
		throws BGException
	{
		tryCall( () -> {
			try( ContractDao contractDao = new ContractDao( getConnection(), 0 ) )
			{
				// If any contract still uses the pattern, the call is refused and nothing is
				// deleted.
				if( !Utils.isEmptyCollection( contractDao.getContractIdsByPatternId( contractCommentPatternId ) ) )
				{
					throw new BGMessageException( "Удаление отменено, шаблон используется в договорах" );
				}

				// The pattern DAO gets its own getConnection call while the ContractDao is still
				// open inside the try.
				new ContractCommentPatternDao( getConnection() ).delete( contractCommentPatternId );
			}
		} );
	}

	/**
	 * Пробрасывает исключение, не объявляя его как проверяемое.
	 */
	@SuppressWarnings( "unchecked" )
	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown )
		throws T
	{
		// The cast to T is unchecked and erased at runtime, so the original throwable leaves
		// unchanged. The RuntimeException return type is never produced; it only lets callers
		// write throw sneakyThrow(e).
		throw (T)thrown;
	}
}
