/*
 * Tab for editing contract patterns. The refresh action reloads the pattern list and keeps the
 * earlier choice when its id is still present. It gives each editor tab the reference data and
 * loads the chosen pattern's XML element into the tabs. The save action copies that element's
 * attributes into an UpdateContractPattern request, lets each tab add its own data, and reloads
 * after success. The pattern field is shared by both actions, so save works only after a
 * successful load.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;
import seltevo.billing.module.admin.TransferManager;

/**
 * Вкладка шаблонов договоров: обновление перечитывает список шаблонов и загружает выбранный шаблон
 * с сервера (XML-действие contract.ContractPattern) во вкладки редактора ({@link PatternBaseTabPanel});
 * "Сохранить" записывает его (contract.UpdateContractPattern) с полями, которые вкладки не
 * изменяют, и данными вкладок.
 */
public class ContractPatternEditor
	extends BGTabPanel
{
	public static final String TAB_ID = "contract_pattern_editor";

	private final BGUComboBox<IdTitle> patterns = new BGUComboBox<>();
	/**
	 * This list holds only the plugin tab; refresh and save go through every tab in it.
	 */
	private List<PatternBaseTabPanel> tabs;
	/**
	 * This is the pattern element from the last successful load, or null when none is loaded; save
	 * checks it.
	 */
	private Element pattern;

	public ContractPatternEditor()
	{
		super( TAB_ID, "Шаблоны договоров" );
	}

	@Override
	protected void jbInit()
	{
		patterns.setName( "pattern" );
		JButton open = new JButton( "Открыть" );
		open.setName( "open" );
		open.addActionListener( e -> performAction( "refresh" ) );
		JButton save = new JButton( "Сохранить" );
		save.setName( "save" );
		save.addActionListener( e -> performAction( "save" ) );
		JPanel top = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		top.add( new JLabel( "Шаблон:" ) );
		top.add( patterns );
		top.add( open );
		top.add( save );

		tabs = List.of( new PatternPluginTabPanel( null ) );
		JTabbedPane tabbedPane = new JTabbedPane();
		// The tabs are built before they are added and before refresh uses them. build runs only
		// once, so the later addNotify call does nothing.
		tabs.forEach( PatternBaseTabPanel::build );
		tabbedPane.addTab( "Плагины", tabs.get( 0 ) );

		setLayout( new BorderLayout() );
		add( top, BorderLayout.NORTH );
		add( tabbedPane, BorderLayout.CENTER );
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh( this, e -> {
			ContractPatternService service = getContext().getPort( ContractPatternService.class );
			// The current choice is remembered before setData replaces the items, so it can be
			// matched by id afterwards.
			IdTitle selected = (IdTitle)patterns.getSelectedItem();
			List<IdTitle> items = service.contractPatterns( true );
			patterns.setData( items );
			// The choice is restored by id because the reloaded items are new objects. If the old
			// id is gone, the combo keeps whatever setData selected.
			items.stream().filter( item -> selected != null && item.getId() == selected.getId() ).findFirst().ifPresent( patterns::setSelectedItem );
			for( PatternBaseTabPanel tab : tabs )
			{
				// patternDataGet is called once for each tab, so each tab receives its own result.
				tab.setData( service.patternDataGet() );
			}
			// The field and the tabs are cleared before loading. If the request fails or nothing
			// is selected, the tabs stay empty and save refuses to run.
			pattern = null;
			tabs.forEach( PatternBaseTabPanel::resetData );
			IdTitle item = (IdTitle)patterns.getSelectedItem();
			if( item != null )
			{
				Document doc = TransferManager.getDocument( new Request().setModule( "contract" ).setAction( "ContractPattern" ).setAttribute( "pid", item.getId() ) );
				// The element is read only when the response status passes; otherwise pattern
				// stays null.
				if( ClientUtils.checkStatus( doc ) )
				{
					pattern = XMLUtils.selectElement( doc, "/data/pattern" );
					for( PatternBaseTabPanel tab : tabs )
					{
						tab.setPatternData( pattern );
					}
				}
			}
		} );

		new DefaultAction( this, "save", "Сохранить" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e )
				throws Exception
			{
				// Without a loaded pattern, nothing is sent.
				if( pattern == null )
				{
					ClientUtils.showErrorMessageDialog( "Выберите шаблон" );
					return;
				}
				Request request = new Request().setModule( "contract" ).setAction( "UpdateContractPattern" );
				NamedNodeMap attributes = pattern.getAttributes();
				for( int i = 0; i < attributes.getLength(); i++ )
				{
					Attr attr = (Attr)attributes.item( i );
					// Every attribute of the loaded element is copied unchanged, except "id",
					// which is renamed "pid" to match the load request. For example, id="5"
					// becomes pid=5.
					request.setAttribute( "id".equals( attr.getName() ) ? "pid" : attr.getName(), attr.getValue() );
				}
				for( PatternBaseTabPanel tab : tabs )
				{
					// The first tab that returns false stops the save before the request is sent.
					if( !tab.setRequestData( request ) )
					{
						return;
					}
				}
				if( ClientUtils.checkStatus( TransferManager.getDocument( request ) ) )
				{
					// After a successful save, refresh reloads both the list and the saved pattern
					// from the server.
					performAction( "refresh" );
				}
			}
		};
	}

	/**
	 * При открытии вкладки загружаются шаблоны и первый из них.
	 */
	@Override
	public void init( String module, int mid )
	{
		super.init( module, mid );
		// Opening the tab runs refresh through setData, which fills the list and loads the
		// selected pattern.
		setData();
	}

	@Override
	public void setData()
	{
		performAction( "refresh" );
	}
}
