/*
 * Drives the Swing client against the test server. Test data is set up through the admin services,
 * the editor is opened through the menu, fields are filled and buttons pressed, and results are
 * read back from the editor's components and from the server. Component work runs through edt.
 * Actions that open a modal dialog run through later, so the test thread is free to answer or read
 * that dialog. waitFor polls until a condition holds, because the editor fills its tables and
 * titles after it opens.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.client.TestClient.click;
import static ru.seltevo.bgbilling.client.TestClient.dialog;
import static ru.seltevo.bgbilling.client.TestClient.edt;
import static ru.seltevo.bgbilling.client.TestClient.find;
import static ru.seltevo.bgbilling.client.TestClient.later;
import static ru.seltevo.bgbilling.client.TestClient.message;
import static ru.seltevo.bgbilling.client.TestClient.rows;
import static ru.seltevo.bgbilling.client.TestClient.waitFor;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.TestClient;
import ru.seltevo.bgbilling.client.common.BGTreeTable;
import ru.seltevo.bgbilling.kernel.contract.api.ContractParameterServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractGroupService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

/**
 * The contract editor in the client: opened from the menu by the contract's id, its parameters tab
 * shows the tree of the contract's data and saves its parameters, title and comment, start date and
 * groups; the report and cards tabs open. Refusals show the server's message.
 */
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ContractEditorTest
{
	@AfterEach
	public void close()
		throws Exception
	{
		// Runs after every test, including a failed one, so a dialog it left open does not block
		// the next test's clicks.
		TestClient.closeDialogs();
	}

	/**
	 * Opens the editor of the contract through the menu, answering the id question with id.
	 */
	static ContractEditor open( int contractId )
		throws Exception
	{
		BGClient client = TestClient.client();
		// The click goes through later because it opens a modal question, which answerInput then
		// finds and answers.
		later( () -> find( client.getJMenuBar(), JMenuItem.class, "contract_open" ).doClick() );
		answerInput( String.valueOf( contractId ) );
		// The editor counts as open only once it is the selected tab and its name is contract_
		// plus the id, which tells it apart from an editor of another contract.
		return waitFor( () -> client.getTabbedPane().getSelectedComponent() instanceof ContractEditor editor
			&& ("contract_" + contractId).equals( editor.getName() ) ? editor : null );
	}

	private static void answerInput( String value )
		throws Exception
	{
		JDialog question = dialog( "Открыть договор" );
		edt( () -> {
			JOptionPane pane = find( question, JOptionPane.class, null );
			// Setting the input and then the value to OK does what a press of OK does: the option
			// pane's dialog closes and hands that input to the code that opened it.
			pane.setInputValue( value );
			pane.setValue( JOptionPane.OK_OPTION );
			return null;
		} );
	}

	@Test
	public void editContract()
		throws Exception
	{
		ContractService service = TestServer.admin( ContractService.class );
		int contractId = ContractServiceTest.create( service, "CE-edit" );
		// A text parameter in a parameter group set on the contract gives the parameters table
		// exactly one row. Contract group 7 is created so that the groups panel shows a group_7
		// box.
		int text = ContractParameterServiceTest.parameter( "CE-text", EntitySpecAttrType.TEXT );
		ContractParameterService parameters = TestServer.admin( ContractParameterService.class );
		int group = parameters.contractParameterGroupUpdate( new ContractParameterGroup().setTitle( "CE-group" ) );
		parameters.contractParameterGroupUpdateLink( group, Set.of( text ) );
		service.contractParameterGroupSet( contractId, group );
		ContractGroupService groups = TestServer.admin( ContractGroupService.class );
		groups.contractGroupUpdate( new ContractGroup().setId( 7 ).setTitle( "CE-contract-group" ).setEnabled( true ) );

		ContractEditor editor = open( contractId );
		BGClient client = TestClient.client();
		assertEquals( "CE-edit", waitFor( () -> {
			int index = client.getTabbedPane().indexOfComponent( editor );
			return "CE-edit".equals( client.getTabbedPane().getTitleAt( index ) ) ? client.getTabbedPane().getTitleAt( index ) : null;
		} ) );

		// parameters: the first node's panel, a value saved
		JTable table = waitFor( () -> find( editor, JTable.class, "parameters" ) );
		// Waiting for the row keeps the selection and edit from running before the table is
		// filled.
		waitFor( () -> table.getRowCount() == 1 );
		edt( () -> {
			table.setRowSelectionInterval( 0, 0 );
			find( editor, JTextField.class, "parameterValue" ).setText( "CE-value" );
			return null;
		} );
		click( editor, "saveParameter" );
		// Column 1 holds the value and changes only once the save has gone through.
		waitFor( () -> "CE-value".equals( table.getValueAt( 0, 1 ) ) );
		assertEquals( List.of( List.of( "CE-text", "CE-value" ) ), rows( table, 0 ) );

		// title and comment through their dialog
		click( editor, "titleChange" );
		JDialog titleDialog = dialog( "Номер и комментарий договора" );
		edt( () -> {
			find( titleDialog, JTextField.class, "title" ).setText( "CE-renamed" );
			find( titleDialog, JTextField.class, "comment" ).setText( "CE-comment" );
			return null;
		} );
		click( titleDialog, "ok" );
		// The button shows the title followed by the comment in brackets, so a change in its text
		// is the sign that the dialog's save went through.
		waitFor( () -> "CE-renamed [ CE-comment ]".equals( find( editor, javax.swing.AbstractButton.class, "titleChange" ).getText() ) );
		assertEquals( "CE-comment", service.contractGet( contractId ).getComment() );
		assertEquals( "CE-renamed", client.getTabbedPane().getTitleAt( client.getTabbedPane().indexOfComponent( editor ) ) );

		// the start date
		edt( () -> {
			JTextField dateFrom = find( editor, JTextField.class, "dateFrom" );
			dateFrom.setText( "01.02.2020" );
			// postActionEvent fires the field's action listeners as Enter would, and the start
			// date is then read back from the server.
			dateFrom.postActionEvent();
			return null;
		} );
		assertEquals( "01.02.2020", TimeUtils.formatDate( service.contractGet( contractId ).getDateFrom() ) );

		// groups: the node chosen in the tree, a group ticked and saved
		BGTreeTable tree = find( editor, BGTreeTable.class, null );
		edt( () -> {
			// Selects the groups node by the text in column 0, which brings up its panel with the
			// groups' check boxes. There is no break, so if several rows match, the last one stays
			// selected.
			for( int row = 0; row < tree.getRowCount(); row++ )
			{
				if( "Группы и метки договора".equals( String.valueOf( tree.getValueAt( row, 0 ) ) ) )
				{
					tree.setRowSelectionInterval( row, row );
				}
			}
			return null;
		} );
		JCheckBox box = waitFor( () -> find( editor, JCheckBox.class, "group_7" ) );
		edt( () -> {
			box.setSelected( true );
			return null;
		} );
		click( editor, "saveGroups" );
		// Each group id maps to a bit of the contract's groups mask, so group 7 is 1 << 7 = 128,
		// and the server is polled until the save sets that bit.
		waitFor( () -> (TestServer.admin( ContractService.class ).contractGet( contractId ).getGroups() & (1L << 7)) != 0 );

		// the other tabs
		JTabbedPane tabs = find( editor, JTabbedPane.class, null );
		edt( () -> {
			// Tab 1 holds the report, whose first row must show the new title in column 1, and tab
			// 2 holds the cards list. Each is waited for because it fills after it is selected.
			tabs.setSelectedIndex( 1 );
			return null;
		} );
		JTable report = waitFor( () -> find( editor, JTable.class, "report" ) );
		waitFor( () -> report.getRowCount() > 0 && "CE-renamed".equals( report.getValueAt( 0, 1 ) ) );
		edt( () -> {
			tabs.setSelectedIndex( 2 );
			return null;
		} );
		waitFor( () -> find( editor, javax.swing.JList.class, "cards" ) );
	}

	@Test
	public void refusals()
		throws Exception
	{
		ContractService service = TestServer.admin( ContractService.class );
		// CE-taken exists only so that a rename to its title clashes. The end date 31.12.2030
		// makes a start date of 01.01.2031 fall after it.
		ContractServiceTest.create( service, "CE-taken" );
		int contractId = ContractServiceTest.create( service, "CE-refused" );
		service.contractDateToUpdate( contractId, TimeUtils.parseDate( "31.12.2030", "dd.MM.yyyy" ) );

		// an unknown id
		BGClient client = TestClient.client();
		later( () -> find( client.getJMenuBar(), JMenuItem.class, "contract_open" ).doClick() );
		// The test expects no contract with this id, so the not-found message appears instead of
		// an editor.
		answerInput( "999999" );
		assertEquals( "Договор с кодом \"999999\" не найден", message() );

		ContractEditor editor = open( contractId );

		// a title that another contract has: the server's message, the dialog stays open
		click( editor, "titleChange" );
		JDialog titleDialog = dialog( "Номер и комментарий договора" );
		edt( () -> {
			find( titleDialog, JTextField.class, "title" ).setText( "CE-taken" );
			return null;
		} );
		click( titleDialog, "ok" );
		// After the server refuses, the dialog must stay open and the stored title unchanged;
		// cancel then closes the dialog before the next step.
		assertEquals( "Договор уже существует!", message() );
		assertTrue( edt( titleDialog::isShowing ) );
		assertEquals( "CE-refused", service.contractGet( contractId ).getTitle() );
		click( titleDialog, "cancel" );

		// a start date after the end date
		JTextField dateFrom = waitFor( () -> find( editor, JTextField.class, "dateFrom" ) );
		// Unlike in editContract, the date goes through later here, because the refusal opens a
		// message dialog that message then reads.
		later( () -> {
			dateFrom.setText( "01.01.2031" );
			dateFrom.postActionEvent();
		} );
		assertEquals( "Дата начала договора позже даты его окончания", message() );
		Date dateFromSaved = service.contractGet( contractId ).getDateFrom();
		// The refused date must not be stored, so the start stays unset or earlier than the
		// rejected date.
		assertTrue( dateFromSaved == null || dateFromSaved.before( TimeUtils.parseDate( "01.01.2031", "dd.MM.yyyy" ) ) );
	}
}
