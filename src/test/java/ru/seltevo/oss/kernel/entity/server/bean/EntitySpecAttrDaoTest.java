/*
 * Tests attribute storage on a connection from connection(). Attributes are written through the
 * generic directory from ServerDirectoryFactory and read back or changed through
 * EntitySpecAttrDao, so both reach the same rows. The second test binds one
 * EntitySpecAttrListItemDao to each attribute id and checks that items stay with their own
 * attribute. Titles carry an EA- or EL- prefix so the contains checks are not fooled by other
 * rows.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.oss.kernel.directories.address.AddressServiceTest.titles;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrListItem;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * The attribute directory and the list items as the entities that use them (products) reach
 * them: through the server's directory factory and the DAOs on a connection. No service of the
 * build serves them yet.
 */
public class EntitySpecAttrDaoTest
{
	/**
	 * TestServer.port() runs before the JDBC connection is opened. The URL comes from the db.url
	 * system property, and the caller must close the connection.
	 */
	static Connection connection()
		throws Exception
	{
		TestServer.port();
		return DriverManager.getConnection( System.getProperty( "db.url" ), "billing", "billing" );
	}

	@Test
	public void attributes()
		throws Exception
	{
		try( Connection con = connection() )
		{
			Directory<EntitySpecAttr> directory = ServerDirectoryFactory.newDirectory( EntitySpecAttr.class, con, 0 );
			EntitySpecAttr speed = directory.updateDirectoryItem( new EntitySpecAttr().setTitle( "EA-speed" ).setType( EntitySpecAttrType.TEXT.getCode() ).setComment( "Мбит/с" ) );
			EntitySpecAttr color = directory.updateDirectoryItem( new EntitySpecAttr().setTitle( "EA-color" ).setType( EntitySpecAttrType.LIST.getCode() ) );
			EntitySpecAttr place = directory.updateDirectoryItem( new EntitySpecAttr().setTitle( "EA-place" ).setType( EntitySpecAttrType.ADDRESS.getCode() ) );

			EntitySpecAttrDao dao = new EntitySpecAttrDao( con );
			// The update asks for DATE, yet the check below expects TEXT: for an existing
			// attribute the DAO writes the new title and comment but keeps the stored type.
			dao.update( new EntitySpecAttr().setId( speed.getId() ).setTitle( "EA-rate" ).setType( EntitySpecAttrType.DATE.getCode() ).setComment( "Мбит/с" ) );
			EntitySpecAttr rate = directory.getDirectoryItem( speed.getId() );
			assertEquals( List.of( "EA-rate", "Мбит/с" ), List.of( rate.getTitle(), rate.getComment() ) );
			assertEquals( EntitySpecAttrType.TEXT.getCode(), rate.getType() );
			assertTrue( titles( dao.listByType( EntitySpecAttrType.LIST.getCode() ) ).contains( "EA-color" ) );
			assertTrue( titles( dao.map().get( EntitySpecAttrType.ADDRESS.getCode() ) ).contains( "EA-place" ) );
			// A title made only of a space is refused with BGIllegalArgumentException.
			assertThrows( BGIllegalArgumentException.class, () -> dao.update( new EntitySpecAttr().setTitle( " " ).setType( EntitySpecAttrType.TEXT.getCode() ) ) );

			EntitySpec spec = new EntitySpec().setAttributeList( List.of( place, rate, color ) );
			// Id 700 is only set on the bean; no specification row is created. listByEntitySpec
			// returns the attributes in the order given to update, not in id order, since EA-place
			// was created last.
			spec.setId( 700 );
			dao.update( spec );
			assertEquals( List.of( "EA-place", "EA-rate", "EA-color" ), titles( dao.listByEntitySpec( 700 ) ) );
			// A second update replaces the stored list instead of adding to it, which leaves only
			// EA-color.
			dao.update( spec.setAttributeList( List.of( color ) ) );
			assertEquals( List.of( "EA-color" ), titles( dao.listByEntitySpec( 700 ) ) );
		}
	}

	@Test
	public void listItems()
		throws Exception
	{
		try( Connection con = connection() )
		{
			EntitySpecAttrDao attrs = new EntitySpecAttrDao( con );
			EntitySpecAttr color = attrs.updateDirectoryItem( new EntitySpecAttr().setTitle( "EL-color" ).setType( EntitySpecAttrType.LIST.getCode() ) );
			EntitySpecAttr size = attrs.updateDirectoryItem( new EntitySpecAttr().setTitle( "EL-size" ).setType( EntitySpecAttrType.LIST.getCode() ) );
			// Each item DAO is bound to one attribute id. Items are passed with id 0 and attribute
			// id 0, and the DAO fills in its own attribute, as the check of red below shows.
			EntitySpecAttrListItemDao colors = new EntitySpecAttrListItemDao( con, color.getId() );
			EntitySpecAttrListItemDao sizes = new EntitySpecAttrListItemDao( con, size.getId() );
			EntitySpecAttrListItem red = colors.updateDirectoryItem( new EntitySpecAttrListItem( 0, 0, "EL-красный" ) );
			colors.updateDirectoryItem( new EntitySpecAttrListItem( 0, 0, "EL-синий" ) );
			sizes.updateDirectoryItem( new EntitySpecAttrListItem( 0, 0, "EL-XL" ) );
			assertEquals( List.of( "EL-красный", "EL-синий" ), titles( colors.directoryItems() ) );
			assertEquals( color.getId(), colors.getDirectoryItem( red.getId() ).getEntitySpecAttrId() );

			// an item of another attribute is not changed
			sizes.updateDirectoryItem( new EntitySpecAttrListItem( red.getId(), size.getId(), "EL-чужой" ) );
			// The rename through the owning DAO takes effect. The size list still holds only
			// EL-XL, so the foreign write neither moved the item nor added one.
			colors.updateDirectoryItem( new EntitySpecAttrListItem( red.getId(), color.getId(), "EL-алый" ) );
			assertEquals( List.of( "EL-алый", "EL-синий" ), titles( colors.directoryItems() ) );
			assertEquals( List.of( "EL-XL" ), titles( sizes.directoryItems() ) );
		}
	}
}
