package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.client.TestClient.click;
import static ru.seltevo.bgbilling.client.TestClient.edt;
import static ru.seltevo.bgbilling.client.TestClient.find;
import static ru.seltevo.bgbilling.client.TestClient.later;
import static ru.seltevo.bgbilling.client.TestClient.message;
import static ru.seltevo.bgbilling.client.TestClient.waitFor;
import static seltevo.billing.server.ActionServletTest.ok;
import static seltevo.billing.server.ActionServletTest.rows;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.seltevo.bgbilling.client.TestClient;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.IdTitle;

/**
 * The plugins' tab of a contract pattern in the client: the patterns' tab opened from the menu
 * lists the installed plugins; for the pattern chosen, the test plugin's settings
 * ({@link PatternPluginTabPanelItemFactory}) show the value the pattern keeps, and a new value is
 * saved with the pattern, whose other fields stay. A value that the plugin refuses saves nothing.
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class PatternPluginTabPanelTest
{
	@AfterEach
	void close()
		throws Exception
	{
		TestClient.closeDialogs();
	}

	@Test
	public void pluginSettings()
		throws Exception
	{
		// package_client is this test's package, so the client picks up the factory defined beside
		// it.
		TestServer.sql( "INSERT INTO installed_modules (name, type, title, package_server, package_client)"
						+ " VALUES ('pt-plugin', 'plugin', 'PT-плагин', 'x', 'ru.seltevo.bgbilling.kernel.contract.pattern')" );
		// The event makes the server reread installed_modules, so the new plugin is known.
		EventProcessor.getInstance().publish( new ModulesChangedEvent( 0, true ) );
		String uid = rows( "SELECT id FROM installed_modules WHERE name='pt-plugin'" ).get( 0 );
		// The pattern is created with other fields set, so the save below can be checked for
		// keeping them.
		ok( "contract", "UpdateContractPattern", "title", "PT-шаблон", "mode", "1", "tariff", "5:1,6", "parameter", "0", "hidden", "1",
			"modules", "<data><modules/></data>", "plugins", "<plugins><plugin id=\"" + uid + "\" value=\"старое\"/></plugins>" );
		String id = rows( "SELECT id FROM contract_pattern WHERE title='PT-шаблон'" ).get( 0 );

		ContractPatternEditor editor = TestClient.open( ContractPatternEditor.TAB_ID, ContractPatternEditor.class );
		// the patterns are read again: this one is new
		later( editor::setData );
		JComboBox<?> patterns = find( editor, JComboBox.class, "pattern" );
		// The combo box fills asynchronously, so the search repeats until the new pattern appears
		// and is selected.
		waitFor( () -> {
			for( int i = 0; i < patterns.getItemCount(); i++ )
			{
				if( "PT-шаблон".equals( ((IdTitle)patterns.getItemAt( i )).getTitle() ) )
				{
					patterns.setSelectedIndex( i );
					return true;
				}
			}
			return false;
		} );
		click( editor, "open" );
		TestClient.select( find( editor, JList.class, null ), "PT-плагин" );
		// The field exists before its tab shows, so the wait is for it to be visible.
		JTextField value = waitFor( () -> find( editor, JTextField.class, "pluginValue" ).isShowing() ? find( editor, JTextField.class, "pluginValue" ) : null );
		assertEquals( "старое", edt( value::getText ) );

		// Swing components are changed only on the event thread.
		edt( () -> {
			value.setText( "новое" );
			return null;
		} );
		click( editor, "save" );
		// The save is asynchronous, so the wait is for the row to change before checking the other
		// columns.
		waitFor( () -> rows( "SELECT data FROM contract_pattern WHERE id=?", Integer.parseInt( id ) ).get( 0 ).contains( "value=\"новое\"" ) );
		// The title, mode, tariffs and hidden flag survive a save made from the plugins' tab.
		assertEquals( List.of( "PT-шаблон 1 5:1,6 true" ), rows( "SELECT title, mode, tariffs, hidden FROM contract_pattern WHERE id=?", Integer.parseInt( id ) ) );
		assertTrue( rows( "SELECT data FROM contract_pattern WHERE id=?", Integer.parseInt( id ) ).get( 0 ).contains( "<modules/>" ) );

		// the plugin refuses an empty value: the pattern keeps the last one
		edt( () -> {
			value.setText( "" );
			return null;
		} );
		click( editor, "save" );
		// The plugin's refusal is shown to the user as a message.
		assertEquals( "Укажите значение", message() );
		assertTrue( rows( "SELECT data FROM contract_pattern WHERE id=?", Integer.parseInt( id ) ).get( 0 ).contains( "value=\"новое\"" ) );
	}
}
