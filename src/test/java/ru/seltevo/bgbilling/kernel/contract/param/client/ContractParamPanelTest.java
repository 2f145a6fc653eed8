package ru.seltevo.bgbilling.kernel.contract.param.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.client.TestClient.answer;
import static ru.seltevo.bgbilling.client.TestClient.click;
import static ru.seltevo.bgbilling.client.TestClient.dialog;
import static ru.seltevo.bgbilling.client.TestClient.doubleClick;
import static ru.seltevo.bgbilling.client.TestClient.edt;
import static ru.seltevo.bgbilling.client.TestClient.find;
import static ru.seltevo.bgbilling.client.TestClient.findAll;
import static ru.seltevo.bgbilling.client.TestClient.later;
import static ru.seltevo.bgbilling.client.TestClient.message;
import static ru.seltevo.bgbilling.client.TestClient.waitFor;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractParameterServiceTest.parameter;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.create;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.seltevo.bgbilling.client.TestClient;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

import seltevo.billing.module.contract.TableContractParameters;
import seltevo.billing.server.ActionServletTest;

/**
 * The parameters of a contract in the client: the screen, opened from the menu for a contract,
 * lists the parameters of the contract's group with their values; a text is changed in its cell,
 * a flag by a double click and a date in its dialog, each saved on the server; a parameter's
 * history is shown and cleared. The filled-only and all-parameters switches, a wrong date and an
 * unknown contract.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ContractParamPanelTest
{
	@AfterEach
	void close()
		throws Exception
	{
		TestClient.closeDialogs();
	}

	/**
	 * A contract in a new group of a text "prefix-текст" valued "старое", a flag, a date and an empty
	 * text; the parameters' ids in this order, the contract's id last.
	 */
	static int[] contract( String prefix )
		throws Exception
	{
		// The parameters are made in a fixed order, and the returned array keeps it: text, flag,
		// date, empty, then the contract id.
		int text = parameter( prefix + "-текст", EntitySpecAttrType.TEXT );
		int flag = parameter( prefix + "-флаг", EntitySpecAttrType.BOOLEAN );
		int date = parameter( prefix + "-дата", EntitySpecAttrType.DATE );
		int empty = parameter( prefix + "-пусто", EntitySpecAttrType.TEXT );
		ContractParameterService parameters = TestServer.admin( ContractParameterService.class );
		int group = parameters.contractParameterGroupUpdate( new ContractParameterGroup().setTitle( prefix + "-группа" ) );
		parameters.contractParameterGroupUpdateLink( group, Set.of( text, flag, date, empty ) );
		ContractService contracts = TestServer.admin( ContractService.class );
		int contractId = create( contracts, prefix + "-договор" );
		contracts.contractParameterGroupSet( contractId, group );
		// Only the text gets a value. The other three start unset.
		contracts.contractParameterTextUpdate( contractId, new EntityAttrText( contractId, text, "старое" ) );
		return new int[] { text, flag, date, empty, contractId };
	}

	/** Opens the parameters of the contract with the panel's switches as they are at first. */
	static TableContractParameters open( String prefix, int contractId )
		throws Exception
	{
		TestClient.client();
		// The user config is reset because the panel's switches persist in it: group mode, all
		// rather than filled, and no filter.
		ClientSetup.getInstance().getUserConfig().set( "contract.parameters.mode", "group" );
		ClientSetup.getInstance().getUserConfig().set( "contract.parameters.filled", "false" );
		ClientSetup.getInstance().getUserConfig().set( "contract.parameters.filter", "" );
		ContractParamPanel panel = TestClient.openContract( "parameters", contractId, prefix + "-договор", ContractParamPanel.class );
		return find( panel, TableContractParameters.class, null );
	}

	/** The table's rows: title - value. */
	static Map<String, Object> rows( JTable table )
		throws Exception
	{
		return edt( () -> {
			Map<String, Object> result = new LinkedHashMap<>();
			for( int row = 0; row < table.getRowCount(); row++ )
			{
				// Column 0 is the title and column 1 the value. A repeated title keeps the later
				// row.
				result.put( String.valueOf( table.getValueAt( row, 0 ) ), table.getValueAt( row, 1 ) );
			}
			return result;
		} );
	}

	/** Selects the cell of the row titled title in the column, then clicks it count times. */
	static void click( JTable table, String title, int column, int count )
		throws Exception
	{
		// Selection and geometry are read on the event dispatch thread. A title not in the table
		// leaves cell null, and the click then fails.
		Rectangle cell = edt( () -> {
			for( int row = 0; row < table.getRowCount(); row++ )
			{
				if( title.equals( String.valueOf( table.getValueAt( row, 0 ) ) ) )
				{
					table.changeSelection( row, column, false, false );
					return table.getCellRect( row, column, true );
				}
			}
			return null;
		} );
		// Any count other than 2 sends a single click.
		if( count == 2 )
		{
			doubleClick( table, cell.x + 2, cell.y + 2 );
		}
		else
		{
			later( () -> table.dispatchEvent( new MouseEvent( table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 1,
				false, MouseEvent.BUTTON1 ) ) );
		}
	}

	static AbstractButton button( Container root, String text )
		throws Exception
	{
		// Only showing buttons count, since other tabs may hold buttons with the same text.
		return waitFor( () -> findAll( root, AbstractButton.class, null ).stream().filter( b -> text.equals( b.getText() ) && b.isShowing() ).findFirst()
			.orElse( null ) );
	}

	@Test
	public void parameters()
		throws Exception
	{
		int[] ids = contract( "PP" );
		int contractId = ids[4];
		ContractService contracts = TestServer.admin( ContractService.class );
		TableContractParameters table = open( "PP", contractId );
		waitFor( () -> table.getRowCount() == 4 );
		// Map equality ignores row order. Unset date and text show as "", an unset flag as false.
		assertEquals( Map.of( "PP-текст", "старое", "PP-флаг", false, "PP-дата", "", "PP-пусто", "" ), rows( table ) );

		// the group list shows the group's title
		BGUComboBox groups = find( (Container)SwingUtilities.getAncestorOfClass( ContractParamPanel.class, table ), BGUComboBox.class, null );
		// The combo box shows its item through the renderer, so the title is read from the
		// rendered label.
		assertEquals( "PP-группа", edt( () -> ((JLabel)groups.getRenderer().getListCellRendererComponent( new JList<>(), groups.getSelectedItem(), 0, false, false )).getText() ) );

		// a text changed in its cell
		later( () -> {
			for( int row = 0; row < table.getRowCount(); row++ )
			{
				if( "PP-текст".equals( String.valueOf( table.getValueAt( row, 0 ) ) ) )
				{
					table.setValueAt( "новое", row, 1 );
				}
			}
		} );
		// Editing the cell saves on the server. The test waits for the stored value rather than
		// the table.
		waitFor( () -> "новое".equals( ((EntityAttrText)contracts.contractParameterGet( contractId, ids[0] )).getValue() ) );

		// a flag set by a double click
		click( table, "PP-флаг", 1, 2 );
		// The test waits until the stored flag is present and true.
		waitFor( () -> contracts.contractParameterGet( contractId, ids[1] ) instanceof EntityAttrBoolean flag && flag.getValue() );

		// a date in its dialog
		click( table, "PP-дата", 1, 2 );
		JDialog editor = dialog( "Редактор параметра типа \"Дата\"" );
		edt( () -> {
			find( editor, JTextField.class, "value" ).setText( "05.03.2021" );
			return null;
		} );
		TestClient.click( editor, "ok" );
		waitFor( () -> "05.03.2021".equals( rows( table ).get( "PP-дата" ) ) );
		// A date parameter's toString gives dd.MM.yyyy.
		assertEquals( "05.03.2021", contracts.contractParameterGet( contractId, ids[2] ).toString() );
		assertEquals( Map.of( "PP-текст", "новое", "PP-флаг", true, "PP-дата", "05.03.2021", "PP-пусто", "" ), rows( table ) );

		// the text's history, cleared
		click( table, "PP-текст", 2, 1 );
		// Clicking the history column opens a history table. It is found as the showing table
		// other than the panel's, with two entries.
		JTable history = waitFor( () -> findAll( TestClient.client().getTabbedPane(), JTable.class, null ).stream()
			.filter( t -> t.isShowing() && t != table && t.getRowCount() == 2 ).findFirst().orElse( null ) );
		assertEquals( List.of( "старое", "новое" ), edt( () -> List.of( history.getValueAt( 0, 1 ), history.getValueAt( 1, 1 ) ) ) );
		later( button( TestClient.client().getTabbedPane(), "Очистить историю" )::doClick );
		// Clearing asks first. OK_OPTION confirms, and the question's text is returned.
		assertEquals( "Вы уверены, что хотите очистить историю данного параметра?", answer( JOptionPane.OK_OPTION ) );
		waitFor( () -> history.getRowCount() == 0 );
		assertEquals( List.of(), contracts.contractParameterHistoryList( contractId, ids[0], 1 ) );
	}

	@Test
	public void switchesAndRefusals()
		throws Exception
	{
		int[] ids = contract( "PS" );
		int contractId = ids[4];
		parameter( "PS-вне группы", EntitySpecAttrType.TEXT );
		TableContractParameters table = open( "PS", contractId );
		waitFor( () -> table.getRowCount() == 4 );

		// only the filled ones, then again all of the group
		Container tabs = TestClient.client().getTabbedPane();
		later( button( tabs, "только заполненные" )::doClick );
		// With filled-only on, only the text is left.
		waitFor( () -> table.getRowCount() == 1 );
		assertEquals( Map.of( "PS-текст", "старое" ), rows( table ) );
		later( button( tabs, "только заполненные" )::doClick );
		waitFor( () -> table.getRowCount() == 4 );

		// all the parameters, not only the group's
		later( button( tabs, "все" )::doClick );
		// "все" adds parameters outside the contract's group.
		waitFor( () -> rows( table ).containsKey( "PS-вне группы" ) );
		later( button( tabs, "из группы" )::doClick );
		waitFor( () -> table.getRowCount() == 4 );

		// a wrong date is refused and nothing is saved
		click( table, "PS-дата", 1, 2 );
		JDialog editor = dialog( "Редактор параметра типа \"Дата\"" );
		edt( () -> {
			find( editor, JTextField.class, "value" ).setText( "31.02.2021" );
			return null;
		} );
		TestClient.click( editor, "ok" );
		assertEquals( "Неверная дата \"31.02.2021\": нужна дата вида дд.мм.гггг", message() );
		// The date dialog stays open after the refusal.
		assertTrue( edt( editor::isShowing ) );
		TestClient.click( editor, "cancel" );
		waitFor( () -> !editor.isShowing() );
		// The date remains unset on the server.
		assertEquals( null, TestServer.admin( ContractService.class ).contractParameterGet( contractId, ids[2] ) instanceof EntityAttrDate date ? date.getValue() : null );

		// the groups are the patterns of a copy; an unknown contract has no parameters
		String pids = ActionServletTest.values( ActionServletTest.ok( "contract", "GetContractParameterCopyPatternList" ), "list/item[@title='PS-группа']", "pids" ).get( 0 );
		assertEquals( Set.of( ids[0], ids[1], ids[2], ids[3] ), Utils.toIntegerSet( pids ) );
		// An unknown contract is refused with its id in the message.
		assertEquals( "Договор 999999 не найден", ActionServletTest.error( "contract", "ContractParameters", "cid", "999999" ) );
	}
}
