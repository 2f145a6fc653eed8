/*
 * Swing tab showing one module's tariff tree for one tariff plan. Refresh reloads the plan and
 * module lists and the tree last shown; Open loads the chosen pair through load, which also builds
 * the ModuleTariffConfig that New uses for allowed child types and node classes. Server requests
 * go through execute, and Edit stores data through the node's own saveData.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.model.IdTitle;
import seltevo.billing.module.admin.TransferManager;

/**
 * Вкладка дерева тарифа: дерево модуля, выбранного вместе с тарифным планом ("Открыть"), загружается
 * с сервера с описанием дерева модуля ({@link ModuleTariffConfig}), которое задаёт классы его узлов.
 * Обновление перечитывает планы, модули и открытое дерево. "Новый" добавляет под выбранный узел
 * узел типа, который описание дерева разрешает под ним. Двойной щелчок или "Редактировать"
 * открывает редактор данных выбранного узла; данные сохраняются на сервере.
 */
public class TariffTree
	extends BGTabPanel
{
	public static final String TAB_ID = "tariff_tree";

	/**
	 * Open reads the selections of these combos, while Refresh reloads from shownPlan and
	 * shownModule instead.
	 */
	private final BGUComboBox<IdTitle> plans = new BGUComboBox<>();
	private final BGUComboBox<IdTitle> modules = new BGUComboBox<>();
	/**
	 * Starts with a null root, so New and Edit find no node until a tree is loaded.
	 */
	private final DefaultTreeModel model = new DefaultTreeModel( null );
	private final JTree tree = new JTree( model );
	/**
	 * План и модуль показанного дерева; null - дерево не открыто.
	 */
	private IdTitle shownPlan;
	private IdTitle shownModule;
	/**
	 * Set by load from the server reply; the New action reads allowed child types and creates
	 * nodes through it.
	 */
	private ModuleTariffConfig config;

	public TariffTree()
	{
		super( TAB_ID, "Дерево тарифа" );
	}

	@Override
	protected void jbInit()
	{
		plans.setName( "plan" );
		modules.setName( "module" );
		JButton open = new JButton( "Открыть" );
		open.setName( "open" );
		open.addActionListener( e -> performAction( "open" ) );
		JPanel top = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		top.add( new JLabel( "Тарифный план:" ) );
		top.add( plans );
		top.add( new JLabel( "Модуль:" ) );
		top.add( modules );
		top.add( open );

		// Each node draws itself through getView; an exception there becomes a label with the node
		// text and the error message, so one bad node does not stop painting.
		tree.setCellRenderer( ( JTree t, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean focus ) -> {
			Component view;
			try
			{
				view = ((TariffTreeNode)value).getView();
			}
			catch( Exception e )
			{
				view = new JLabel( String.valueOf( value ) + " - " + e.getMessage() );
			}
			if( view instanceof JComponent component )
			{
				// Opaque only when selected, so the selection colour is painted only behind
				// selected nodes.
				component.setOpaque( selected );
				component.setBackground( UIManager.getColor( "Tree.selectionBackground" ) );
			}
			return view;
		} );
		BGSwingUtilites.handleLDMouseClicked( tree, e -> performAction( "edit" ) );

		setLayout( new BorderLayout() );
		add( top, BorderLayout.NORTH );
		add( BGSwingUtilites.wrapBorder( new JScrollPane( tree ), " Дерево модуля " ), BorderLayout.CENTER );
	}

	@Override
	protected void initActions()
	{
		new BGActionRefresh( this, e -> {
			TariffService service = getContext().getPort( TariffService.class );
			setData( plans, service.tariffPlanTitles() );
			setData( modules, service.tariffModulesList() );
			// A refresh reloads the tree last opened, not the current combo choices.
			if( shownPlan != null )
			{
				load( shownPlan, shownModule );
			}
		} );

		new DefaultAction( this, "open", "Открыть" )
		{
			@Override
			public void actionPerformedImpl( ActionEvent e )
				throws Exception
			{
				if( plans.getSelectedItem() == null || modules.getSelectedItem() == null )
				{
					ClientUtils.showErrorMessageDialog( "Выберите тарифный план и модуль" );
					return;
				}
				load( (IdTitle)plans.getSelectedItem(), (IdTitle)modules.getSelectedItem() );
			}
		};

		new BGActionNew( this, e -> {
			if( !(tree.getLastSelectedPathComponent() instanceof TariffTreeNode parent) )
			{
				ClientUtils.showErrorMessageDialog( "Выберите узел" );
				return;
			}
			// Maps each allowed child type to its title; config is set because a node can only be
			// selected after load.
			Map<String, String> types = config.getType_TitleChilds( parent.getType() );
			if( types.isEmpty() )
			{
				ClientUtils.showErrorMessageDialog( "Под узел \"" + parent + "\" узлы не добавляются" );
				return;
			}
			// With one allowed type it is taken without asking; otherwise a cancelled dialog
			// returns null, which matches no entry, so nothing is added.
			Object title = types.size() == 1 ? types.values().iterator().next()
				: JOptionPane.showInputDialog( this, "Тип узла:", "Новый узел", JOptionPane.QUESTION_MESSAGE, null, types.values().toArray(), null );
			for( Map.Entry<String, String> type : types.entrySet() )
			{
				// Types are matched back by title, so if two types share a title the first in map
				// order is used.
				if( type.getValue().equals( title ) )
				{
					TariffTreeNode node = config.createNodeByType( type.getKey() );
					// The node is created on the server first, and the code it returns is passed
					// to init along with the parent.
					node.init( createNode( parent.getMtree(), type.getKey(), parent.getId() ), parent.getMtree(), type.getKey(), this, config, parent, null );
					// The node's index under parent after init is reported so the model draws the
					// new child, and the parent path is expanded to show it.
					model.nodesWereInserted( parent, new int[] { parent.getIndex( node ) } );
					tree.expandPath( new TreePath( parent.getPath() ) );
					return;
				}
			}
		} );

		new BGActionEdit( this, e -> {
			if( !(tree.getLastSelectedPathComponent() instanceof TariffTreeNode node) )
			{
				ClientUtils.showErrorMessageDialog( "Выберите узел" );
				return;
			}
			if( !node.isEditable() )
			{
				ClientUtils.showErrorMessageDialog( "Узел \"" + node + "\" не редактируется" );
				return;
			}
			// getEditorPanel is called before loadData, which then fills the panel's fields from
			// the node's data.
			JPanel editor = node.getEditorPanel();
			node.loadData();
			new BGEditorDialog<TariffTreeNode>( "Узел: " + node, node )
			{
				@Override
				public void doDialogPanel()
				{
					panel.add( editor, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets( 0, 0, 0, 0 ), 0, 0 ) );
				}

				@Override
				public boolean doApply()
					throws Exception
				{
					// serializeData copies the edited values into the node before saveData stores
					// them, and nodeChanged redraws the node's view.
					node.serializeData();
					node.saveData();
					model.nodeChanged( node );
					return true;
				}
			}.open();
		} );
	}

	/**
	 * Элементы списка combo - items; выбранный элемент остаётся выбранным, если он есть среди них.
	 */
	private static void setData( BGUComboBox<IdTitle> combo, List<IdTitle> items )
	{
		IdTitle selected = (IdTitle)combo.getSelectedItem();
		combo.setData( items );
		// Matched by id, so an item renamed on the server stays selected: a plan with id 7 stays
		// selected if the new list has id 7; with no earlier selection nothing is chosen.
		items.stream().filter( item -> selected != null && item.getId() == selected.getId() ).findFirst().ifPresent( combo::setSelectedItem );
	}

	/**
	 * Загружает дерево модуля module тарифного плана plan (у плана без дерева модуля оно создаётся).
	 */
	private void load( IdTitle plan, IdTitle module )
		throws Exception
	{
		// The old tree is cleared before the request, so a failed load leaves the tree empty.
		model.setRoot( null );
		// Plan and module are recorded before the request, so a later refresh retries them even if
		// this load fails.
		shownPlan = plan;
		shownModule = module;
		Document doc = execute( new Request().setModule( "tariff" ).setAction( "ModuleTariffTree" ).setAttribute( "tpid", plan.getId() )
			.setAttribute( "mid", module.getId() ) );
		// mtree is the module tree code read from the reply, with 0 passed to parseInt as the
		// default.
		int mtree = Utils.parseInt( XMLUtils.selectText( doc, "/data/mtree/@id" ), 0 );
		Map<Integer, List<Element>> nodes = new LinkedHashMap<>();
		for( Element item : XMLUtils.selectElements( doc, "/data/mtree/item" ) )
		{
			// Items are grouped by their parent attribute; LinkedHashMap keeps parents in order of
			// first appearance, and each list keeps document order.
			nodes.computeIfAbsent( Utils.parseInt( item.getAttribute( "parent" ), 0 ), key -> new ArrayList<>() ).add( item );
		}
		config = new ModuleTariffConfig( doc );
		model.setRoot( config.getRootNode( mtree, nodes, this ) );
		// getRowCount grows as rows expand, so this loop also reaches and expands nested rows,
		// opening the whole tree.
		for( int row = 0; row < tree.getRowCount(); row++ )
		{
			tree.expandRow( row );
		}
	}

	/**
	 * Создаёт на сервере узел типа type потомком узла parent (0 - корень) дерева модуля mtree.
	 *
	 * @return код узла
	 */
	public int createNode( int mtree, String type, int parent )
	{
		Document doc = execute( new Request().setModule( "tariff" ).setAction( "AddModuleTariffTreeNode" ).setAttribute( "mtree", mtree )
			.setAttribute( "type", type ).setAttribute( "parent", parent ) );
		return Utils.parseInt( XMLUtils.selectText( doc, "/data/node/@id" ), 0 );
	}

	/**
	 * Сохраняет данные узла node на сервере.
	 */
	public void updateNode( TariffTreeNode node )
	{
		execute( new Request().setModule( "tariff" ).setAction( "UpdateModuleTariffTreeNode" ).setAttribute( "mtree", node.getMtree() )
			.setAttribute( "id", node.getId() ).setAttribute( "data", node.getData() ) );
	}

	/**
	 * Ответ сервера на request; ответ с ошибкой - исключение с её текстом.
	 */
	private static Document execute( Request request )
	{
		Document doc = TransferManager.getDocument( request );
		// Any status other than "ok", including a missing attribute, becomes an
		// IllegalStateException carrying the trimmed text of the reply's root element.
		if( !"ok".equals( doc.getDocumentElement().getAttribute( "status" ) ) )
		{
			throw new IllegalStateException( doc.getDocumentElement().getTextContent().trim() );
		}
		return doc;
	}

	/**
	 * При открытии вкладки загружаются планы и модули.
	 */
	@Override
	public void init( String module, int mid )
	{
		super.init( module, mid );
		// Opening the tab runs the refresh action, which loads the plan and module lists.
		setData();
	}

	@Override
	public void setData()
	{
		// setData, newItem and editItem send the tab's standard commands to the refresh, new and
		// edit actions.
		performAction( "refresh" );
	}

	@Override
	public void newItem()
	{
		performAction( "new" );
	}

	@Override
	public void editItem()
	{
		performAction( "edit" );
	}
}
