package ru.seltevo.bgbilling.client;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.IdTitle;

/**
 * The client started once per test run by its own start code and logged in to {@link TestServer}
 * as admin, and the means to drive it: actions that may open a modal dialog run later on the
 * event thread, everything else waits for the event thread; components are found by type and name.
 */
public class TestClient
{
	/**
	 * Upper bound in milliseconds for each waitFor, which polls every 50 ms.
	 */
	private static final long TIMEOUT = 15000;
	private static BGClient client;

	/**
	 * Synchronized, so tests running in parallel still log in only once.
	 */
	public static synchronized BGClient client()
		throws Exception
	{
		if( client == null )
		{
			// the user's settings of the client under test stay in target
			System.setProperty( "client.user.config", "target/client-user.properties" );
			String url = TestServer.url( "" );
			// Login builds Swing windows, so it runs on the event thread.
			client = edt( () -> BGClient.login( url, "admin", "admin" ) );
		}
		return client;
	}

	/**
	 * The result of call on the event thread.
	 */
	public static <T> T edt( Callable<T> call )
		throws Exception
	{
		// invokeAndWait throws an Error when called from the event thread, so the call is made
		// directly there.
		if( SwingUtilities.isEventDispatchThread() )
		{
			return call.call();
		}
		AtomicReference<T> result = new AtomicReference<>();
		// The Runnable cannot throw checked exceptions, so they are carried out through error and
		// rethrown on the caller's thread. Errors are not caught here.
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait( () -> {
			try
			{
				result.set( call.call() );
			}
			catch( Exception e )
			{
				error.set( e );
			}
		} );
		if( error.get() != null )
		{
			throw error.get();
		}
		return result.get();
	}

	/**
	 * Runs run on the event thread without waiting: for actions that open modal dialogs.
	 */
	public static void later( Runnable run )
	{
		// Returns at once, so the test thread is not blocked while a modal dialog opened by run
		// waits for input.
		SwingUtilities.invokeLater( run );
	}

	/**
	 * Waits until call gives a value other than null and false.
	 */
	public static <T> T waitFor( Callable<T> call )
		throws Exception
	{
		long end = System.currentTimeMillis() + TIMEOUT;
		while( true )
		{
			// Each attempt reads Swing state on the event thread. The sleep happens off it.
			T value = edt( call );
			// Boolean.FALSE counts as not ready, so a call can return false to keep waiting. Any
			// other value, 0 included, ends the wait.
			if( value != null && !Boolean.FALSE.equals( value ) )
			{
				return value;
			}
			// The deadline is checked after an attempt, so at least one attempt is always made.
			if( System.currentTimeMillis() > end )
			{
				throw new AssertionError( "Timed out waiting" );
			}
			Thread.sleep( 50 );
		}
	}

	/**
	 * Opens the tab tabId from the main window's menu and gives its screen, of type clazz.
	 */
	public static <T extends Component> T open( String tabId, Class<T> clazz )
		throws Exception
	{
		BGClient client = client();
		edt( () -> {
			find( client.getJMenuBar(), JMenuItem.class, tabId ).doClick();
			return null;
		} );
		// Gives the first component of type clazz in the tabbed pane, in component order.
		return waitFor( () -> find( client.getTabbedPane(), clazz, null ) );
	}

	/**
	 * Opens the contract screen of the menu item name for the contract contractId titled
	 * contractTitle, chosen in the contract dialog, and gives the screen, of type clazz, in its tab.
	 */
	public static <T extends Component> T openContract( String name, int contractId, String contractTitle, Class<T> clazz )
		throws Exception
	{
		BGClient client = client();
		// Clicked later because the item opens the modal contract dialog, which edt would wait on.
		later( () -> find( client.getJMenuBar(), JMenuItem.class, name ).doClick() );
		chooseContract( contractTitle );
		// The contract tab is named after the menu item, an underscore and the contract id: item
		// "x" and contract 12 give "x_12".
		Container tab = waitFor( () -> find( client.getTabbedPane(), Container.class, name + "_" + contractId ) );
		return waitFor( () -> find( tab, clazz, null ) );
	}

	/**
	 * Chooses the contract titled contractTitle in the contract dialog, once it is open.
	 */
	public static void chooseContract( String contractTitle )
		throws Exception
	{
		JDialog dialog = dialog( "Выбор договора" );
		edt( () -> {
			find( dialog, JTextField.class, "title" ).setText( contractTitle );
			return null;
		} );
		click( dialog, "search" );
		JList<?> list = waitFor( () -> {
			JList<?> found = find( dialog, JList.class, null );
			// Waits until the search shows exactly one contract, so a title matching several
			// contracts times out.
			return found.getModel().getSize() == 1 ? found : null;
		} );
		edt( () -> {
			list.setSelectedIndex( 0 );
			return null;
		} );
		// ok is clicked later because it closes the modal dialog.
		click( dialog, "ok" );
	}

	/**
	 * The values of the table's rows, from the column from on.
	 */
	public static List<List<Object>> rows( JTable table, int from )
		throws Exception
	{
		// from skips the leading columns: with from = 1, each row list starts at column 1.
		return edt( () -> {
			List<List<Object>> result = new ArrayList<>();
			for( int row = 0; row < table.getRowCount(); row++ )
			{
				List<Object> values = new ArrayList<>();
				for( int column = from; column < table.getColumnCount(); column++ )
				{
					values.add( table.getValueAt( row, column ) );
				}
				result.add( values );
			}
			return result;
		} );
	}

	/**
	 * Selects the table's first row whose column holds value, once there is one.
	 */
	public static void select( JTable table, int column, Object value )
		throws Exception
	{
		waitFor( () -> {
			for( int row = 0; row < table.getRowCount(); row++ )
			{
				// value.equals is used, so value must not be null. The first matching row wins.
				if( value.equals( table.getValueAt( row, column ) ) )
				{
					table.setRowSelectionInterval( row, row );
					return true;
				}
			}
			return false;
		} );
	}

	/**
	 * Selects the list's item titled title (an IdTitle), once there is one.
	 */
	public static void select( JList<?> list, String title )
		throws Exception
	{
		waitFor( () -> {
			for( int i = 0; i < list.getModel().getSize(); i++ )
			{
				// Every item must be an IdTitle, or the cast throws.
				if( title.equals( ((IdTitle)list.getModel().getElementAt( i )).getTitle() ) )
				{
					list.setSelectedIndex( i );
					return true;
				}
			}
			return false;
		} );
	}

	/**
	 * The component of type clazz named name (null - any) in root, menus included.
	 */
	public static <T extends Component> T find( Container root, Class<T> clazz, String name )
	{
		List<T> found = findAll( root, clazz, name );
		return found.isEmpty() ? null : found.get( 0 );
	}

	public static <T extends Component> List<T> findAll( Container root, Class<T> clazz, String name )
	{
		List<T> result = new ArrayList<>();
		collect( root, clazz, name, result );
		return result;
	}

	private static <T extends Component> void collect( Component component, Class<T> clazz, String name, List<T> result )
	{
		// The root itself is checked too. A null name matches any name.
		if( clazz.isInstance( component ) && (name == null || name.equals( component.getName() )) )
		{
			result.add( clazz.cast( component ) );
		}
		// A JMenu keeps its items in a popup, not in getComponents, so menus are walked through
		// getMenuComponents. This is how menu items are reached from the menu bar.
		Component[] children = component instanceof JMenu menu ? menu.getMenuComponents()
			: component instanceof Container container ? container.getComponents() : new Component[0];
		for( Component child : children )
		{
			collect( child, clazz, name, result );
		}
	}

	/**
	 * The component that follows the label with text label in the label's panel.
	 */
	public static <T extends Component> T labelled( Container root, String label, Class<T> clazz )
	{
		for( JLabel item : findAll( root, JLabel.class, null ) )
		{
			if( label.equals( item.getText() ) )
			{
				Container parent = item.getParent();
				// Only the label's own panel is searched. A label that is last in its panel is
				// skipped, and clazz.cast throws if the next component is of another type.
				for( int i = 0; i < parent.getComponentCount() - 1; i++ )
				{
					if( parent.getComponent( i ) == item )
					{
						return clazz.cast( parent.getComponent( i + 1 ) );
					}
				}
			}
		}
		return null;
	}

	/**
	 * Clicks the button named name in root later on the event thread.
	 */
	public static void click( Container root, String name )
		throws Exception
	{
		AbstractButton button = waitFor( () -> find( root, AbstractButton.class, name ) );
		// The button is waited for, then clicked later, so a click that opens a modal dialog does
		// not block the test.
		later( button::doClick );
	}

	/**
	 * A double click of the left button on component at (x, y), later on the event thread.
	 */
	public static void doubleClick( Component component, int x, int y )
	{
		// The event goes straight to component with a click count of 2 and no modifiers. No press
		// or release events are sent.
		later( () -> component.dispatchEvent( new MouseEvent( component, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 2,
			false, MouseEvent.BUTTON1 ) ) );
	}

	/**
	 * The showing dialog titled title, once it is open.
	 */
	public static JDialog dialog( String title )
		throws Exception
	{
		return waitFor( () -> {
			for( Window window : Window.getWindows() )
			{
				// Only showing dialogs count, so hidden or disposed dialogs with the same title
				// are skipped.
				if( window instanceof JDialog dialog && dialog.isShowing() && title.equals( dialog.getTitle() ) )
				{
					return dialog;
				}
			}
			return null;
		} );
	}

	/**
	 * Waits for a message or question (JOptionPane, not the one of an editor dialog), answers it
	 * with value (JOptionPane.YES_OPTION, OK_OPTION, ...) and gives its text.
	 */
	public static String answer( int value )
		throws Exception
	{
		JOptionPane pane = waitFor( () -> {
			for( Window window : Window.getWindows() )
			{
				// Editor dialogs are skipped even when they contain a JOptionPane.
				if( window.isShowing() && window instanceof JDialog dialog && !(dialog instanceof BGEditorDialog) && find( dialog, JOptionPane.class, null ) != null )
				{
					return find( dialog, JOptionPane.class, null );
				}
			}
			return null;
		} );
		return edt( () -> {
			String message = String.valueOf( pane.getMessage() );
			// The message is read before setValue, which answers the pane and closes its dialog.
			pane.setValue( value );
			return message;
		} );
	}

	/**
	 * The text of the message shown now, which is closed.
	 */
	public static String message()
		throws Exception
	{
		return answer( JOptionPane.OK_OPTION );
	}

	/**
	 * Closes the dialogs left open by a test.
	 */
	public static void closeDialogs()
		throws Exception
	{
		edt( () -> {
			for( Window window : Window.getWindows() )
			{
				if( window instanceof JDialog && window.isShowing() )
				{
					// Disposing, instead of answering, leaves any value the dialog would return
					// unset.
					window.dispose();
				}
			}
			return null;
		} );
	}
}
