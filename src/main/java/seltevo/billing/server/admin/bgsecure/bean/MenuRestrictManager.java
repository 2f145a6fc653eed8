/*
 * Reads the client's main menu bar items from a menu XML file and stores, per user or per user
 * group, which of those items are hidden. The user and group methods share three private helpers
 * that differ only in table name and id column, so both tables need the same menu_id and hidden
 * columns. All queries run on the connection given to the constructor, which is neither committed
 * nor closed here. SQL, file and parser errors are rethrown as BGException.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

/**
 * Ограничения главного меню клиента: пункты строки меню, скрытые для пользователя (таблица
 * bgs_user_menu_restriction) или для группы пользователей (bgs_group_menu_restriction). Пункты
 * строки меню - элементы "menu" файла меню клиента (data/menu.xml, настройка file.menu).
 */
public class MenuRestrictManager
{
	private static final String TABLE_USER = "bgs_user_menu_restriction";
	private static final String TABLE_GROUP = "bgs_group_menu_restriction";

	/**
	 * Owned by the caller; each method opens and closes its own statement on it.
	 */
	private final Connection con;

	public MenuRestrictManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Пункты строки меню клиента: пары { код, название }.
	 */
	public List<String[]> menuBarList()
		throws BGException
	{
		List<String[]> result = new ArrayList<>();
		// The path is relative to the working directory: data/ plus the file.menu setting, or
		// data/menu.xml when the setting is absent. The stream is closed once parsing ends.
		try( InputStream in = Files.newInputStream( Paths.get( "data", Setup.getSetup().get( "file.menu", "menu.xml" ) ) ) )
		{
			for( Element menu : XMLUtils.selectElements( XMLUtils.parseDocument( new InputSource( in ) ).getDocumentElement(), "menu" ) )
			{
				// DOM getAttribute returns an empty string for a missing attribute, so an item
				// without id or title still appears in the list.
				result.add( new String[] { menu.getAttribute( "id" ), menu.getAttribute( "title" ) } );
			}
		}
		catch( IOException | ParserConfigurationException | SAXException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/**
	 * Ограничения пользователя: код пункта - скрыт ли он.
	 */
	public Map<String, Boolean> getUserMenuRestrictions( int userId )
		throws BGException
	{
		return getRestrictions( TABLE_USER, "uid", userId );
	}

	public Map<String, Boolean> getGroupMenuRestrictions( int groupId )
		throws BGException
	{
		return getRestrictions( TABLE_GROUP, "gid", groupId );
	}

	public void addUserMenuRestriction( int userId, String menuId, boolean hidden )
		throws BGException
	{
		addRestriction( TABLE_USER, "uid", userId, menuId, hidden );
	}

	public void addGroupMenuRestriction( int groupId, String menuId, boolean hidden )
		throws BGException
	{
		addRestriction( TABLE_GROUP, "gid", groupId, menuId, hidden );
	}

	public void deleteUserMenuRestriction( int userId, String menuId )
		throws BGException
	{
		deleteRestriction( TABLE_USER, "uid", userId, menuId );
	}

	public void deleteGroupMenuRestriction( int groupId, String menuId )
		throws BGException
	{
		deleteRestriction( TABLE_GROUP, "gid", groupId, menuId );
	}

	private Map<String, Boolean> getRestrictions( String table, String column, int id )
		throws BGException
	{
		Map<String, Boolean> result = new HashMap<>();
		// Only the table and column names are concatenated, and they come from the constants and
		// literals above; the id is bound as a parameter.
		try( PreparedStatement ps = con.prepareStatement( "SELECT menu_id, hidden FROM " + table + " WHERE " + column + "=?" ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					// Keyed by menu id; if two rows share a menu_id, the row read later wins. An
					// id with no rows yields an empty map.
					result.put( rs.getString( 1 ), rs.getBoolean( 2 ) );
				}
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	private void addRestriction( String table, String column, int id, String menuId, boolean hidden )
		throws BGException
	{
		// MySQL REPLACE deletes any existing row that clashes on a primary or unique key before
		// inserting, so with such a key on the id column and menu_id a repeat call changes the
		// hidden flag instead of adding a second row.
		try( PreparedStatement ps = con.prepareStatement( "REPLACE INTO " + table + " (" + column + ", menu_id, hidden) VALUES (?, ?, ?)" ) )
		{
			ps.setInt( 1, id );
			ps.setString( 2, menuId );
			ps.setBoolean( 3, hidden );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	private void deleteRestriction( String table, String column, int id, String menuId )
		throws BGException
	{
		// Removes only this one item's row for that user or group; if no row matches, nothing
		// changes and no error is raised.
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE " + column + "=? AND menu_id=?" ) )
		{
			ps.setInt( 1, id );
			ps.setString( 2, menuId );
			ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}
}
