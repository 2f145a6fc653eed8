/*
 * Drives the script library tab of the Swing client against a test server. Rows are seeded with
 * SQL, the tab is opened and steered by clicks on named buttons, and each result is checked both
 * in the widgets and on the server. The single test walks one library through the list, editor,
 * backup history and backup view forms in that order, because each form is reached from the one
 * before. The shared BGEditor's current form is checked by name before each step.
 */
package ru.seltevo.bgbilling.kernel.script.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static ru.seltevo.bgbilling.client.TestClient.answer;
import static ru.seltevo.bgbilling.client.TestClient.click;
import static ru.seltevo.bgbilling.client.TestClient.edt;
import static ru.seltevo.bgbilling.client.TestClient.find;
import static ru.seltevo.bgbilling.client.TestClient.message;
import static ru.seltevo.bgbilling.client.TestClient.rows;
import static ru.seltevo.bgbilling.client.TestClient.select;
import static ru.seltevo.bgbilling.client.TestClient.waitFor;

import java.awt.Container;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.TestClient;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.kernel.script.common.enums.ScriptType;
import ru.seltevo.bgbilling.kernel.script.common.service.ScriptService;
import ru.seltevo.bgbilling.test.TestServer;

/**
 * The script libraries in the client: the tab opened from the menu lists the server's libraries,
 * opens one with its code, lists its backups with their time and user, shows a backup's text and
 * deletes a backup; saving is refused; a library is deleted with its backups.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ScriptLibraryTabPanelTest
{
	/**
	 * Runs after each test, whether it passed or failed, so no dialog it opened is left for the
	 * next test.
	 */
	@AfterEach
	void close()
		throws Exception
	{
		TestClient.closeDialogs();
	}

	/**
	 * get(0).get(0) takes the first column of the first row, and the cast through Number works for
	 * whatever numeric type the driver returns. Each call uses a distinct name, so the lookup
	 * finds the row just inserted.
	 */
	static int library( String name, String title, String script )
		throws Exception
	{
		TestServer.sql( "INSERT INTO script_library (name, title, script) VALUES (?, ?, ?)", name, title, script );
		return ((Number)TestServer.query( "SELECT id FROM script_library WHERE name=?", name ).get( 0 ).get( 0 )).intValue();
	}

	/**
	 * Type 3 is the type this test treats as a library backup, the same one checked after the
	 * library is deleted. User 1 is shown as Administrator in the history table. The comment is
	 * built from the title, so v1 gets "comment v1".
	 */
	static void backup( int libraryId, String title, String script, String time )
		throws Exception
	{
		TestServer.sql( "INSERT INTO script_backup (script_id, type, title, script, user_id, comment, change_time) VALUES (?, 3, ?, ?, 1, ?, ?)",
			libraryId, title, script, "comment " + title, time );
	}

	/** The buttons of the form shown now. */
	static Container form( BGEditor editor, String name )
		throws Exception
	{
		// Polls until the editor's current form has this name and is on screen, then returns its
		// parent, where the form's buttons are looked for. Checking isShowing as well keeps a step
		// from clicking into a form that is named but not yet displayed.
		return waitFor( () -> name.equals( editor.getCurrentForm().getName() ) && editor.getCurrentForm().isShowing() ? editor.getCurrentForm().getParent() : null );
	}

	@Test
	public void libraries()
		throws Exception
	{
		// alpha gets two backups and beta none. gamma, with empty code, gets one backup, so that
		// deleting gamma can be checked to remove its backups too.
		int alpha = library( "client.alpha", "Первая", "print( \"alpha\" );" );
		library( "client.beta", "Вторая", "print( \"beta\" );" );
		int gamma = library( "client.gamma", "Третья", "" );
		backup( alpha, "v1", "print( 1 );", "2026-01-02 03:04:05" );
		backup( alpha, "v2", "print( 2 );", "2026-02-03 04:05:06" );
		backup( gamma, "g1", "", "2026-01-01 00:00:00" );

		BGClient client = TestClient.client();
		ScriptLibraryTabPanel panel = TestClient.open( ScriptLibraryTabPanel.TAB_ID, ScriptLibraryTabPanel.class );
		BGEditor editor = find( panel, BGEditor.class, null );
		JTable libraries = find( form( editor, "table" ), JTable.class, null );
		// The list is refreshed after the inserts, and the test waits for the last library to
		// appear before comparing the rows.
		click( client.getContentPane(), "tab.refresh" );
		waitFor( () -> rows( libraries, 1 ).contains( List.of( "client.gamma", "Третья" ) ) );
		// Only rows whose name starts with "client." are compared, so other libraries on the
		// shared server don't affect the check.
		assertEquals( List.of( List.of( "client.alpha", "Первая" ), List.of( "client.beta", "Вторая" ), List.of( "client.gamma", "Третья" ) ),
			rows( libraries, 1 ).stream().filter( row -> String.valueOf( row.get( 0 ) ).startsWith( "client." ) ).toList() );

		// the library opens with its code from the server
		select( libraries, 1, "client.alpha" );
		click( client.getContentPane(), "tab.edit" );
		Container edit = form( editor, "editor" );
		assertEquals( List.of( "client.alpha", "Первая" ), edt( () -> TestClient.findAll( edit, JTextField.class, null ).stream().map( JTextField::getText ).toList() ) );
		assertEquals( "print( \"alpha\" );", edt( () -> find( edit, JTextPane.class, null ).getText() ) );
		// The name field comes first and is read-only; the title field is second.
		assertFalse( edt( () -> TestClient.findAll( edit, JTextField.class, null ).get( 0 ).isEditable() ) );

		// its backups, oldest first, with their time and user; a double click shows one
		click( edit, "left.history" );
		Container history = form( editor, "history" );
		JTable backups = find( history, JTable.class, null );
		// The time column shows the stored date as day.month.year followed by the time. Only the
		// first four columns are compared, and the older backup is listed first.
		assertEquals( List.of( List.of( "02.01.2026 03:04:05", "Administrator", "v1", "comment v1" ), List.of( "03.02.2026 04:05:06", "Administrator", "v2", "comment v2" ) ),
			rows( backups, 0 ).stream().map( row -> row.subList( 0, 4 ) ).toList() );
		select( backups, 2, "v2" );
		// The cell rectangle is read on the event thread, and the double click lands one pixel
		// inside the selected row's first cell.
		Rectangle cell = edt( () -> backups.getCellRect( backups.getSelectedRow(), 0, true ) );
		TestClient.doubleClick( backups, cell.x + 1, cell.y + 1 );
		Container view = form( editor, "view" );
		assertEquals( "v2", edt( () -> find( view, JTextField.class, null ).getText() ) );
		assertEquals( "print( 2 );", edt( () -> find( view, JTextPane.class, null ).getText() ) );

		// back to the backups, one deleted after the confirmation
		click( view, "close" );
		// Closing the view returns to the history form, so the backups table found earlier is
		// still the one on screen.
		form( editor, "history" );
		select( backups, 2, "v1" );
		click( client.getContentPane(), "tab.delete" );
		answer( JOptionPane.YES_OPTION );
		// After v1 is deleted one row remains, and the server is asked directly to confirm that
		// only v2 is left.
		waitFor( () -> backups.getRowCount() == 1 );
		assertEquals( List.of( "v2" ), TestServer.admin( ScriptService.class ).listBackup( alpha, ScriptType.LIBRARY ).stream().map( b -> b.getTitle() ).toList() );

		// a changed library can't be saved; closing asks, and the list comes back
		click( history, "close" );
		form( editor, "editor" );
		edt( () -> {
			find( edit, JTextPane.class, null ).setText( "print( \"changed\" );" );
			return null;
		} );
		// Saving is refused with a message, and the code stored on the server is checked unchanged
		// once the editor closes.
		click( edit, "ok" );
		assertEquals( "Сохранять больше нельзя, нужно всё переписать на динкод", message() );
		click( edit, "close" );
		// The unsaved edit makes closing ask whether to save; answering no discards the edit and
		// returns to the list.
		assertEquals( "Сохранить изменения?", answer( JOptionPane.NO_OPTION ) );
		form( editor, "table" );
		assertEquals( "print( \"alpha\" );", TestServer.admin( ScriptService.class ).getLibrary( alpha ).getScript() );

		// a library is deleted with its backups
		select( libraries, 1, "client.gamma" );
		click( client.getContentPane(), "tab.delete" );
		answer( JOptionPane.YES_OPTION );
		waitFor( () -> !rows( libraries, 1 ).contains( List.of( "client.gamma", "Третья" ) ) );
		// An empty result shows that the library's backups were deleted with it.
		assertEquals( List.of(), TestServer.query( "SELECT id FROM script_backup WHERE script_id=? AND type=3", gamma ) );
	}
}
