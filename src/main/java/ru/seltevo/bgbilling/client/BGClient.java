/*
 * Starts the billing client from a server address (the first argument or a local default) and
 * shows a modal login form. Its button connects through ClientContext and opens the main window,
 * which then exits the process when closed. The main window's constructor builds menus that open
 * screens as tabs in the inherited ContractTabbedPane. A tab comes either from a screen class or,
 * for contract screens, from a factory called with the contract picked in DialogContractSelect.
 * Toolbar actions work only on the selected tab when it is a BGTabPanel, and the close action
 * removes whichever tab is selected.
 */
package ru.seltevo.bgbilling.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGToolBar;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractScreenTab;
import ru.seltevo.bgbilling.kernel.contract.object.client.ContractObjectEditor;
import ru.seltevo.bgbilling.kernel.contract.param.client.ContractParamPanel;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.ContractPatternEditor;
import ru.seltevo.bgbilling.kernel.dynamic.client.DynamicCodeLibraryPanel;
import ru.seltevo.bgbilling.kernel.script.client.ScriptLibraryTabPanel;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.task.client.SchedulerTaskPanel;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.DialogContractSelect;
import ru.seltevo.common.client.action.BGUAction;

/**
 * Клиент биллинга: окно входа (адрес сервера, логин и пароль), затем главное окно, в котором экраны
 * открываются из меню вкладками (экраны договора - для договора, выбранного при открытии); кнопки над вкладками обновляют данные выбранной вкладки, создают,
 * редактируют и удаляют её записи и закрывают её.
 * <p>
 * Запуск: {@code java -cp ... ru.seltevo.bgbilling.client.BGClient [адрес сервера]}.
 */
public class BGClient
	extends BGClientBase
{
	/**
	 * Used when main gets no arguments; the login form still lets the user edit it.
	 */
	private static final String DEFAULT_URL = "http://127.0.0.1:8080/bgbilling";

	public static void main( String[] args )
	{
		// Only the first argument is read; any others are ignored.
		String url = args.length > 0 ? args[0] : DEFAULT_URL;
		// Swing components are created on the event thread. The EXIT_ON_CLOSE callback applies
		// only to the window opened from here, so a window opened by calling login directly keeps
		// the DISPOSE_ON_CLOSE set in the constructor.
		SwingUtilities.invokeLater( () -> showLoginDialog( url, client -> client.setDefaultCloseOperation( WindowConstants.EXIT_ON_CLOSE ) ) );
	}

	/**
	 * Вход на сервер url пользователем login и открытие главного окна.
	 */
	public static BGClient login( String url, String login, String password )
		throws BGException
	{
		// The connection comes first, so a failed connect throws BGException before any window is
		// built.
		ClientContext.connect( url, login, password );
		BGClient client = new BGClient( login + " - " + url );
		client.setVisible( true );
		return client;
	}

	/**
	 * Окно входа; после входа главное окно передаётся в onLogin.
	 */
	private static void showLoginDialog( String url, Consumer<BGClient> onLogin )
	{
		// With no owner and modal true, setVisible at the end blocks until the dialog is disposed,
		// either after a successful login or when the user closes it.
		JDialog dialog = new JDialog( (java.awt.Frame)null, "Вход", true );
		JTextField urlField = new JTextField( url, 30 );
		JTextField loginField = new JTextField( 15 );
		JPasswordField passwordField = new JPasswordField( 15 );
		JButton enter = new JButton( "Войти" );
		enter.addActionListener( e -> {
			try
			{
				// Server and login are trimmed, but the password is passed as typed. On success
				// the dialog is disposed before onLogin runs, so the callback acts on the already
				// visible main window.
				BGClient client = login( urlField.getText().trim(), loginField.getText().trim(), new String( passwordField.getPassword() ) );
				dialog.dispose();
				onLogin.accept( client );
			}
			catch( BGException ex )
			{
				// After a failed login the dialog stays open with its fields intact, so the user
				// can retry.
				ClientUtils.showErrorMessageDialog( ex );
			}
		} );

		dialog.setLayout( new GridBagLayout() );
		String[] labels = { "Сервер:", "Логин:", "Пароль:" };
		Component[] fields = { urlField, loginField, passwordField };
		// Row i holds labels[i] right-aligned in column 0 and fields[i] in column 1, which alone
		// takes extra width. The two arrays must keep the same length and order.
		for( int i = 0; i < labels.length; i++ )
		{
			dialog.add( new JLabel( labels[i] ), new GridBagConstraints( 0, i, 1, 1, 0, 0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
			dialog.add( fields[i], new GridBagConstraints( 1, i, 1, 1, 1, 0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 5 ), 0, 0 ) );
		}
		// The button goes in the row after the last field (row 3 here), right-aligned under the
		// fields.
		dialog.add( enter, new GridBagConstraints( 1, labels.length, 1, 1, 0, 0, GridBagConstraints.EAST,
			GridBagConstraints.NONE, new Insets( 10, 0, 5, 5 ), 0, 0 ) );
		// Pressing Enter in any field triggers the login button.
		dialog.getRootPane().setDefaultButton( enter );
		dialog.setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
		dialog.pack();
		dialog.setLocationRelativeTo( null );
		dialog.setVisible( true );
	}

	/**
	 * BGClientBase stores this frame as its static frame, so dialogs that use getFrame() as owner
	 * belong to the most recently built client.
	 */
	private BGClient( String title )
	{
		super( title );

		JMenu settings = new JMenu( "Настройки" );
		settings.add( item( "Динамический код", "dynamic_library_panel", DynamicCodeLibraryPanel.class ) );
		settings.add( item( "Библиотеки скриптов (устарело)", ScriptLibraryTabPanel.TAB_ID, ScriptLibraryTabPanel.class ) );
		settings.add( item( "Планировщик заданий", SchedulerTaskPanel.TAB_ID, SchedulerTaskPanel.class ) );
		JMenu contract = new JMenu( "Договор" );
		JMenuItem open = new JMenuItem( "Открыть договор..." );
		open.setName( "contract_open" );
		open.addActionListener( e -> openContract() );
		contract.add( open );
		JMenu contracts = new JMenu( "Договоры" );
		// The object editor is built and initialised with no module and instance 0, and only then
		// bound to the chosen contract.
		contracts.add( contractItem( "Объекты договора...", "objects", contractId -> {
			ContractObjectEditor editor = new ContractObjectEditor();
			editor.build();
			editor.init( null, 0 );
			editor.setContractId( contractId );
			return editor;
		} ) );
		// The parameter panel is initialised for module "contract", instance 0 and the chosen
		// contract in a single call.
		contracts.add( contractItem( "Параметры договора...", "parameters", contractId -> {
			ContractParamPanel panel = new ContractParamPanel();
			panel.init( "contract", 0, contractId );
			return panel;
		} ) );
		contracts.add( item( "Шаблоны договоров", ContractPatternEditor.TAB_ID, ContractPatternEditor.class ) );
		JMenu tariffs = new JMenu( "Тарифы" );
		tariffs.add( item( "Дерево тарифа", TariffTree.TAB_ID, TariffTree.class ) );
		JMenuBar menuBar = new JMenuBar();
		// The menus appear on the bar in this add order (Договор, Настройки, Договоры, Тарифы),
		// not in the order they were built.
		menuBar.add( contract );
		menuBar.add( settings );
		menuBar.add( contracts );
		menuBar.add( tariffs );
		setJMenuBar( menuBar );

		BGToolBar toolBar = new BGToolBar( true );
		// Refresh, new, edit and delete all go through tabAction, so they do nothing unless the
		// selected tab is a BGTabPanel.
		toolBar.add( tabAction( "tab.refresh", "Обновить", BGTabPanel::setData ) );
		toolBar.add( tabAction( "tab.new", "Новый", BGTabPanel::newItem ) );
		toolBar.add( tabAction( "tab.edit", "Редактировать", BGTabPanel::editItem ) );
		toolBar.add( tabAction( "tab.delete", "Удалить", BGTabPanel::deleteItem ) );
		toolBar.add( new BGUAction( "tab.close", "Закрыть вкладку" )
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				// getSelectedIndex is -1 when no tab is open, and removing index -1 would throw.
				if( getTabbedPane().getSelectedIndex() >= 0 )
				{
					getTabbedPane().removeTabAt( getTabbedPane().getSelectedIndex() );
				}
			}
		} );

		getContentPane().add( toolBar, BorderLayout.NORTH );
		getContentPane().add( getTabbedPane(), BorderLayout.CENTER );
		setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
		setSize( 1200, 800 );
		setLocationRelativeTo( null );
	}

	/**
	 * Спрашивает код договора и открывает его редактор; кода, которого нет, - ошибка.
	 */
	private void openContract()
	{
		// showInputDialog returns null on Cancel or when the dialog is closed, and then nothing
		// happens.
		String value = JOptionPane.showInputDialog( this, "Код договора:", "Открыть договор", JOptionPane.QUESTION_MESSAGE );
		if( value == null )
		{
			return;
		}
		try
		{
			int contractId = Utils.parseInt( value.trim(), 0 );
			// A code of 0 or below is rejected without a server call, because || short-circuits.
			// Otherwise the contract is looked up through the kernel ContractService, and a null
			// result also counts as not found.
			if( contractId <= 0 || new ClientContext( "kernel", 0, 0, "" ).getPort( ContractService.class ).contractGet( contractId ) == null )
			{
				// This exception is caught just below and shown as an error dialog with the
				// trimmed text the user entered.
				throw new BGMessageException( "Договор с кодом \"" + value.trim() + "\" не найден" );
			}
			getTabbedPane().addContractEditorTab( contractId );
		}
		catch( BGException | RuntimeException ex )
		{
			// RuntimeException is caught as well, so a failing service call shows a dialog instead
			// of reaching the event thread.
			ClientUtils.showErrorMessageDialog( ex );
		}
	}

	/**
	 * Пункт меню, открывающий вкладку tabId экрана clazz.
	 */
	private JMenuItem item( String title, String tabId, Class<? extends Component> clazz )
	{
		JMenuItem item = new JMenuItem( title );
		// The item name is the tab id, which identifies the item as a component.
		item.setName( tabId );
		item.addActionListener( e -> {
			try
			{
				// Runtime errors while opening the screen are shown as a message instead of
				// propagating.
				getTabbedPane().addTab( tabId, clazz );
			}
			catch( RuntimeException ex )
			{
				ClientUtils.showErrorMessageDialog( ex );
			}
		} );
		return item;
	}

	/**
	 * Пункт меню, открывающий экран договора, который выбирается в {@link DialogContractSelect}:
	 * вкладка с кодом name_&lt;код договора&gt;, экран - screen для кода договора.
	 */
	private JMenuItem contractItem( String title, String name, IntFunction<BGPanel> screen )
	{
		JMenuItem item = new JMenuItem( title );
		item.setName( name );
		item.addActionListener( e -> {
			// A new dialog is created on each click, and the finally block disposes it however
			// showDialog or the lookup ends.
			DialogContractSelect dialog = new DialogContractSelect( true, true, 0 );
			try
			{
				// Only the "ok" result proceeds; any other result closes without opening a tab.
				if( "ok".equals( dialog.showDialog() ) )
				{
					// Only the first selected contract is used. A parse failure or an empty
					// selection throws, and the catch below shows it.
					int contractId = Integer.parseInt( dialog.getSelected()[0] );
					// The contract title is fetched in that contract's own context, and it becomes
					// part of the tab title.
					String contractTitle = new ClientContext( "kernel", 0, contractId, "" ).getPort( ContractService.class ).contractGet( contractId ).getTitle();
					// The tab title drops "..." from the menu text: "Параметры договора..." for a
					// contract titled "A-1" becomes "Параметры договора: A-1".
					String tabTitle = title.replace( "...", "" ) + ": " + contractTitle;
					// The tab id is the name plus the contract code, e.g. "parameters_15", so each
					// contract gets a separate id. The supplier wraps the factory's screen in a
					// ContractScreenTab under that same id and title.
					getTabbedPane().addTab( name + "_" + contractId, tabTitle,
						() -> new ContractScreenTab( name + "_" + contractId, tabTitle, contractId, screen.apply( contractId ) ) );
					// Data is loaded into whichever tab is selected after addTab, and only if that
					// tab is a BGTabPanel.
					if( getTabbedPane().getSelectedComponent() instanceof BGTabPanel tab )
					{
						tab.setData();
					}
				}
			}
			catch( Exception ex )
			{
				ClientUtils.showErrorMessageDialog( ex );
			}
			finally
			{
				dialog.dispose();
			}
		} );
		return item;
	}

	/**
	 * Действие над выбранной вкладкой.
	 */
	private BGUAction tabAction( String key, String title, Consumer<BGTabPanel> action )
	{
		// Each call returns a new action, and the selected tab is checked at click time, not when
		// the toolbar is built.
		return new BGUAction( key, title )
		{
			@Override
			public void actionPerformed( ActionEvent e )
			{
				// A null selection (no tabs) or a component that is not a BGTabPanel fails
				// instanceof, so the click does nothing.
				if( getTabbedPane().getSelectedComponent() instanceof BGTabPanel tab )
				{
					action.accept( tab );
				}
			}
		};
	}
}
