/*
 * Tests the logged-in client shared through TestClient: opening menu screens as tabs, and a failed
 * login that leaves the open client in place.
 */
package ru.seltevo.bgbilling.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static ru.seltevo.bgbilling.client.TestClient.edt;
import static ru.seltevo.bgbilling.client.TestClient.find;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractTabbedPane;
import ru.seltevo.bgbilling.kernel.dynamic.client.DynamicCodeLibraryPanel;
import ru.seltevo.bgbilling.kernel.script.client.ScriptLibraryTabPanel;
import ru.seltevo.bgbilling.kernel.task.client.SchedulerTaskPanel;
import ru.seltevo.bgbilling.test.TestServer;

/**
 * The client's start: the login and the main window, whose menu opens each screen as a tab, once:
 * a second time selects it.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class BGClientTest
{
	@Test
	public void loginAndMenu()
		throws Exception
	{
		BGClient client = TestClient.client();
		assertSame( client, BGClientBase.getFrame() );

		ContractTabbedPane tabs = client.getTabbedPane();
		// Menu item names are the tab ids, so each id finds both the menu item and the tab it
		// opens; the values are the expected tab titles.
		Map<String, String> titles = Map.of( DynamicCodeLibraryPanel.TAB_ID, "Динамический код", ScriptLibraryTabPanel.TAB_ID,
			"Библиотеки скриптов (устарело)", SchedulerTaskPanel.TAB_ID, "Планировщик заданий" );
		for( String id : titles.keySet() )
		{
			// Both clicks and the tab scan run in one event-thread pass, so no other event changes
			// the tabs in between.
			List<String> tab = edt( () -> {
				find( client.getJMenuBar(), JMenuItem.class, id ).doClick();
				find( client.getJMenuBar(), JMenuItem.class, id ).doClick();
				List<String> result = new ArrayList<>();
				for( int i = 0; i < tabs.getTabCount(); i++ )
				{
					if( id.equals( tabs.getComponentAt( i ).getName() ) )
					{
						result.add( tabs.getTitleAt( i ) );
					}
				}
				result.add( tabs.getSelectedComponent().getName() );
				return result;
			} );
			// Exactly one tab must carry the id, followed by the selected tab's name: a duplicate
			// tab would make the list three long, e.g. [title, title, id].
			assertEquals( List.of( titles.get( id ), id ), tab );
		}
	}

	@Test
	public void wrongPassword()
		throws Exception
	{
		String url = TestServer.url( "" );
		BGClient client = TestClient.client();
		BGMessageException e = assertThrows( BGMessageException.class, () -> BGClient.login( url, "admin", "wrong" ) );
		assertEquals( "Неверный логин или пароль", e.getMessage() );
		// The rejected login must not replace the frame of the client already running.
		assertSame( client, BGClientBase.getFrame() );
	}
}
