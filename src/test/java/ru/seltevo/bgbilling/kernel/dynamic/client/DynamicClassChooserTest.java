package ru.seltevo.bgbilling.kernel.dynamic.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.client.TestClient.click;
import static ru.seltevo.bgbilling.client.TestClient.dialog;
import static ru.seltevo.bgbilling.client.TestClient.edt;
import static ru.seltevo.bgbilling.client.TestClient.find;
import static ru.seltevo.bgbilling.client.TestClient.findAll;
import static ru.seltevo.bgbilling.client.TestClient.later;
import static ru.seltevo.bgbilling.client.TestClient.message;
import static ru.seltevo.bgbilling.client.TestClient.waitFor;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.seltevo.bgbilling.client.TestClient;
import ru.seltevo.bgbilling.kernel.dynamic.DynamicCodeServiceTest;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.test.TestServer;

/**
 * Dynamic code in the client: the dynamic code tab opened from the menu lists through
 * DynamicClassChooser the server's classes that implement an interface, opens the picked one's
 * source, creates, compiles and lists a new class, and refuses a name that is taken.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class DynamicClassChooserTest
{
	/**
	 * Only Circle and Square below are concrete classes of this interface.
	 */
	private static final String IFACE = "dynclient.Shape";

	/** The sources of this test's classes are removed before and after, so no later compile of all sources takes them in. */
	@BeforeAll
	@AfterAll
	static void clean()
		throws Exception
	{
		DynamicCodeServiceTest.deleteSources( "dynclient" );
	}

	@AfterEach
	void close()
		throws Exception
	{
		// Closes any dialog or message left open, so it can't take the next test's clicks.
		TestClient.closeDialogs();
	}

	static void compile( DynamicCodeService service, String name, String source )
		throws Exception
	{
		service.updateSource( "dynclient." + name, "package dynclient;\n" + source );
		// Checked here so that a broken source fails the setup, not a later UI wait.
		assertEquals( List.of(), service.compile( "dynclient." + name ).getErrors() );
	}

	static List<String> items( JList<DynamicClass> list )
		throws Exception
	{
		// The list model is read on the event thread, where Swing expects it to be used.
		return edt( () -> {
			List<String> result = new ArrayList<>();
			for( int i = 0; i < list.getModel().getSize(); i++ )
			{
				result.add( list.getModel().getElementAt( i ).getClassName() );
			}
			return result;
		} );
	}

	/** Opens the new class dialog with the chooser's add button and enters name. */
	static void newClass( DynamicClassChooser chooser, String name )
		throws Exception
	{
		// The add button is found by its action command "item_add", since it has no name.
		AbstractButton add = edt( () -> findAll( chooser, AbstractButton.class, null ).stream()
			.filter( button -> "item_add".equals( button.getActionCommand() ) ).findFirst().orElseThrow() );
		// Posted with later because the dialog is modal: clicking inside edt would block until it
		// closes.
		later( add::doClick );
		JDialog dialog = dialog( "Новый класс" );
		edt( () -> {
			find( dialog, JTextField.class, null ).setText( name );
			return null;
		} );
		// Confirms the dialog, which starts creating and compiling the class.
		click( dialog, "ok" );
	}

	@Test
	public void chooseAndCreate()
		throws Exception
	{
		DynamicCodeService service = TestServer.admin( DynamicCodeService.class );
		compile( service, "Shape", "public interface Shape {}" );
		compile( service, "Circle", "public class Circle implements Shape {}" );
		compile( service, "Square", "public class Square implements Shape {}" );
		// Abstract, so it must not be listed.
		compile( service, "Base", "public abstract class Base implements Shape {}" );
		// Implements nothing, so it must not be listed.
		compile( service, "Other", "public class Other {}" );
		// A second interface, used at the end to create a class without pressing find.
		compile( service, "Round", "public interface Round {}" );

		DynamicCodeLibraryPanel panel = TestClient.open( DynamicCodeLibraryPanel.TAB_ID, DynamicCodeLibraryPanel.class );
		DynamicClassChooser chooser = find( panel, DynamicClassChooser.class, null );
		JList<DynamicClass> list = chooser.getClassNamesList();

		// the classes of the interface, abstract ones left out, after the item that creates one
		edt( () -> {
			find( panel, JTextField.class, "iface" ).setText( IFACE );
			find( panel, AbstractButton.class, "find" ).doClick();
			return null;
		} );
		// Sorted because the list order is not checked. "<<" sorts first, since '<' comes before
		// 'd'.
		assertEquals( List.of( "<< Создать новый класс >>", "dynclient.Circle", "dynclient.Square" ),
			items( list ).stream().sorted().toList() );

		// a double click on a class opens its source from the server
		Rectangle cell = edt( () -> {
			// The item is selected by an equal DynamicClass with id 0. false means the list does
			// not scroll.
			list.setSelectedValue( new DynamicClass( "dynclient.Square", 0 ), false );
			return list.getCellBounds( list.getSelectedIndex(), list.getSelectedIndex() );
		} );
		// One pixel inside the cell's corner, so the click lands on that item.
		TestClient.doubleClick( list, cell.x + 1, cell.y + 1 );
		JTextArea source = find( panel, JTextArea.class, "source" );
		// The source comes from the server after the click, so the test waits for it.
		waitFor( () -> source.getText().contains( "class Square" ) );
		assertEquals( "dynclient.Square", edt( chooser::getSelectedClass ) );

		// a new class: made from the interface, compiled on the server, listed and picked
		newClass( chooser, "dynclient.Triangle" );
		// The item appears only after the server compiles the new class.
		waitFor( () -> items( list ).contains( "dynclient.Triangle" ) );
		assertEquals( "dynclient.Triangle", edt( chooser::getSelectedClass ) );
		assertTrue( edt( source::getText ).contains( "public class Triangle implements dynclient.Shape" ) );
		assertEquals( "Скомпилировано без ошибок", edt( () -> find( panel, JTextArea.class, "messages" ).getText() ) );
		assertTrue( service.isClassExists( "dynclient.Triangle" ) );
		// The check relies on DynamicClass equality with id 0.
		assertTrue( service.getDynamicClassesByInterface( IFACE ).contains( new DynamicClass( "dynclient.Triangle", 0 ) ) );

		// a name that is taken is refused and nothing is listed twice
		newClass( chooser, "dynclient.Circle" );
		assertEquals( "Такой класс уже существует!", message() );
		// A refused name adds no second item.
		assertEquals( 1, items( list ).stream().filter( "dynclient.Circle"::equals ).count() );

		// "+" right after typing another interface, without "Найти", makes a class of the typed one
		edt( () -> {
			find( panel, JTextField.class, "iface" ).setText( "dynclient.Round" );
			return null;
		} );
		newClass( chooser, "dynclient.Ball" );
		waitFor( () -> source.getText().contains( "public class Ball implements dynclient.Round" ) );
	}
}
