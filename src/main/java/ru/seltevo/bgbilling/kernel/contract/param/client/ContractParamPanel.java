/*
 * Shows and edits one contract's parameters as a Swing panel with three cards in a CardLayout: the
 * parameter table, a per-parameter history view, and a copy-from-another-contract view. The
 * history and copy cards are built only on first use. setData asks the server for the
 * "ContractParameters" document, and setDocument fills the group combo and the table from it. The
 * last document is kept so that the type and "filled" toggles can refilter it without another
 * request. Text and flag edits made in the table are saved through the model listener. The other
 * parameter types are saved by the editor dialogs that openEditor launches. The fl flag is cleared
 * while the table and combo are being repopulated, so listeners ignore the events those updates
 * fire.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.contract.ContractParameterTableRow;
import seltevo.billing.module.contract.TableContractParameters;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterHistoryData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractTabbedPane;
import ru.seltevo.bgbilling.kernel.customer.client.parameter.CustomerParamPanel;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.DialogContractSelect;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrContract;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

/**
 * Панель параметров договора.
 */
public class ContractParamPanel
	extends BGPanel
{

	/**
	 * User-config keys. The mode is saved as "all" or "group", "filled" as "true" or "false", and
	 * the filter as a type button's action command, or "" when the type filter is off.
	 */
	private static final String PARAM_KEY_CONTRACT_PARAMETERS_MODE = "contract.parameters.mode";
	private static final String PARAM_KEY_CONTRACT_PARAMETERS_FILLED = "contract.parameters.filled";
	private static final String PARAM_KEY_CONTRACT_PARAMETERS_FILTER = "contract.parameters.filter";

	/**
	 * Stays false until the first document has filled the group combo. While false, setData adds
	 * "list"=1 to the request and setDocument rebuilds the groups, so the group list is loaded
	 * only once.
	 */
	private boolean isGet = false;
	/**
	 * Lazy-build flag for the "copy" card, set at the end of initCopyPanel.
	 */
	private boolean initCopyPanle = false;
	/**
	 * Lazy-build flag for the "history" card, set by initHistoryPanel.
	 */
	private boolean initHistoryPanel = false;
	private JPanel tablePanel = null;
	/**
	 * Switches tablePanel between the cards named "param", "history" and "copy".
	 */
	private CardLayout tableLayout = new CardLayout();

	private BGUComboBox<KeyValue> groups = new BGUComboBox<>();
	private HistoryTableModel historyTableModel = new HistoryTableModel();
	private BGControlPanelListSelect paramList = null;
	private TableContractParameters tableContractParameters = new TableContractParameters( this );
	private TitleJList contractPanel = null;
	private TitleJList patternPanel = null;

	private JToggleButton filledButton = null;
	private JToggleButton typesButton = null;
	/**
	 * buttonGroup1 keeps the type toggle buttons exclusive, since each TypeToggleButton adds
	 * itself to it. buttonGroup2 holds the "all" and "group" mode buttons, and setData reads its
	 * selection.
	 */
	private ButtonGroup buttonGroup1 = new ButtonGroup();
	private ButtonGroup buttonGroup2 = new ButtonGroup();
	/**
	 * Created in initCopyPanel and read only by getParameterList, which runs from copy-card
	 * listeners.
	 */
	private ButtonGroup buttonGroupParam = null;
	private JPanel extPanel = new JPanel( new GridBagLayout() );
	/**
	 * Parameter id and type of the history currently shown. renewHistoryTable sets them after
	 * loading, and clearContractHistory reads them.
	 */
	private int selectedPid = 0;
	private int selectedPt = 0;
	/**
	 * Last document returned by setData. The toggle listeners pass it back to setDocument to
	 * refilter locally.
	 */
	private Document parametersDocument = null;
	private ClientSetup clientSetup = ClientSetup.getInstance();
	private CustomerParamPanel customerParamPanel = new CustomerParamPanel();

	/**
	 * Builds the layout, then connects three handlers to the table: mouse clicks, the Enter key,
	 * and model changes that save edited values.
	 */
	public ContractParamPanel()
	{
		tryCall( () -> jbInit() );

		tableContractParameters.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				tableContract_mouseClicked( e );
			}
		} );

		// Binds Enter in the table's focused input map to open the editor for the selected row.
		tableContractParameters.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "doEnterEditing" );
		tableContractParameters.getActionMap().put( "doEnterEditing", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				tableContract_enterPressed();
			}
		} );

		// Saves values changed inside the table. The inline text editor (type 1) and the flag
		// toggle in openEditor (type 5) both end in a model change that reaches this listener.
		tableContractParameters.getModel().addTableModelListener( new TableModelListener() {
			
			@Override
			public void tableChanged(TableModelEvent e) {
				
				// fl is false while setDocument reloads rows, so the model events fired by
				// setRowsData are not sent back to the server. The row-count check skips events on
				// an empty table.
				if ( fl && (tableContractParameters.getRowCount() > 0) ) {
										
					// Uses only the event's first row, so it relies on one row changing at a time,
					// which is how inline edits and the flag toggle behave.
					int n = e.getFirstRow();
					ContractParameterTableRow row = (ContractParameterTableRow) tableContractParameters.getValueAt(n, 0);
					String pt = String.valueOf( row.getParameterType() );

					tryCall( () -> 
					{
						// Only text ("1") and flag ("5") are written here. Every other type is
						// written by its own dialog or by the contract-select branch in
						// openEditor.
						if ( "1".equals(pt) || "5".equals(pt) )
						{
							ContractService contractService = getWebService(ContractService.class, 0);
							Object value = tableContractParameters.getValueAt(n, 1);
							
							// Text values are saved as their string form, and a null cell is sent
							// as null. Flag cells are cast to Boolean.
							if ( "1".equals(pt) ) {
								contractService.contractParameterTextUpdate(getContractId(),
										 new EntityAttrText(getContractId(), row.getParameterId(), value != null ? value.toString() : null ) );
							} else {
								contractService.contractParameterBooleanUpdate(getContractId(), 
										new EntityAttrBoolean(getContractId(), row.getParameterId(), (Boolean) value ));}

							// Tells the contract tree to refresh after the save.
							EventBus.publish( new UpdateContractTreeEvent(getModuleId(), getContractId() ) );
						};
					} );
				}
			}
		} );			
	}

	/**
	 * Stacks the customer parameter panel, the button bar and the card panel vertically. Only
	 * tablePanel has a vertical weight of 1.0, so it takes all extra height.
	 */
	private void jbInit()
			throws Exception
	{
		tablePanel = new JPanel( tableLayout );
		// The "param" card is added first, and CardLayout shows its first component at start, so
		// the table is visible before any other card exists.
		tablePanel.add( getParamPanel(), "param" );

		int gridy = 0;
		setLayout( new GridBagLayout() );
		add( customerParamPanel, new GridBagConstraints( 0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( getButtonPanel(), new GridBagConstraints( 0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		add( tablePanel, new GridBagConstraints( 0, gridy++, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	private JPanel getParamPanel()
	{
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( new JScrollPane( tableContractParameters ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		return panel;
	}

	/**
	 * Builds the history card once; tableContract_mouseClicked calls it just before showing
	 * "history". The history table is bound to the shared historyTableModel, which
	 * renewHistoryTable fills.
	 */
	private void initHistoryPanel()
	{
		BGButton deleteHistory = new BGButton( "Очистить историю" );
		// Clears the history of the parameter recorded in selectedPid and selectedPt.
		deleteHistory.addActionListener( ( e ) -> clearContractHistory() );

		JButton returnButton = new JButton( " К списку параметров " );
		returnButton.addActionListener( ( e ) -> tableLayout.show( tablePanel, "param" ) );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( new JScrollPane( new BGUTable( historyTableModel ) ), new GridBagConstraints( 0, 0, 3, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( deleteHistory, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 5, 15, 5, 0 ), 0, 0 ) );
		panel.add( Box.createHorizontalGlue(), new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( returnButton, new GridBagConstraints( 2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

		tablePanel.add( panel, "history" );
		initHistoryPanel = true;
	}

	/**
	 * Builds the button bar from saved user settings. One shared listener saves each change and
	 * then reloads or refilters the table.
	 */
	private JPanel getButtonPanel()
	{
		// Defaults when nothing is saved: group mode, all parameters rather than filled ones, and
		// no type filter.
		String contractParametersMode = clientSetup.getUserConfig().get( PARAM_KEY_CONTRACT_PARAMETERS_MODE, "group" );
		boolean contractParametersFilled = clientSetup.getUserConfig().getBoolean( PARAM_KEY_CONTRACT_PARAMETERS_FILLED,
				false );
		String contractParametersFilter = clientSetup.getUserConfig().get( PARAM_KEY_CONTRACT_PARAMETERS_FILTER, "" );

		// The action command tells which setting changed. A type command is stored only while the
		// type panel is on. Example: clicking "телефон" with the filter on saves filter "9" and
		// reuses the cached document.
		ActionListener buttonActionListener = ( e ) -> {

			String actionCommand = e.getActionCommand();
			if ( "all".equals( actionCommand ) || "group".equals( actionCommand ) )
				clientSetup.getUserConfig().set( PARAM_KEY_CONTRACT_PARAMETERS_MODE, actionCommand );
			else if ( "filled".equals( actionCommand ) )
				clientSetup.getUserConfig().set( PARAM_KEY_CONTRACT_PARAMETERS_FILLED,
						String.valueOf( filledButton.isSelected() ) );
			else if ( typesButton.isSelected() )
				clientSetup.getUserConfig().set( PARAM_KEY_CONTRACT_PARAMETERS_FILTER, actionCommand );

			clientSetup.saveUserConfig();
			// Mode changes need a new request, because setData turns the "all" mode into a request
			// attribute. Filled and type changes only refilter the cached document. Before the
			// first load there is no cached document, so the panel fetches.
			if ( parametersDocument != null && !("all".equals( actionCommand ) || "group".equals( actionCommand )) )
				trySetDocument( parametersDocument );
			else
				trySetData();
		};

		JToggleButton allParamsButton = new JToggleButton( "все" );
		allParamsButton.setActionCommand( "all" );
		allParamsButton.addActionListener( buttonActionListener );
		// Each mode button starts selected only when its command equals the saved mode. The
		// listener only ever saves "all" or "group".
		allParamsButton.setSelected( allParamsButton.getActionCommand().equals( contractParametersMode ) );
		buttonGroup2.add( allParamsButton );

		JToggleButton groupParamsButton = new JToggleButton( "из группы", true );
		groupParamsButton.setActionCommand( "group" );
		groupParamsButton.addActionListener( buttonActionListener );
		groupParamsButton.setSelected( groupParamsButton.getActionCommand().equals( contractParametersMode ) );
		buttonGroup2.add( groupParamsButton );

		filledButton = new JToggleButton( "только заполненные" );
		filledButton.setActionCommand( "filled" );
		filledButton.addActionListener( buttonActionListener );
		filledButton.setSelected( contractParametersFilled );

		typesButton = new JToggleButton( "фильтр по типам" );
		// Turning the type filter on or off clears the saved filter and shows or hides the type
		// row. It then refilters the cached document; setDocument applies buttonGroup1's selection
		// only while this button is selected.
		typesButton.addActionListener( e -> {
			
			clientSetup.getUserConfig().set( PARAM_KEY_CONTRACT_PARAMETERS_FILTER, "" );
			clientSetup.saveUserConfig();
			
			extPanel.setVisible( ((JToggleButton) e.getSource()).isSelected() );
			trySetDocument( parametersDocument );
		} );
		// The type row starts visible, and the toggle starts pressed, exactly when a filter was
		// saved.
		typesButton.setSelected( !contractParametersFilter.isEmpty() );
		extPanel.setVisible( !contractParametersFilter.isEmpty() );

		groups.addItemListener( ( e ) -> groups_itemStateChanged( e ) );

		// Action commands are the parameter type codes that openEditor switches on: 1 text, 9
		// phone, 2 address, 3 e-mail, 6 date, 5 flag, 4 contract service, 7 list, 11 multi-list, 8
		// contract.
		TypeToggleButton textButton = new TypeToggleButton( "текст", "Папаметр типа текст", "1",
				contractParametersFilter, buttonActionListener );
		// Text is selected first. A later button whose command equals the saved filter takes the
		// selection away within buttonGroup1, so text stays selected when the filter is "" or "1".
		textButton.setSelected( true );
		TypeToggleButton phoneButton = new TypeToggleButton( "телефон", "Параметр типа телефон", "9",
				contractParametersFilter, buttonActionListener );
		TypeToggleButton addressButton = new TypeToggleButton( "адрес", "Параметр типа адрес", "2",
				contractParametersFilter, buttonActionListener );
		TypeToggleButton emailButton = new TypeToggleButton( "e-mail", "Параметр типа e-mail", "3",
				contractParametersFilter, buttonActionListener );
		TypeToggleButton dateButton = new TypeToggleButton( "дата", "Параметр типа дата", "6", contractParametersFilter,
				buttonActionListener );
		TypeToggleButton flagButton = new TypeToggleButton( "флаг", "Параметр типа флаг", "5", contractParametersFilter,
				buttonActionListener );
		TypeToggleButton servContractButton = new TypeToggleButton( "обсл. договора",
				"Параметр типа обслуживание договора", "4", contractParametersFilter, buttonActionListener );
		TypeToggleButton listButton = new TypeToggleButton( "список", "Параметр типа список", "7",
				contractParametersFilter, buttonActionListener );
		TypeToggleButton multiListButton = new TypeToggleButton( "мультисписок", "Параметр типа мультисписок", "11",
				contractParametersFilter, buttonActionListener );
		TypeToggleButton contractButton = new TypeToggleButton( "договор", "Параметр типа договор", "8",
				contractParametersFilter, buttonActionListener );

		// Buttons are placed in a single row, in columns 0 to 10, in an order independent of the
		// order they were created.
		extPanel.add( new JLabel( "Тип: " ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 5, 5, 5, 0 ), 0, 0 ) );
		extPanel.add( textButton, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
		extPanel.add( addressButton, new GridBagConstraints( 2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
		extPanel.add( phoneButton, new GridBagConstraints( 3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
		extPanel.add( emailButton, new GridBagConstraints( 4, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
		extPanel.add( flagButton, new GridBagConstraints( 5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
		extPanel.add( dateButton, new GridBagConstraints( 6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
		extPanel.add( listButton, new GridBagConstraints( 7, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
		extPanel.add( multiListButton, new GridBagConstraints( 8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
		extPanel.add( contractButton, new GridBagConstraints( 9, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
		extPanel.add( servContractButton, new GridBagConstraints( 10, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 5, 10, 5, 5 ), 0, 0 ) );

		BGButton copyButton = new BGButton( "копировать из..." );
		// Builds the copy card on first use, shows it, and lists the other contracts open as tabs
		// as copy sources.
		copyButton.addActionListener( ( e ) -> {
			if ( !initCopyPanle )
				initCopyPanel();

			tableLayout.show( tablePanel, "copy" );
			List<BGUListItem> model = new ArrayList<>();
			ContractTabbedPane pane = BGClientBase.getFrame().getTabbedPane();
			// Only tabs that are BGTabPanel instances with an id starting "contract_" are used.
			// substring(9) removes that nine-character prefix, so "contract_1234" gives "1234".
			// The current contract is skipped.
			for ( int index = 0; index < pane.getTabCount(); index++ )
			{
				Component comp = pane.getComponentAt( index );
				if ( comp != null && comp instanceof BGTabPanel )
				{
					BGTabPanel panel = (BGTabPanel) comp;
					String panelId = panel.getTabId();
					String title = panel.getTabTitle() + " [ " + panel.getAttribute( "contractComment" ) + " ]";
					if ( panelId.startsWith( "contract_" ) )
					{
						String id = panelId.substring( 9 );
						if ( !id.equals( String.valueOf( getContractId() ) ) )
							model.add( new BGUListItem( id, title ) );
					}
				}
			}
			contractPanel.getList().setData( model );
			// Clears the parameter list left over from an earlier source contract until a new one
			// is picked.
			paramList.getList().setData( new ArrayList<BGUListItem>() );
		} );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.setBorder( new BGTitleBorder( " Параметры" ) );

		panel.add( groupParamsButton, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
		panel.add( allParamsButton, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		panel.add( filledButton, new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 20, 5, 0 ), 0, 0 ) );
		panel.add( typesButton, new GridBagConstraints( 3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 20, 5, 0 ), 0, 0 ) );
		panel.add( copyButton, new GridBagConstraints( 4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 20, 5, 0 ), 0, 0 ) );

		panel.add( new JLabel( "Группа: " ), new GridBagConstraints( 5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 25, 5, 5 ), 0, 0 ) );
		panel.add( groups, new GridBagConstraints( 6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

		// The type row spans all seven columns of the bar, under the toggles and the group combo.
		panel.add( extPanel, new GridBagConstraints( 0, 1, 7, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		return panel;
	}

	/**
	 * Builds the copy card: the source-contract list and the pattern list on the left, and the
	 * parameter list with an all/filled filter on the right. Below them are the replace, add and
	 * return buttons.
	 */
	private void initCopyPanel()
	{
		JButton returnButton = new JButton( " К списку параметров " );
		returnButton.addActionListener( ( e ) -> tableLayout.show( tablePanel, "param" ) );

		JButton copyReplaceButton = new JButton( " Копировать (с заменой) " );
		copyReplaceButton.addActionListener( ( e ) -> copyParameters( "replace" ) );

		JButton copyAddButton = new JButton( " Копировать (добавить не заполненые) " );
		copyAddButton.addActionListener( ( e ) -> copyParameters( "add" ) );

		contractPanel = new TitleJList( "Договоры" );
		contractPanel.getList().addListSelectionListener( event -> 
			{
				// Reacts once per finished selection by loading the chosen contract's parameters.
				if ( !event.getValueIsAdjusting() )
					getParameterList();
			} );

		patternPanel = new TitleJList( "Шаблоны" );
		patternPanel.getList().addListSelectionListener( event -> {
			// Applies a pattern only on events marked as adjusting, such as a selection made with
			// the mouse. The non-adjusting event from setSelectedIndex(0) in getParameterList does
			// not check parameters. The "pids" attribute is parsed into a set of ids.
			if ( event.getValueIsAdjusting() )
			{
				BGUListItem listItem = (BGUListItem) patternPanel.getList().getSelectedValue();
				setSelectedParameterList( Utils.toIntegerSet( ((String) listItem.getAttribute( "pids" )) ) );
			}
		} );

		// Changing the all/filled filter rebuilds the parameter list for the selected contract.
		ActionListener filterActionListener = ( e ) -> getParameterList();
		JRadioButton allButton = new ParamRadioButton( "все", "all", false, filterActionListener );
		// This local radio button hides the field of the same name inside this method.
		// buttonGroupParam's selection supplies "all" or "filled" to getParameterList.
		JRadioButton filledButton = new ParamRadioButton( "только заполненые", "filled", true, filterActionListener );

		buttonGroupParam = new ButtonGroup();
		buttonGroupParam.add( allButton );
		buttonGroupParam.add( filledButton );

		JPanel filterPanel = new JPanel( new GridBagLayout() );
		filterPanel.add( allButton, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		filterPanel.add( filledButton, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.VERTICAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

		paramList = new BGControlPanelListSelect( false );

		JPanel paramPanel = new JPanel( new GridBagLayout() );
		paramPanel.setBorder( new BGTitleBorder( "Параметры" ) );
		paramPanel.add( filterPanel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		paramPanel.add( paramList, new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		JPanel buttonPanel = new JPanel( new GridBagLayout() );
		buttonPanel.add( copyReplaceButton, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		buttonPanel.add( copyAddButton, new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
		buttonPanel.add( returnButton, new GridBagConstraints( 2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.VERTICAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

		// Contracts go top-left and patterns bottom-left. The parameter panel spans both rows on
		// the right, with the buttons below it.
		JPanel panel = new JPanel( new GridBagLayout() );
		panel.add( contractPanel, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.5, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( paramPanel, new GridBagConstraints( 1, 0, 1, 2, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( patternPanel, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.5, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( Box.createHorizontalGlue(), new GridBagConstraints( 0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
		panel.add( buttonPanel, new GridBagConstraints( 1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

		tablePanel.add( panel, "copy" );
		// The pattern list is fetched once, when the card is first built.
		getContractParameterCopyPatternList();

		initCopyPanle = true;
	}

	/**
	 * Copies the parameters selected in paramList from the selected source contract into the
	 * current one. The mode is "replace" or "add", matching the button that was pressed. On
	 * success it returns to the table and reloads it.
	 */
	protected void copyParameters(String mode)
	{

		BGUListItem item = (BGUListItem) contractPanel.getList().getSelectedValue();
		if ( item == null )
		{
			ClientUtils.showErrorMessageDialog( "Выберите договор" );
			return;
		}

		tryCall( () -> {
			// Ids of the selected parameter items. If nothing is selected, the empty list is sent
			// as it is.
			List<Integer> pids = paramList.getList().getSelectedValuesList().stream().map( a -> a.getId() ).toList();
			final ContractService contractService = getWebService( ContractService.class, 0 );
			contractService.contractParametersCopy( item.getId(), getContractId(),
					pids, mode );
			tableLayout.show( tablePanel, "param" );

			trySetData();
		} );
	}

	/**
	 * Asks for confirmation, then asks the server to clear the history of the parameter last
	 * loaded into the history card. The history is reloaded only when the reply status passes
	 * checkStatus.
	 */
	protected void clearContractHistory()
	{
		// 0 is JOptionPane.OK_OPTION, so Cancel or closing the dialog does nothing.
		if ( JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(),
				"Вы уверены, что хотите очистить историю данного параметра?", "Подтверждение",
				JOptionPane.OK_CANCEL_OPTION ) == 0 )
		{
			Request request = new Request().setModule( "contract" ).setAction( "ClearParameterHistory" )
					.setAttribute( "cid", getContractId() ).setAttribute( "pid", selectedPid )
					.setAttribute( "pt", selectedPt );
			Document doc = TransferManager.getDocument( request );
			if ( ClientUtils.checkStatus( doc ) )
				renewHistoryTable( selectedPid, selectedPt );
		}
	}

	/**
	 * Loads the copy patterns. Each list item carries its parameter ids in the "pids" attribute.
	 */
	protected void getContractParameterCopyPatternList()
	{
		Request request = new Request().setModule( "contract" ).setAction( "GetContractParameterCopyPatternList" );

		Document doc = TransferManager.getDocument( request );
		if ( ClientUtils.checkStatus( doc ) )
		{
			tryCall( () -> {
				List<BGUListItem> items = new ArrayList<>();
				// The first entry means no pattern. Its "pids" value of "0" matches no item unless
				// a parameter has id 0, so choosing it unchecks the items.
				items.add( new BGUListItem( 0, "Без шаблона" ).setAttribute( "pids", "0" ) );

				XMLUtils.selectElements( doc, "//data/list/item" ).forEach( ( itemElement ) -> {
					String value = itemElement.getAttribute( "value" );
					if ( Utils.isBlankString( value ) )
						value = "н/з";

					// Every pattern item gets id 0, so patterns are told apart only by position
					// and the "pids" attribute.
					items.add( new BGUListItem( 0, itemElement.getAttribute( "title" ) ).setAttribute( "pids",
							itemElement.getAttribute( "pids" ) ) );
				} );

				patternPanel.getList().setData( items );
			} );
		}
	}

	/**
	 * Fills paramList with the source contract's parameters, each shown as its title and value. It
	 * then selects the first pattern entry, which does not check any items.
	 */
	protected void getParameterList()
	{
		BGUListItem listItem = (BGUListItem) contractPanel.getList().getSelectedValue();
		if ( listItem != null )
		{
			int contractId = listItem.getId();
			tryCall( () -> {
				String actionCommand = buttonGroupParam.getSelection().getActionCommand();
				List<BGUListItem> listItems = new ArrayList<>();
				final ContractService contractService = getWebService( ContractService.class, 0 );
				contractService.contractParameterList( contractId ).forEach( ( a ) -> {
					String value = a.getValue();

					if ( Utils.isBlankString( value ) )
						value = "н/з";

					// Blank values become "н/з". In "filled" mode those items are dropped.
					// Example: a value of "" becomes "н/з" and is left out. A value that is
					// literally "н/з" is dropped as well.
					if ( actionCommand.equals( "all" ) || (!value.equals( "н/з" )) )
						listItems.add(
									new BGUListItem( a.getId(), "<html>" + a.getTitle() + ":  <i>" + value + "</i></html>" ) );
				} );

				paramList.getList().setData( listItems );
				patternPanel.getList().setSelectedIndex( 0 );
			} );
		}
	}

	/**
	 * Marks each parameter item selected exactly when its id is in pids, and does nothing while no
	 * pattern is selected. The repaint is needed because item flags change without a model event.
	 */
	protected void setSelectedParameterList(Set<Integer> pids)
	{
		BGUListItem patternItem = (BGUListItem) patternPanel.getList().getSelectedValue();
		if ( patternItem != null )
		{
			paramList.getList().getData().forEach( a -> a.setSelected( pids.contains( a.getId() ) ) );
			paramList.getList().repaint();
		}
	}

	/**
	 * Refreshes the customer panel, then asks for the contract's parameters. It adds "all"=1 in
	 * all mode and "list"=1 until the groups have been loaded. The reply is cached for local
	 * refiltering.
	 */
	public void setData()
			throws Exception
	{
		customerParamPanel.performAction( "refresh" );

		Request request = new Request().setModule( module ).setAction( "ContractParameters" )
				.setContractId( getContractId() );

		if ( "all".equals( buttonGroup2.getSelection().getActionCommand() ) )
			request.setAttribute( "all", "1" );

		if ( !isGet )
			request.setAttribute( "list", "1" );

		parametersDocument = TransferManager.getDocument( request );
		setDocument( parametersDocument );
	}

	@Override
	public void setDocument(Document doc)
			throws Exception
	{
		// A reply that fails checkStatus leaves the table and combo unchanged, and fl keeps its
		// current value.
		if ( !ClientUtils.checkStatus( doc ) )
			return;
		// Cleared before the combo selection changes, so groups_itemStateChanged ignores the event
		// and does not save the group back.
		fl = false;

		Element condel = XMLUtils.selectElement( doc, "//condel" );
		// pgid is the contract's current parameter group, or "0" when condel has no such
		// attribute.
		String pgid = XMLUtils.getAttribute( condel, "pgid", "0" );

		if ( !isGet )
		{
			List<KeyValue> groupItems = new ArrayList<>();
			for ( Element itemElement : XMLUtils.selectElements( doc, "//groups/item" ) )
			{
				groupItems.add( new KeyValue( itemElement.getAttribute( "id" ), itemElement.getAttribute( "title" ) ) );
			}
			groups.setData( groupItems );
			isGet = true;
		}

		groups.setSelectedItem(
				groups.getData().stream().filter( ( a ) -> a.getKey().equals( pgid ) ).findFirst().orElse( groups.getData().get( 0 ) ) );

		String button = null;
		if ( typesButton.isSelected() ) // filter by type only when the type panel is on
			button = buttonGroup1.getSelection().getActionCommand();

		// A null type means no type filtering. The filled flag is applied as well.
		tableContractParameters.setRowsData( XMLUtils.selectNode( doc, "//parameters" ), button,
				filledButton.isSelected() );
		fl = true;
	}

	/**
	 * When the user picks a group, the group is saved for the contract on the server and the whole
	 * panel is reloaded from it.
	 */
	private void groups_itemStateChanged(ItemEvent e)
	{
		if ( fl && e.getStateChange() == ItemEvent.SELECTED )
		{
			KeyValue item = (KeyValue) groups.getSelectedItem();

			tryCall( () -> {
				ContractService contractService = getWebService( ContractService.class, 0 );
				contractService.contractParameterGroupSet( getContractId(), Utils.parseInt( item.getKey() ) );

				setData();
			} );
		}
	}

	/**
	 * Loads the history asynchronously. selectedPid and selectedPt are set only after a load
	 * succeeds, so clearing always targets the history that is actually shown.
	 */
	private void renewHistoryTable(int parameterId, int parameterType)
	{
		Async.ofWithTry( () -> {
			ContractService contractService = getWebService( ContractService.class, 0 );
			historyTableModel.setData( contractService.contractParameterHistoryList( getContractId(), parameterId, parameterType ) );
			selectedPid = parameterId;
			selectedPt = parameterType;
		} );
	}

	private void tableContract_enterPressed()
	{
		int row = tableContractParameters.getSelectedRow();

		if ( row > -1 )
			openEditor( row );
	}

	/**
	 * Reacts only to the left button. A single click in column 2 opens the history card. A double
	 * click opens the editor. Swing delivers the first click of a double click with a count of 1,
	 * so a double click on column 2 shows the history first.
	 */
	private void tableContract_mouseClicked(MouseEvent e)
	{
		if ( !SwingUtilities.isLeftMouseButton( e ) )
			return;

		int row = tableContractParameters.getSelectedRow();

		if ( e.getClickCount() == 1 && row > -1 )
		{
			ContractParameterTableRow tr = (ContractParameterTableRow) tableContractParameters.getValueAt( row, 0 );

			int col = tableContractParameters.getSelectedColumn();

			// Type 10 has no history view.
			if ( col == 2 && tr.getParameterType() != 10 )
			{
				if ( !initHistoryPanel )
					initHistoryPanel();

				tableLayout.show( tablePanel, "history" );
				renewHistoryTable( tr.getParameterId(), tr.getParameterType() );
			}
		}
		else if ( e.getClickCount() == 2 && row > -1 )
			openEditor( row );
	}

	/**
	 * Opens the editor that matches the row's parameter type. Types 1 and 5 are changed in place
	 * and saved by the model listener. Type 10 and unlisted codes have no editor. After the
	 * switch, the tree-refresh event is published for every type, whether or not anything was
	 * saved.
	 */
	private void openEditor(int row)
	{

		ContractParameterTableRow tableRow = (ContractParameterTableRow) tableContractParameters.getValueAt( row, 0 );
		int parameterId = tableRow.getParameterId();

		ContractParamEditorData data = new ContractParamEditorData().setClientContext( getContext() )
				.setContractId( getContractId() ).setParameterId( tableRow.getParameterId() )
				.setParameterTitle( tableRow.getTitle() ).setEntityType( EntityType.CONTRACT_PARAMETER );

		switch ( tableRow.getParameterType() )
		{
			case 1:
				tableContractParameters.editCellAt( row, 1 );
				// Starts inline editing of the value cell. Committing the edit fires the model
				// listener, which saves the text.
				break; // текст
			case 2:
				new ContractParamAddressEditorDialog( "Редактор параметра типа \"Адрес\"", data ).open();
				break;
			case 3:
				new ContractParamEmailEditorDialog( "Редактор параметра типа \"E-mail\"", data ).open();
				break;
			case 4:
				new ContractParamServiceEditorDialog( "Редактор параметра типа \"Обслуживание договора\"", data ).open();
				break; //договоров
			case 5:
				// Flips the flag, for example TRUE to FALSE. setValueAt fires the model listener,
				// which saves it.
				tableContractParameters.setValueAt( ((Boolean) tableContractParameters.getValueAt( row, 1 )).booleanValue() ?
						Boolean.FALSE : Boolean.TRUE, row, 1 );
				break; // флаг
			case 6:
				// Gives the dialog the current value, parsed from the table's dd.MM.yyyy text.
				data.value = new EntityAttrDate(getContractId(), tableRow.getParameterId(), TimeUtils.parseDate((String) tableRow.getValue(), "dd.MM.yyyy"));
				new ContractParamDateEditorDialog( "Редактор параметра типа \"Дата\"", data ).open();
				break;
			case 7:
				new ContractParamListEditorDialog( "Редактор параметра типа \"Список\"", data ).open();
				break;
			case 8:
				DialogContractSelect dialog = new DialogContractSelect( true, true, 0 );
				// Only on "ok", and only the first selected contract is stored. The panel then
				// reloads. The dialog is disposed in every case.
				if ( "ok".equals( dialog.showDialog() ) )
				{
					String[] selected = dialog.getSelected();
					if ( selected != null && selected.length > 0 )
						tryCall( () -> {
							final ContractService contractService = getWebService( ContractService.class, 0 );
							contractService.contractParameterContractUpdate( getContractId(),
									new EntityAttrContract( getContractId(), parameterId, Utils.parseInt( selected[0] ),
											"" ) );
							setData();
						} );
				}
				dialog.dispose();
				break; // договор
			case 9:
				// Fetches the allowed phone formats before opening the dialog, and passes them to
				// it.
				tryCall( () -> {
					String formats = getWebService( ContractParameterService.class, 0 ).paramPhoneFormats();

					new ContractParamPhoneEditorDialog( "Редактор параметра типа \"Телефон\"", data, formats ).open();
				} );
				break;
			case 11:
				new ContractParamMultiListEditorDialog( "Редактор параметра типа \"Мультисписок\"", data ).open();
				break;
		}
		EventBus.publish( new UpdateContractTreeEvent( getModuleId(), getContractId() ) );
	}

	/**
	 * The two-argument init always throws. Callers must use the three-argument form, which also
	 * sets the contract id.
	 */
	@Deprecated
	@Override
	public void init(final String module, final int mid)
	{
		throw new UnsupportedOperationException( "Use init( JFrame frame, final String module, final int mid, final int cid )" );
	}

	/**
	 * Sets the module and module id, then the contract id.
	 */
	public void init(final String module, final int moduleId, final int contractId)
	{
		super.init( module, moduleId );
		super.setContractId( contractId );
	}

	@Override
	public void setContractId(int id)
	{
		super.setContractId( id );
	}

	/**
	 * Radio button that sets its text, selection, action command and listener in one constructor.
	 */
	private class ParamRadioButton
			extends JRadioButton
	{
		public ParamRadioButton(String text, String actionCommand, boolean selected, ActionListener actionListener)
		{
			super( text );

			setSelected( selected );
			setActionCommand( actionCommand );
			addActionListener( actionListener );
		}
	}

	/**
	 * Type filter button. It joins buttonGroup1 before setSelected, so selecting it deselects any
	 * type button selected earlier. It starts selected when its command equals the saved filter.
	 */
	private class TypeToggleButton
			extends JToggleButton
	{
		public TypeToggleButton(String text, String toolTipText, String actionCommand, String contractParametersFilter,
								ActionListener actionListener)
		{
			super( text );
			setToolTipText( toolTipText );
			setActionCommand( actionCommand );
			addActionListener( actionListener );
			buttonGroup1.add( this );
			setSelected( actionCommand.equals( contractParametersFilter ) );
		}
	}

	/**
	 * Bordered panel with a single-selection list in a scroll pane, used for the contract and
	 * pattern lists.
	 */
	private class TitleJList
			extends JPanel
	{

		private BGUList<BGUListItem> list = new BGUList<>();

		public TitleJList(String title)
		{
			setBorder( new BGTitleBorder( title ) );
			setLayout( new GridBagLayout() );
			setMinimumSize( new Dimension( 200, 100 ) );
			setPreferredSize( new Dimension( 350, 200 ) );
			add( new JScrollPane( list ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
			list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
			list.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
		}

		public BGUList<BGUListItem> getList()
		{
			return list;
		}
	}

	/**
	 * Table model for the history card, filled by renewHistoryTable.
	 */
	class HistoryTableModel
			extends BGTableModel<ContractParameterHistoryData>
	{
		public HistoryTableModel()
		{
			super( HistoryTableModel.class.getName() );
		}

		@Override
		protected void initColumns()
		{
			// The keys "when", "value" and "who" bind the columns to the history rows. The date
			// column has a fixed width of 180.
			this.addColumn( "Дата изменения", 180, 180, 180, "when", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
			this.addColumn( "Установленное значение", -1, -1, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT() );
			this.addColumn( "Кто изменил", 200, 200, 200, "who", true, HorizontalAlignmentTableCellRenderer.CENTER() );
		}
	}
}
