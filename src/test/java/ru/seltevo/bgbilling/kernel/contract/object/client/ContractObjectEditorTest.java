/*
 * Drives the client's contract objects screen and checks each result both in its table and on the
 * server through ContractObjectService. Each test first creates an object type, a contract and one
 * object on the server, opens the screen for that contract from the menu, and waits until the
 * table shows the row. Actions are then clicked, dialogs answered and table rows compared with the
 * server's list of titles. Swing state is read and set through edt; closeDialogs after each test
 * shuts dialogs a failed test left open.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.seltevo.bgbilling.client.TestClient.answer;
import static ru.seltevo.bgbilling.client.TestClient.click;
import static ru.seltevo.bgbilling.client.TestClient.dialog;
import static ru.seltevo.bgbilling.client.TestClient.edt;
import static ru.seltevo.bgbilling.client.TestClient.find;
import static ru.seltevo.bgbilling.client.TestClient.later;
import static ru.seltevo.bgbilling.client.TestClient.message;
import static ru.seltevo.bgbilling.client.TestClient.rows;
import static ru.seltevo.bgbilling.client.TestClient.select;
import static ru.seltevo.bgbilling.client.TestClient.waitFor;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.create;
import static ru.seltevo.bgbilling.kernel.contract.object.ContractObjectServiceTest.date;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.TestClient;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.object.ContractObjectServiceTest;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.test.TestServer;

/**
 * The objects of a contract in the client: the screen, opened from the menu for a contract chosen
 * in the contract dialog, lists the contract's objects with their period, type and status; a new
 * object of the type chosen in the type dialog is edited and saved, an object is deleted after the
 * question and one is moved to another contract. A new object needs a type, a period needs dates, a deletion a selected object.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ContractObjectEditorTest
{
	@AfterEach
	void close()
		throws Exception
	{
		TestClient.closeDialogs();
	}

	/**
	 * The contract's object titles as the server lists them, in the contract's object order.
	 */
	static List<String> titles( int contractId )
		throws Exception
	{
		return TestServer.admin( ContractObjectService.class ).contractObjectList( contractId ).stream().map( ContractObject::getTitle ).toList();
	}

	/**
	 * Sets the field's text on the event dispatch thread; edt expects a result, so null is
	 * returned.
	 */
	static void text( JTextField field, String text )
		throws Exception
	{
		edt( () -> {
			field.setText( text );
			return null;
		} );
	}

	@Test
	public void objects()
		throws Exception
	{
		ContractObjectService service = TestServer.admin( ContractObjectService.class );
		int router = ContractObjectServiceTest.type( service, "OE-router", null );
		int contractId = create( TestServer.admin( ContractService.class ), "OE-объекты" );
		service.contractObjectUpdate( contractId, new ContractObject().setTypeId( router ).setTitle( "OE-first" ).setDateFrom( date( "01.02.2024" ) ) );

		BGClient client = TestClient.client();
		ContractObjectEditor editor = TestClient.openContract( "objects", contractId, "OE-объекты", ContractObjectEditor.class );
		JTable table = find( editor, JTable.class, null );
		// The table fills after the screen opens, so the test waits for the one object before
		// reading rows.
		waitFor( () -> table.getRowCount() == 1 );
		// Columns 1 to 4: the period as from - to with "..." for an open end, the type title, the
		// status and the object title.
		assertEquals( List.of( List.of( "01.02.2024 - ...", "OE-router", "Активен", "OE-first" ) ), rows( table, 1 ) );

		// a new router: its type is chosen, then its title and period are saved
		click( client.getContentPane(), "tab.new" );
		// tab.new first asks for the new object's type in this dialog.
		JDialog types = dialog( "Выбор типа нового объекта" );
		select( find( types, JList.class, null ), "OE-router" );
		click( types, "ok" );
		// Waits until the edit form's title field is showing, then returns it.
		JTextField title = waitFor( () -> find( editor, JTextField.class, "title" ).isShowing() ? find( editor, JTextField.class, "title" ) : null );
		text( title, "OE-second" );
		text( find( editor, JTextField.class, "dateFrom" ), "01.03.2024" );
		text( find( editor, JTextField.class, "dateTo" ), "31.03.2024" );
		click( editor, "save" );
		// Saving returns to the table; the wait ends once the table shows again with OE-second in
		// the title column (4) of a second row.
		waitFor( () -> table.isShowing() && "OE-second".equals( table.getRowCount() == 2 ? table.getValueAt( 1, 4 ) : null ) );
		assertEquals( List.of( List.of( "01.02.2024 - ...", "OE-router", "Активен", "OE-first" ),
							   List.of( "01.03.2024 - 31.03.2024", "OE-router", "Активен", "OE-second" ) ), rows( table, 1 ) );
		assertEquals( List.of( "OE-first", "OE-second" ), titles( contractId ) );

		// the first is deleted after the question
		select( table, 4, "OE-first" );
		click( editor, "deleteItem" );
		// answer presses Yes on the question and returns its text.
		assertEquals( "Удалить объект?", answer( JOptionPane.YES_OPTION ) );
		waitFor( () -> table.getRowCount() == 1 );
		assertEquals( List.of( "OE-second" ), titles( contractId ) );

		// the second moves to another contract from the table's menu
		int otherId = create( TestServer.admin( ContractService.class ), "OE-другой" );
		select( table, 4, "OE-second" );
		// The cell rectangle gives a point inside the selected row's title cell for the right
		// click.
		Rectangle cell = edt( () -> table.getCellRect( 0, 4, true ) );
		edt( () -> {
			// A right click (BUTTON3, popup trigger set) on the title cell opens the table's menu.
			table.dispatchEvent( new MouseEvent( table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 1, true,
				MouseEvent.BUTTON3 ) );
			return null;
		} );
		// The first menu item moves the object; it is clicked through later so chooseContract can
		// pick the target in the contract dialog it opens.
		later( ((JMenuItem)editor.popupMenu.getComponent( 0 ))::doClick );
		TestClient.chooseContract( "OE-другой" );
		// The object leaves this contract's table and list and shows up on the other contract.
		waitFor( () -> table.getRowCount() == 0 );
		assertEquals( List.of(), titles( contractId ) );
		assertEquals( List.of( "OE-second" ), titles( otherId ) );
	}

	@Test
	public void refusals()
		throws Exception
	{
		ContractObjectService service = TestServer.admin( ContractObjectService.class );
		int router = ContractObjectServiceTest.type( service, "OR-router", null );
		int contractId = create( TestServer.admin( ContractService.class ), "OR-объекты" );
		service.contractObjectUpdate( contractId, new ContractObject().setTypeId( router ).setTitle( "OR-first" ) );

		BGClient client = TestClient.client();
		ContractObjectEditor editor = TestClient.openContract( "objects", contractId, "OR-объекты", ContractObjectEditor.class );
		JTable table = find( editor, JTable.class, null );
		waitFor( () -> table.getRowCount() == 1 );

		// nothing to delete without a selected object
		edt( () -> {
			// With no row selected, deleteItem answers with a message instead of the question.
			table.clearSelection();
			return null;
		} );
		click( editor, "deleteItem" );
		assertEquals( "Выберите объект!", message() );

		// a new object needs its type
		click( client.getContentPane(), "tab.new" );
		JDialog types = dialog( "Выбор типа нового объекта" );
		// OK without a chosen type shows a message and leaves the dialog open.
		click( types, "ok" );
		assertEquals( "Выберите тип!", message() );
		assertEquals( true, edt( types::isShowing ) );
		click( types, "cancel" );
		waitFor( () -> !types.isShowing() );

		// a period's date is a date
		select( table, 4, "OR-first" );
		click( client.getContentPane(), "tab.edit" );
		JTextField from = waitFor( () -> find( editor, JTextField.class, "dateFrom" ).isShowing() ? find( editor, JTextField.class, "dateFrom" ) : null );
		text( find( editor, JTextField.class, "title" ), "OR-changed" );
		// 31.02.2024 is no real date, so the save is refused with a message and the changed title
		// is not stored either.
		text( from, "31.02.2024" );
		click( editor, "save" );
		assertEquals( "Неверная дата \"31.02.2024\": нужна дата вида дд.мм.гггг", message() );
		assertEquals( List.of( "OR-first" ), titles( contractId ) );
	}
}
