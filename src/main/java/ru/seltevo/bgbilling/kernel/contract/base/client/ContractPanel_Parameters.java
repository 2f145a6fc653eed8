/*
 * Builds the contract editor's main panel: a header with the contract title, ID, customer block
 * and validity period, and below it a split pane with a two-column name/value tree on the left and
 * a card panel on the right that shows the sub-panel of the selected node. The constructor creates
 * tree nodes from the fixed KEY set and from plugin extensions, attaches them in the order given
 * by a setup string, and registers each in treeNodeMap, the lookup that all later filling and
 * refreshing goes through. setData loads contract info from the server and fills node values,
 * rebuilds module, tariff, script and label children, and sets balance figures. Selecting a node
 * runs tree_valueChanged, which makes that node's sub-panel current and initializes it;
 * balanceModeChanged moves the selection without rebuilding the panel. Item commands and unknown
 * actions are forwarded to subPanelCurrent.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.table.BGTreeNode;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriod;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGTreeTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.tree.DefaultTreeTableModel;
import ru.seltevo.bgbilling.client.common.table.tree.TreeTableModel;
import ru.seltevo.bgbilling.client.event.CustomerPanelReinitEvent;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.client.ContractSubPanel_Balance;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService;
import ru.seltevo.bgbilling.kernel.contract.base.client.dialog.ContractTitleEditorDialog;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelType;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.contract.limit.client.ContractSubPanel_Limit;
import ru.seltevo.bgbilling.kernel.contract.period.client.ContractSubPanel_Period;
import ru.seltevo.bgbilling.kernel.contract.status.client.ContractSubPanel_Status;
import ru.seltevo.bgbilling.kernel.customer.client.CustomerPropertyDialog;
import ru.seltevo.bgbilling.kernel.customer.client.CustomerSelectDialog;
import ru.seltevo.bgbilling.kernel.customer.client.account.CustomerAccountDialog;
import ru.seltevo.bgbilling.kernel.customer.client.parameter.FillParametersByINNDialog;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginClient;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.Period;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

/**
 * Панель диалога списка формируется на основе дерева.
 * Элементы реагируют на выбор, чтобы показать функциональную панель справа.
 */
public class ContractPanel_Parameters extends ContractPanel
	implements ActionListener, PropertyChangeListener, EventSubscriber<UpdateContractTreeEvent>
{
	/**
	 * Список идентификаторов для пунктов меню
	 */
	private enum KEY
	{
		/**
		 * Each constant's toString() is both the key in treeNodeMap and the token matched in the
		 * tree-order setup string, so renaming one changes both at once. Declaration order gives
		 * the default tree order and also the order in which setContractInfo expands the fixed
		 * nodes.
		 */
		parameters,
		objects,
		hierarchy,
		status,
		period,
		limit,
		mode,
		face,
		balance,
		bonus,
		tariff,
		modules,
		web,
		groups,
		script,
		addAction,
		memo
    }

	/**
	 * Ключи балансов
	 */
	private static final String KEY_BALANCE_0      = "balance_0";
	/**
	 * The digit in each key equals the "mode" attribute of the balance sub-node stored under it,
	 * e.g. KEY_BALANCE_3 is the "Входящий остаток" node created with mode 3. balanceModeChanged
	 * maps a mode string back to these keys.
	 */
	private static final String KEY_BALANCE_1      = "balance_1";
	private static final String KEY_BALANCE_2      = "balance_2";
	private static final String KEY_BALANCE_3      = "balance_3";
	private static final String KEY_BALANCE_4      = "balance_4";
	private static final String KEY_BALANCE_5      = "balance_5";
	private static final String KEY_BALANCE_6      = "balance_6";
	private static final String KEY_BALANCE_7      = "balance_7";
	/**
	 * No node exists under this key until setContractInfo first receives a non-empty "outSaldo";
	 * that node then gets mode 4, the same mode as KEY_BALANCE_4.
	 */
	private static final String KEY_BALANCE_OUTSALDO = "balance_OutSaldo";

	/**
	 * 0 - физ, 1 - юр.
	 */
	private int face = 0;
	
	/**
	 * Сведения о дочерних договорах
	 */
	private HashMap<Integer, Contract> contractMap;

	/** Модель дерева */
	private DefaultTreeTableModel<BGTreeNode> model =
        new DefaultTreeTableModel<>(
                new BGTreeNode("root", null),
                new String[]{" ", " "},
                new Class[]{ TreeTableModel.class, String.class },
                new DefaultTreeTableModel.GetTreeNodeFromElement<BGTreeNode>() {
                    // Returns null for every element; all nodes in this panel are created
                    // explicitly with BGTreeNode constructors and attached with addChild.
                    @Override
                    public BGTreeNode getFromElement(final Element el) {
                        return null;
                    }
                }
            )
        {
            // Editability is decided per node by BGTreeNode.isEditable; anything that is not a
            // BGTreeNode is read-only.
            public boolean isCellEditable(Object node, int column) {
                return node instanceof BGTreeNode && ((BGTreeNode) node).isEditable();
            }
	    };

	/** Дерево */
	private BGTreeTable tree =
		new BGTreeTable(model)
		{
			/**
			 * Формируем дерево с заданием стилей для оформления ячеек слева и справа. Используется для правильного отображения двух колонок:
			 * имя и значение. Значения рендерятся с выравниванием по правому краю.
			 */
			@Override
			public TableCellRenderer getCellRenderer(int row, int column)
			{
				// Column 1 holds values: BigDecimal values (balance sums, limit) get the decimal
				// renderer, other values are right-aligned. Column 0 keeps the table's default
				// renderer, right-aligned when it is a JLabel.
				TableCellRenderer renderer = null;
				if (column == 1 && getValueAt(row, column) instanceof BigDecimal)
				{
				    renderer = DecimalTableCellRenderer.DEFAULT();
				}
				else if (column == 1)
				{
				    renderer = HorizontalAlignmentTableCellRenderer.RIGHT();
				}
				else
				{
				    renderer = super.getCellRenderer(row,column);
				    if (renderer instanceof JLabel)
					((JLabel)renderer).setHorizontalAlignment(SwingConstants.RIGHT);
				}
				// The fallback applies only when super.getCellRenderer returned null in the branch
				// above, so it asks super once more.
				return renderer != null ? renderer : super.getCellRenderer(row,column);
			}
		};

	/**
	 * Maps string keys (KEY names, plugin keys from resources, KEY_BALANCE_* keys) to nodes.
	 * Plugin nodes are registered here before the tree is built, but are attached only if their
	 * key appears in the order string; lookups elsewhere check containsKey so keys missing from
	 * the configured order are skipped.
	 */
	private Map<String, BGTreeNode> treeNodeMap = new HashMap<>();

	/** Текущий узел дерева */
	private BGTreeNode currentNode = null;

	/** Вершина всего дерева */
	private BGTreeNode treeTopNode;

	/** Даты для управления интервалом действия договора */
	private BGControlPanelPeriod contractPeriod = new BGControlPanelPeriod();

	/** CardLayout */
	private CardLayout cardLayout1 = new CardLayout();

	/** Правая панель с полями с возможностью редактирования */
	private JPanel rightPanel = new JPanel(cardLayout1);

	/** Удалить/восстановить */
	private JCheckBox cbDel = new JCheckBox("Скрытый");

	/** Панель параметров */
	private JPanel paramPanel = new JPanel(new GridBagLayout());

	/** Заголовок/Комментарий */
	private BGButton titleChange = null;

	/** ID */
	private BGTextField contractId = null;

	/**
	 * While false, the tree selection listener ignores events; balanceModeChanged clears it around
	 * a programmatic selection so the balance sub-panel is not re-created.
	 */
	private boolean balanceMode = true;
	/**
	 * Assigned in jbInit from a background task; setContractInfo reads it through get() to turn
	 * domainId into a title.
	 */
	private Supplier<Directory<Domain>> domainDirectory;
	/**
	 * Filled through getContractService().
	 */
	private ContractService contractService = null;
    /**
     * Holds two cards, "customerNo" and "customerData"; setCustomerPanel switches between them by
     * customer ID.
     */
    private JPanel customerPanel = null;
    /**
     * Shows the linked customer ID; setCustomerPanel writes it.
     */
    private BGTextField customeIdLabel = new BGTextField(6);
    /**
     * Shows the customer account number formatted by setCustomerAccount; clicking it opens the
     * account dialog.
     */
    private JButton customerAccountNumber = new JButton("");
    
    /**
     * Filled through getCustomerService().
     */
    private CustomerService customerService;
    
    /**
     * Null until the first selection is handled in tree_valueChanged; newItem, editItem,
     * deleteItem, setData and unrecognised action commands all call into it.
     */
    ContractSubPanel subPanelCurrent = null;

    /**
     * Order matters: jbInit builds the components and fills the model's root, treeTopNode is taken
     * from the model, and only then does addTreeNode attach nodes to it.
     */
    public ContractPanel_Parameters(final ContractEditor editor)
	{
		init(editor);
		jbInit();

		// Must be assigned before any addTreeNode call, since that method attaches every new
		// top-level node to treeTopNode.
		treeTopNode = (BGTreeNode)model.getRoot();

		// Формируем порядок узлов дерева по умолчанию
		StringBuilder defaultTreeNodeOrder = new StringBuilder();
		// Default order lists every KEY name in declaration order, each followed by a space, e.g.
		// "parameters objects hierarchy ... memo ", and is used when the setup has no
		// "dbinfo.contract.tree.order".
		for (KEY value : KEY.values())
		{
		    defaultTreeNodeOrder.append(value).append(" ");
		}

		// Добавляем пункты с панелями из плагинов
		for(BGPlugInElement extension : BGPluginManagerClient.getManager().getExtensions(
			"seltevo.billing.module.contract.ContractPanel_Parameters", true))
		{
			// Each <panel> element of an extension yields one node: "key" is resolved through the
			// plugin's resource strings, "class" names the sub-panel class, and "defTitle" becomes
			// the node title.
			Element ext = extension.getElement();
		    BGPluginClient plugin = (BGPluginClient)extension.getPlugin();

			NodeList panels = ext.getElementsByTagName("panel");
			for (int j = 0; j < panels.getLength(); j++)
			{
				Element element = (Element)panels.item(j);

				// tryCall takes a body that may throw, such as Class.forName failing to find the
				// class, or asSubclass rejecting a class that does not extend ContractSubPanel;
				// such a node is then not registered.
				tryCall(() -> {
					String key = plugin.getResourceString(element.getAttribute("key"));
					String className = element.getAttribute("class");
                    String defTitle = element.getAttribute("defTitle");

                    String icon = null;
                    // Only the resolved key "bonus" gets its own icon; every other plugin node is
                    // created with a null icon.
                    if(key.equals("bonus")) icon = "fugue/cake.png";
                    treeNodeMap.put(key, new BGTreeNode(defTitle, "", Class.forName(className).asSubclass(ContractSubPanel.class), icon));
                });
			}
		}

		// The setup value may reorder or omit nodes; tokens are separated by single spaces.
		String treeNodeOrder =
			setup.get("dbinfo.contract.tree.order", defaultTreeNodeOrder.toString());

	    // Each token is trimmed and compared with the fixed keys, then with registered plugin
	    // keys; a token matching neither is ignored. Repeating a fixed token adds a second node
	    // and the map keeps the newer one.
	    String[] treeNodeOrderArray = treeNodeOrder.split(" ");
	    for(String treeNodeName : treeNodeOrderArray)
	    {
	        treeNodeName = treeNodeName.trim();

	        if(treeNodeName.equals(KEY.parameters.toString()))
	        {
	        	// setCurrentNode keeps only the first node passed, so the first recognised fixed
	        	// token becomes the panel shown on start.
	        	setCurrentNode(
					addTreeNode(KEY.parameters.toString(), "Параметры договора",
							"", ContractSubPanel_Parameters.class, "silk/cog.png"));
		    }
	        else if(treeNodeName.equals(KEY.objects.toString()))
	        {
	        	setCurrentNode(
					addTreeNode(KEY.objects.toString(), "Объекты договора",
							"", ContractSubPanel_Objects.class, "fugue/wooden-box.png"));
	        }
	        else if(treeNodeName.equals(KEY.hierarchy.toString()))
	        {
	        	setCurrentNode(
	        			addTreeNode(KEY.hierarchy.toString(), "Иерархия договоров",
							"", ContractSubPanel_Hierarchy.class, "fugue/node-select-all.png"));
	        }
	        else if(treeNodeName.equals(KEY.status.toString()))
	        {
	        	setCurrentNode(
	            	addTreeNode(KEY.status.toString(), "Статус",
							"", ContractSubPanel_Status.class));
	        }
	        else if(treeNodeName.equals(KEY.limit.toString()))
	        {
	        	setCurrentNode(
	            	addTreeNode(KEY.limit.toString(), "Лимит",
							"", ContractSubPanel_Limit.class, "fugue/minus.png"));
	        }
	        else if(treeNodeName.equals(KEY.mode.toString()))
	        {
	        	setCurrentNode(
	            	addTreeNode(KEY.mode.toString(), "Режим",
							"", ContractSubPanel_Mode.class, "silk/wrench_orange.png"));
	        }
	        else if(treeNodeName.equals(KEY.face.toString()))
	        {
	        	setCurrentNode(
	            	addTreeNode(KEY.face.toString(), "Лицо",
							"", ContractSubPanel_Face.class, "user.png"));
	        }
	        else if(treeNodeName.equals(KEY.groups.toString()))
	        {
	        	setCurrentNode(
	            	addTreeNode(KEY.groups.toString(), "Группы и метки договора",
							"", ContractSubPanel_Group.class, "groups-main.png"));
	        }
	        else if(treeNodeName.equals(KEY.balance.toString()))
	        {
	        	// The balance node and its eight sub-nodes are each handed the same list instance,
	        	// which after the last addSubBalanceNode call holds all nine nodes.
	        	List<BGTreeNode> balanceGroupList = new ArrayList<>();
	        	
	        	BGTreeNode balance =
	        			addTreeNode(KEY.balance.toString(), "Баланс",
							"", ContractSubPanel_Balance.class, "coins_wrench.png");

	        	// позиционируем на вкладке с балансом 'входящий остаток'
	        	balance.setAttribute("mode", "3");
	        	
	        	// The parent joins the group before any sub-node, so it is the list's first entry.
	        	balanceGroupList.add(balance);
	        	balance.setGroupNode(balanceGroupList);

	        	setCurrentNode(
	        			balance);
	        	
	        	// Display order differs from mode numbers: incoming (3), income (0), accrual (2),
	        	// expense (1), refund (7), outgoing (4), reserve (5), available (6). These calls
	        	// rely on the balance node already being in treeNodeMap.
	        	addSubBalanceNode("Входящий остаток", 3, KEY_BALANCE_3, balanceGroupList);
	        	addSubBalanceNode("Приход", 0, KEY_BALANCE_0, balanceGroupList);
	        	addSubBalanceNode("Наработка", 2, KEY_BALANCE_2, balanceGroupList);
	        	addSubBalanceNode("Расход", 1, KEY_BALANCE_1, balanceGroupList);
	        	addSubBalanceNode("Возврат", 7, KEY_BALANCE_7, balanceGroupList);
	        	addSubBalanceNode("Исходящий остаток", 4, KEY_BALANCE_4, balanceGroupList);
	        	addSubBalanceNode("Резерв", 5, KEY_BALANCE_5, balanceGroupList);
	        	addSubBalanceNode("Доступная сумма", 6, KEY_BALANCE_6, balanceGroupList);
	        	
	        }
	        else if(treeNodeName.equals(KEY.tariff.toString()))
	        {
	        	setCurrentNode(
	            	addTreeNode(KEY.tariff.toString(), "Тарифные планы",
							"", ContractSubPanel_TariffPlan.class, "fugue/balance.png"));

	       }
	        else if(treeNodeName.equals(KEY.modules.toString()))
	        {
	        	setCurrentNode(
	            	addTreeNode(KEY.modules.toString(), "Модули",
							"", ContractSubPanel_Modules.class, "folder-block"));
	        	
            	// The modules root is given mid -1, so tree_valueChanged, which takes the module
            	// branch only for mid > 0, initializes it as an ordinary sub-panel.
            	treeNodeMap.get(KEY.modules.toString()).setAttribute("mid", "-1");
	        }
	        else if(treeNodeName.equals(KEY.web.toString()))
	        {
	        	BGTreeNode web =
	            	addTreeNode(KEY.web.toString(), "Web",
							"", ContractSubPanel_WebStat.class, "eath.gif");

	        	// These children get no treeNodeMap key, so setContractInfo never writes values
	        	// into them.
	        	web.addChild(new BGTreeNode("Пароль статистики", "", ContractSubPanel_Password.class, "silk/tag_green.png"));
	        	web.addChild(new BGTreeNode("Управление лимитом", "", ContractSubPanel_LimitManage.class, "silk/tag_green.png"));
	        	web.addChild(new BGTreeNode("Web-меню", "", ContractSubPanel_WebMenu.class, "silk/tag_green.png"));
                setCurrentNode(web);
			}
	        else if(treeNodeName.equals(KEY.script.toString()))
	        {
	        	setCurrentNode(
		    		addTreeNode(
		    				KEY.script.toString(), "Скрипт поведения",
							"", ContractSubPanel_Script.class));
		    }
	        else if(treeNodeName.equals(KEY.addAction.toString()))
	        {
	        	setCurrentNode(
	            		addTreeNode(KEY.addAction.toString(), "Доп. действия",
								"", ContractSubPanel_Additional.class, "fugue/arrow-turn-180-left.png"));
	        }
	        else if(treeNodeName.equals(KEY.memo.toString()))
	        {
	        	setCurrentNode(
                	addTreeNode(KEY.memo.toString(), "Примечания",
							"", ContractSubPanel_Note.class, "edit.png"));
	        }
	        else if(treeNodeName.equals(KEY.period.toString()))
	        {
	        	setCurrentNode(
                	addTreeNode(KEY.period.toString(), "Учетный период",
							"", ContractSubPanel_Period.class, "fugue/calendar-month.png"));
	        }
	        else if(treeNodeMap.containsKey(treeNodeName))
	        {
	            // A plugin node is attached only here, when its key appears in the order string;
	            // the model is told the root's children changed.
	            treeTopNode.addChild(treeNodeMap.get(treeNodeName));
	            model.fireTreeStructureChanged(treeTopNode);
			}
	    }

		if(treeNodeMap.containsKey(KEY_BALANCE_3))
				model.fireTreeStructureChanged(treeNodeMap.get(KEY_BALANCE_3));

		if(treeNodeMap.containsKey(KEY_BALANCE_4))
				model.fireTreeStructureChanged(treeNodeMap.get(KEY_BALANCE_4));


		// Скрываем корневой узел
		tree.getTree().setRootVisible(false);
		// Single selection keeps one current sub-panel; tree_valueChanged reads only the new lead
		// path.
		tree.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Включаем стили ячеек дерева
		tree.setDefaultRenderer(BigDecimal.class, DecimalTableCellRenderer.DEFAULT());
	    // Показываем панель текущего узла
		showPanel(currentNode);
	    // Листенер для отображения текущей ноды
		tree.getTree().getSelectionModel().addTreeSelectionListener(e->{
			// Programmatic selections made by balanceModeChanged run with balanceMode false and
			// are skipped here.
			if (balanceMode)
				tree_valueChanged(e);
		});
		// По умолчанию перемещаем курсор на первую строку
		TreeModel treeModel = tree.getTree().getModel();
		// Selecting the first row fires the listener above, so the first visible node's panel is
		// built and initialized. If the order starts with a plugin key, that row differs from
		// currentNode, which holds the first fixed node.
		if(treeModel.getChildCount(treeModel.getRoot()) > 0)
		{
			tree.getTree().getSelectionModel().setSelectionPath(new TreePath(((BGTreeNode)treeModel.getChild(treeModel.getRoot(), 0)).getPath()));
		}


		// Подписка на событие обновления договора
		EventBus.subscribe(UpdateContractTreeEvent.class, this);
	}

	/**
	 * Creates one balance sub-node with the given mode, gives it the shared group list, attaches
	 * it under the node stored for KEY.balance and registers it under key; that parent must
	 * already be in treeNodeMap.
	 */
	private BGTreeNode addSubBalanceNode
			(
					String title,
					int mode,
					String key,
					List<BGTreeNode> balanceGroupList
			)
	{
		BGTreeNode bgTreeNode = new BGTreeNode(title, "", ContractSubPanel_Balance.class, "coin.gif");

		bgTreeNode.setAttribute("mode", String.valueOf(mode));
		balanceGroupList.add(bgTreeNode);
		bgTreeNode.setGroupNode(balanceGroupList);
		treeNodeMap.get(KEY.balance.toString()).addChild(bgTreeNode);
		treeNodeMap.put(key, bgTreeNode);

		return bgTreeNode;
	}

    /**
     * Supplies the CustomerService port from getContext().getPort, storing it in customerService.
     */
    private CustomerService getCustomerService()
    {
        return Optional.ofNullable(customerService).orElse(customerService = (CustomerService) getContext().getPort(CustomerService.class));
    }
	
    /**
     * Registers this panel as listener for period changes and for the title and hidden-checkbox
     * buttons, then lays out the header above a split pane of tree and right panel.
     */
    private void jbInit()
	{
		contractPeriod.addPropertyChangeListener(this);
		// Заголовок/Комментарий
		titleChange = new BGButton("", "titleChange", this);
		titleChange.setToolTipText("Номер договора [ комментарий ]");
		// Удалить/восстановить
		cbDel.setActionCommand("cbDel");
		cbDel.addActionListener(this);
		// Стиль шрифта для заголовка договора
		Font font = titleChange.getFont();
		// Title font grows by 3 points and becomes bold only if the base size is below 12: 11
		// becomes bold 14, while 12 becomes plain 15.
		titleChange.setFont(
			font.getSize() < 12
				? font.deriveFont(Font.BOLD, font.getSize() + 3.0F)
				: font.deriveFont(font.getSize() + 3.0F));
		titleChange.setHorizontalAlignment(SwingConstants.LEFT);
		// ID договора
		contractId = new BGTextField();
		contractId.setEditable(false);
		contractId.setColumns(5);
		contractId.setHorizontalAlignment(SwingConstants.CENTER);
		contractId.setToolTipText("ID договора");
		// Скролл для дерева
		JScrollPane treeScroll = new JScrollPane(tree);
		treeScroll.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		// Панель с деревом и скрытый/открытый
		paramPanel.add(
			treeScroll,
			new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		paramPanel.add(
			cbDel,
			new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Осталось только соединить левую часть (дерево и скрытый) с правой частью (правая панель с деталями).
		// Для этого добавляем некий отступ перед правой панелью
		rightPanel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 0));
		// The minimum size lets the split pane shrink the right side to no less than 100 by 100
		// pixels.
		rightPanel.setMinimumSize(new Dimension(100, 100));
		// Наконец, добавляем в панель список и правую панель, которые раздвигаются построителем по краям.
		BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, paramPanel, rightPanel, 300L);
		// Так как имеем 2 различные панели: сверху - заголовок, снизу - дерево с деталями; то для всего этого хозяйства применяем
		// построитель BorderLayout и заполняем side-панели нужными нам значениями.
		this.setLayout(new BorderLayout(0, 3));
		this.add(getContractCustomerPeriodPanel(), BorderLayout.NORTH);
		this.add(splitPane, BorderLayout.CENTER);
		this.revalidate();
		// асинхронно загружаем справочник доменов
		this.domainDirectory = Async.of(() -> {
			Directory<Domain> dir = getDirectory(Domain.class, 0);
			dir.directoryItems();
			return dir;
		});
	}

	private javax.swing.JPanel getContractCustomerPeriodPanel()
	{
		// gridx++ places the three blocks left to right at columns 0, 1 and 2; only the contract
		// block has weightx 1, so it takes all extra width while the customer block and period
		// keep their preferred width.
		int gridx = 0;
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(getContractPanel(), new GridBagConstraints(gridx++, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(getCustomerPanel(), new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(contractPeriod, new GridBagConstraints(gridx++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		return panel;
	}

	private javax.swing.JPanel getContractPanel()
	{
		JPanel titlePanel = new JPanel(new GridBagLayout());
		titlePanel.setBorder(new BGTitleBorder(" Договор "));
		// Title button takes the stretchable cell; the ID field stays narrow beside it.
		titlePanel.add(titleChange, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		titlePanel.add(contractId, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
		return titlePanel;
	}

	private JPanel getCustomerPanel()
	{
	    // Also stores the panel in the field so setCustomerPanel can switch its cards later.
	    JPanel customerPanel = new JPanel(new CardLayout());
	    customerPanel.setBorder(new BGTitleBorder(" Клиент "));
	    customerPanel.add(getNoCustomerPanel(), "customerNo");
	    customerPanel.add(getCustomerDataPanel(), "customerData");
	    this.customerPanel = customerPanel;
        return customerPanel;
    }

    private JPanel getNoCustomerPanel()
    {
        // Shown in the "customerNo" card, next to buttons that link an existing customer or create
        // a new one.
        JLabel messageLabel = new JLabel(" не установлен ");
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        // The message font is 1.2 times the default size, e.g. 12 becomes 14.4.
        messageLabel.setFont(messageLabel.getFont().deriveFont(messageLabel.getFont().getSize2D()*1.2F));

        JButton newButton = new JButton("Создать");
        newButton.setToolTipText("Создать и подключить нового");
        // The action depends on face, set from "fc" in setContractInfo: 0 creates the customer at
        // once, 1 opens a popup offering manual creation or a lookup; any other value does
        // nothing.
        newButton.addActionListener(e->{
            // The lambda parameter shadows the contractId field. It creates a customer for the
            // given contract, reloads the customer block and tells other panels to reinitialize.
            Consumer<Integer> manual = contractId->tryCall(()->{
                getCustomerService().customerNewSet(contractId);
                setCustomerPanel();
                EventBus.publish(new CustomerPanelReinitEvent(contractId));
            });
            if(ContractPanel_Parameters.this.face == 0)
            {
                manual.accept(getContext().getContractId());
            }
            else if(ContractPanel_Parameters.this.face == 1)
            {
                // The popup is placed under the button and shifted left by half its width, e.g. a
                // 90-pixel button gives x = -45.
                new NewCustomerDialog(getContext(), manual).show(
                        newButton, 0-newButton.getWidth()/2, newButton.getHeight());
            }
        });

        JButton linkButton = new JButton("Найти");
        linkButton.setToolTipText("Найти и подключить существующего");
        linkButton.addActionListener(e->{
            CustomerSelectDialog customerSelectDialog = new CustomerSelectDialog(getContext());
            // Only a positive selected customer ID leads to linking; any other value leaves the
            // contract unchanged.
            int selectCustomerId = customerSelectDialog.getSelectCustomerId();
            if(selectCustomerId>0)
            {
                tryCall(()->{
                    getCustomerService().customerLinkSet(getContext().getContractId(), selectCustomerId);
                    setCustomerPanel();
                    EventBus.publish(new CustomerPanelReinitEvent(getContext().getContractId()));
                    // This panel is subscribed to UpdateContractTreeEvent, so when the event's
                    // contract ID matches getContractId() onEvent also reloads the whole tree via
                    // setData.
                    EventBus.publish(new UpdateContractTreeEvent(0, getContext().getContractId()));
                });
            }
        });

        JPanel messagePanel = new JPanel(new GridBagLayout());
        messageLabel.setBackground(UIManager.getColor("Table.background"));
        messageLabel.setOpaque(true);
        messagePanel.add(messageLabel,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        messagePanel.add(linkButton,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        messagePanel.add(newButton,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(messagePanel,
                new GridBagConstraints(0, 0, 1, 1, 1, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));

        return panel;
    }

    private JPanel getCustomerDataPanel()
    {
        // Removes the customer link after confirmation; context customer ID 0 means nothing is
        // linked.
        JButton unlinkButton = new ClientButton("fugue/plug-disconnect", "удалить связь клиента с договором");
        unlinkButton.addActionListener(e->{
            int customerId = getContext().getCustomerId();
            if(customerId==0)
            {
                ClientUtils.showMessageDialog("Клиент не привязан");
            }
            else if(ClientUtils.confirm("Закрыть текущей датой связь клиента и договора?", "Подтверждение"))
            {
                tryCall(()->{
                    // The link is closed one second before the current moment; only a true result
                    // clears the customer, ID and account in the context and refreshes the panels.
                    if(getCustomerService().customerUnlinkContract(getContext().getContractId(), LocalDateTime.now().minusSeconds(1)))
                    {
                        getContext().setCustomer(null);
                        getContext().setCustomerId(0);
                        getContext().setCustomerAccount(0L);
                        setCustomerPanel();
                        EventBus.publish(new CustomerPanelReinitEvent(getContext().getContractId()));
                        EventBus.publish(new UpdateContractTreeEvent(0, getContext().getContractId()));
                    }
                });
            }
        });

        JButton contractButton = new ClientButton("fugue/documents-stack", "договора");
        contractButton.addActionListener(e->{
            tryCall(()->{
                // Lists the customer's contracts valid at the current moment in a popup under the
                // button.
                new CustomerContractPopup(getCustomerService().customerContracts(getContext().getCustomerId(), LocalDateTime.now()))
                .show(contractButton, 0, contractButton.getHeight());
            });

        });

        JButton propertyButton = new ClientButton("fugue/application-table", "свойства клиента");
        propertyButton.addActionListener(e->{
            new CustomerPropertyDialog(getContext());
        });

		// Preferred and maximum size are both 150 by 16 so the account button keeps a fixed width.
		customerAccountNumber.setMaximumSize(new Dimension(150, 16));
		customerAccountNumber.setPreferredSize(new Dimension(150, 16));
		customerAccountNumber.setToolTipText("Лицевой счет");
		customerAccountNumber.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae)
			{
			    // After the account dialog, setCustomerPanel reloads the customer data so the
			    // button shows the current account.
			    new CustomerAccountDialog(getContext());
			    setCustomerPanel();
			}
		});

		// The original background is saved and re-applied after setEditable(false), keeping the ID
		// field's colour unchanged.
		Color bgColor = customeIdLabel.getBackground();
		customeIdLabel.setEditable(false);
		customeIdLabel.setHorizontalAlignment(SwingConstants.CENTER);
		customeIdLabel.setBackground(bgColor);

        JPanel panel = new JPanel(new GridBagLayout());

		// Every element is placed with GridBagConstraints.RELATIVE, so they line up left to right
		// in the order added.
		panel.add(new JLabel("ID#"),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
		panel.add(customeIdLabel,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
		panel.add(new JLabel("ЛС#"),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
		panel.add(customerAccountNumber,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        panel.add(contractButton,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        panel.add(propertyButton,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 0), 0, 0));
        panel.add(unlinkButton,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        return panel;
    }

    /**
     * Loads customer parameters for the contract and stores customer, ID and account in the shared
     * client context. optInt and optLong give 0 when a field is missing, which selects the
     * "customerNo" card and shows ID 0.
     */
    private void setCustomerPanel()
    {
        tryCall(()->{
            JSONObject customer = new JSONObject(getCustomerService().customerParameterGet(getContractId()));
            getContext().setCustomer(customer);
            getContext().setCustomerId(customer.optInt("customerId"));
            getContext().setCustomerAccount(customer.optLong("customerAccount"));

            ((CardLayout) customerPanel.getLayout()).show(customerPanel,
                getContext().getCustomerId()>0 ? "customerData" : "customerNo");

            customeIdLabel.setText(String.valueOf(getContext().getCustomerId()));

            setCustomerAccount();
        });
    }

    /**
     * Formats the account with leading zeros to the configured length (default 6): account 42
     * gives "000042", account 0 or less gives "######". DecimalFormat only sets a minimum digit
     * count, so 1234567 still prints all seven digits.
     */
    private void setCustomerAccount()
    {
        long customerAccount = getContext().getCustomerAccount();
        int accountLength = ClientSetup.getInstance().getInt("dbinfo.customer.account.length", 6);

        customerAccountNumber.setText(customerAccount<1 ? "#".repeat(accountLength) : new DecimalFormat("0".repeat(accountLength))
            .format(customerAccount));
    }

    /**
	 * Производит загрузку данных из сервера в дерево.
	 */
	public void setData()
	{
		// Refreshes in three steps: contract info into the tree, then the currently shown
		// sub-panel, then the customer block.
		tryCall(
			() -> setContractInfo(getContractService().contractInfoGet(getContractId())));

		if(subPanelCurrent != null)
		    {subPanelCurrent.trySetData();}

		setCustomerPanel();
	}

	/**
	 * Парсим json
	 * @param contractInfo данные
	 * @throws Exception
	 */
	public void setContractInfo(JSONObject contractInfo) throws Exception
	{
		// Fills the header and tree values from the server JSON: "contract" gives title, flags,
		// dates and node values; "info" gives modules, labels, tariffs, scripts, balance and
		// plugin values.
		contractId.setText(String.valueOf(getContractId()));

		JSONObject contractJson = contractInfo.optJSONObject("contract");

		// setSelected does not fire an ActionEvent, so loading the flag does not run the "cbDel"
		// branch of actionPerformed.
		cbDel.setSelected(contractJson.optInt("del", 0) == 1);

		String title = contractJson.optString("title", " ");
		String comment = contractJson.optString("comment", "");

		// Обновляем заголовок и комментарий
		titleChange.setText(title + " [ " + comment + " ]");
		// The contract comment is kept as an editor attribute under "contractComment".
		editor.setContractTitle(title); // для отображения в заголовке редактора контракта
		editor.setAttribute("contractComment", comment);

		// Получаем даты
		contractPeriod.setDateString1(contractJson.optString("date1", null));
		contractPeriod.setDateString2(contractJson.optString("date2", null));

	    // Тип лица
		face = contractJson.optInt("fc", 0);

		// Состояние
		setNodeValue(KEY.status, contractJson.optString("status"));
		// Объекты
		setNodeValue(KEY.objects, contractJson.optString("objects"));
		// Лимит
		setNodeValue(KEY.limit, new BigDecimal(contractJson.optString("limit", "0")));
		// Примечания
		setNodeValue(KEY.memo, contractJson.optString("comments"));

		// Режим договора
		int mode = contractJson.optInt("mode", 0);
		// Mode 0 shows credit; any other value shows debit. Face follows the same rule: 0
		// individual, anything else legal entity.
		setNodeValue(KEY.mode, (mode == 0 ? "кредит" : "дебет"));

		// Лицо
		setNodeValue(KEY.face, (face == 0 ? "Физическое" : "Юридическое"));

		// Домен
		tryCall(() -> {
            // The domain title is shown as the value of the groups node; an unknown domainId shows
            // an empty value.
            Domain domain = domainDirectory.get().getDirectoryItem(contractJson.optInt("domainId"));
            setNodeValue(KEY.groups, domain != null ? domain.getTitle() : "");
        });

		// Иерархия договоров
		if(treeNodeMap.containsKey(KEY.hierarchy.toString()))
	    {
		BGTreeNode hierarchy = treeNodeMap.get(KEY.hierarchy.toString());

		String hierarchyAttr = contractJson.optString("hierarchy");
			// Only four hierarchy values change the node; any other value leaves the previous
			// text. For "super" the dependent and independent counts are joined, e.g. 3 and 2 give
			// "супер: 3/2".
			if(hierarchyAttr.equals("super"))
			{
		    	String dep = contractJson.optString("hierarchyDep", null);
		    	String indep = contractJson.optString("hierarchyIndep", null);
		    	hierarchy.setValue(new Object[]{"супер: "+dep+"/"+indep});
			}
			else if(hierarchyAttr.equals("independent"))
			{
		    	hierarchy.setValue(new Object[]{""});
			}
			else if(hierarchyAttr.equals("depend_sub"))
			{
		    	hierarchy.setValue(new Object[]{"з.суб."});
			}
			else if(hierarchyAttr.equals("independ_sub"))
			{
			hierarchy.setValue(new Object[]{"н.суб."});
			}
	    }

		// Здесь идет наполнение информации по договору в виде дерева.
		JSONObject infoJson = contractInfo.optJSONObject("info");

		// The whole block, including the key loop below, runs only when "info" is non-empty and
		// the modules node is configured, so tariff, script, label and balance data are applied
		// only in that case.
		if (! infoJson.isEmpty() && treeNodeMap.containsKey(KEY.modules.toString()))
		{
			// Модули
			BGTreeNode modules = treeNodeMap.get(KEY.modules.toString());
			// Old module children are removed and the change fired before new ones are added, so
			// repeated loads do not duplicate modules.
			modules.removeChilds();
			model.fireTreeStructureChanged(modules);
			JSONArray modulesJson = infoJson.optJSONArray("modules");

			if(modulesJson != null && ! modulesJson.isEmpty())
			{
				for (int i = 0; i < modulesJson.length(); i ++)
				{
				JSONObject moduleJson = modulesJson.getJSONObject(i);
				String moduleTitle = moduleJson.optString("title", "?");
				// A missing status becomes an empty value.
				String status = moduleJson.optString("status", null);
					if (status == null)
						status = "";
					BGTreeNode moduleNode = new BGTreeNode(moduleTitle, status,
						ContractSubPanel_Module.class, "block");

					// mid and package are read by tree_valueChanged; a module without "id" gets
					// mid -1 and is opened as an ordinary sub-panel.
					moduleNode.setAttribute("mid", String.valueOf(moduleJson.optInt("id", -1)));
					moduleNode.setAttribute("package", moduleJson.optString("package"));

	                modules.addChild(moduleNode);
	                model.fireTreeStructureChanged(moduleNode);
				}
			}

		// Each key present in "info" rebuilds or fills its own section; keys without a matching
		// branch are ignored.
		for(String key : infoJson.keySet()) {
			if (key.equals(KEY.groups.toString()))
			{
			    // Группы и метки договора
			    buildLabels(KEY.groups.toString());
			}
			else if (key.equals(KEY.tariff.toString()))
			{
			    // Тарифные планы
				addTreeNodeChilds(KEY.tariff.toString(), getNode(infoJson, "tariff"));
			}
			else if (key.equals(KEY.script.toString()))
			{
				addTreeNodeChilds(KEY.script.toString(), getNode(infoJson, "script"));
			}
			else if (key.equals(KEY.balance.toString()) && treeNodeMap.containsKey(KEY.balance.toString()))
			{
				JSONObject balanceJson = infoJson.optJSONObject("balance");

				BGTreeNode balance = treeNodeMap.get(KEY.balance.toString());
				int yy = balanceJson.optInt("yy", -1);
				int mm = balanceJson.optInt("mm", -1);
				// A valid period renames the node and stores month and year for tree_valueChanged,
				// e.g. mm = 3 puts TimeUtils.monthNames[2] in the title and "3" in the month
				// attribute. An out-of-range month leaves the title unchanged.
				if(yy > 0 && mm > 0 && mm <= 12)
				{
				balance.setTitle("Баланс ("+TimeUtils.monthNames[mm-1]+" "+yy+")");
					balance.setAttribute("month", String.valueOf(mm));
					balance.setAttribute("year", String.valueOf(yy));
				}

				tryCall(() -> {
					// The server sums map to sub-nodes out of numeric order: summa1 incoming,
					// summa2 income, summa3 accrual, summa4 expense, summa5 outgoing, summa6
					// available, summa7 refund. The sub-node keys exist whenever the balance node
					// does, since the constructor adds them together.
					treeNodeMap.get(KEY_BALANCE_3).setValue(new Object[]{new BigDecimal(balanceJson.optString("summa1", "0"))});
					treeNodeMap.get(KEY_BALANCE_0).setValue(new Object[]{new BigDecimal(balanceJson.optString("summa2", "0"))});
					treeNodeMap.get(KEY_BALANCE_2).setValue(new Object[]{new BigDecimal(balanceJson.optString("summa3", "0"))});
					treeNodeMap.get(KEY_BALANCE_1).setValue(new Object[]{new BigDecimal(balanceJson.optString("summa4", "0"))});
					treeNodeMap.get(KEY_BALANCE_4).setValue(new Object[]{new BigDecimal(balanceJson.optString("summa5", "0"))});

					// резерв загружается в фоне
					Async.of(() -> ((ReserveService)getContext().getPort(ReserveService.class)).reserveSum(getContractId()))
						.thenSwing(reserve -> {
							treeNodeMap.get(KEY_BALANCE_5).setValue(new Object[]{reserve});
			                fireTreeNodeChanged(KEY_BALANCE_5);
			                fireTreeStructureChanged(KEY_BALANCE_5);
			                tree.repaint();
						});

					treeNodeMap.get(KEY_BALANCE_6).setValue(new Object[]{new BigDecimal(balanceJson.optString("summa6", "0"))});
					treeNodeMap.get(KEY_BALANCE_7).setValue(new Object[]{new BigDecimal(balanceJson.optString("summa7", "0"))});
				});

				// The outgoing saldo node is created on the first non-empty value and reused after
				// that; its value is kept as the raw string, so it is right-aligned rather than
				// decimal-formatted.
				String outSaldo = balanceJson.optString("outSaldo", null);
				if(Utils.notEmptyString(outSaldo))
				{
					BGTreeNode balance_OutSaldo = treeNodeMap.get(KEY_BALANCE_OUTSALDO);
					if(balance_OutSaldo == null)
					{
						balance_OutSaldo =
								new BGTreeNode("Исходящее сальдо", "",
										ContractSubPanel_Balance.class);
						balance_OutSaldo.setAttribute("mode", "4");
						balance.addChild(balance_OutSaldo);
						treeNodeMap.put(KEY_BALANCE_OUTSALDO, balance_OutSaldo);
					}
					balance_OutSaldo.setValue(new Object[]{outSaldo});
				}
			}
		}
		}

		// These helpers skip keys absent from treeNodeMap, e.g. KEY_BALANCE_OUTSALDO before its
		// node exists, or all balance keys when balance is not in the tree.
		fireTreeNodeChanged(KEY.balance.toString());

		fireTreeNodeChanged(KEY_BALANCE_0);
		fireTreeNodeChanged(KEY_BALANCE_1);
		fireTreeNodeChanged(KEY_BALANCE_2);
		fireTreeNodeChanged(KEY_BALANCE_3);
		fireTreeNodeChanged(KEY_BALANCE_4);
		fireTreeNodeChanged(KEY_BALANCE_5);
		fireTreeNodeChanged(KEY_BALANCE_6);
	        fireTreeNodeChanged(KEY_BALANCE_7);
        fireTreeNodeChanged(KEY_BALANCE_OUTSALDO);
        fireTreeStructureChanged(KEY.balance.toString());
		fireTreeStructureChanged(KEY_BALANCE_0);
		fireTreeStructureChanged(KEY_BALANCE_1);
		fireTreeStructureChanged(KEY_BALANCE_2);
		fireTreeStructureChanged(KEY_BALANCE_3);
		fireTreeStructureChanged(KEY_BALANCE_4);
		fireTreeStructureChanged(KEY_BALANCE_5);
		fireTreeStructureChanged(KEY_BALANCE_6);
	        fireTreeStructureChanged(KEY_BALANCE_7);
        fireTreeStructureChanged(KEY_BALANCE_OUTSALDO);

		tree.repaint();

		// Only fixed KEY nodes are expanded here, in enum order; nodes missing from the tree are
		// skipped.
		for(KEY key : KEY.values())
		{
		    if(!treeNodeMap.containsKey(key.toString()))continue;

		    model.expand(treeNodeMap.get(key.toString()));
		}

	    // This runs outside the modules block; for each entry whose key is registered, the node's
	    // title and value are replaced, and unknown keys are ignored.
	    JSONArray pluginsJson = infoJson.optJSONArray("plugins");
	    if(pluginsJson != null)
	    {
			for (int i = 0; i < pluginsJson.length(); i ++)
			{
			    JSONObject itemJson = pluginsJson.getJSONObject(i);

			    String key = itemJson.optString("key");
			    BGTreeNode bgTreeNode = treeNodeMap.get(key);

				if (bgTreeNode != null)
			    {
					treeNodeMap.get(key).setTitle(itemJson.optString("title"));
					treeNodeMap.get(key).setValue(new Object[]{itemJson.optString("value")});
			    }
			}
		}
		// getRowCount is re-read on every pass, so rows revealed by expanding an earlier row are
		// reached and expanded too, e.g. expanding row 2 inserts its children from row 3 on.
		for (int i = 0; i < tree.getRowCount(); i++)
		{
		    tree.getTree().expandRow(i);
		}
    }

    /**
     * Builds a <node> element holding one <item> per array entry with "id" and "title" attributes;
     * a missing id is written as 0.
     */
    private Element getNode(JSONObject infoJson, String nodeName) throws Exception
    {
	Document doc = XMLUtils.newDocument();
	Element node = XMLUtils.createElement(doc, "node");

	JSONArray nodeJson = infoJson.optJSONArray(nodeName);
	for (int i = 0; i < nodeJson.length(); i++)
	{
	    JSONObject itemJson = nodeJson.optJSONObject(i);

	    Element item = XMLUtils.createElement(node, "item");

	    item.setAttribute("id", String.valueOf(itemJson.optInt("id")));
	    item.setAttribute("title", itemJson.optString("title"));
	}

	return node;
    }

    /**
     * Uses the default icon "silk/tag_blue.png".
     */
    private BGTreeNode addTreeNode(String key, String title, String value, Class<? extends ContractSubPanel> clazz)
	{
	return addTreeNode(key, title, value, clazz, null);
	}

    /**
     * Attaches a new node to the root, registers it under key (replacing any earlier node for the
     * same key) and notifies the model.
     */
    private BGTreeNode addTreeNode(String key, String title, String value, Class<? extends ContractSubPanel> clazz, String icon)
	{
		BGTreeNode node = new BGTreeNode(title, value, clazz, icon==null ? "silk/tag_blue.png" : icon);
	treeTopNode.addChild(node);
		treeNodeMap.put(key, node);
		model.fireTreeStructureChanged(treeTopNode);
		return node;
	}

	/**
	 * Обработка изменения свойств контракта - обновляет даты
	 * @param e событие смены даты на календаре
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent e)
    {
        // A start date change is sent at once; an end date change is sent only after confirmation,
        // and declining restores the previous end date in the calendar.
        String propertyName = e.getPropertyName();
        if("date1".equals(propertyName))
        {
            updateData("UpdateContractDate1", contractPeriod.getDateString1());
        }
        else if("date2".equals(propertyName))
        {
			int answer = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                "Вы уверены, что хотите изменить дату закрытия договора",
                "Предупреждение", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if(answer == JOptionPane.YES_OPTION)
			    {tryCall(() -> ((ContractService)getWebService(ContractService.class, 0)).contractDateToUpdate(getContractId(), contractPeriod.getDateTo()));}
			else
			    {contractPeriod.undoDateCalendar2();}
        }
	}

	/**
	 * Обработчик события: дерево обновилось, значит необходимо считать нужную информацию из выбранного
	 * узла (путем вызова actionPerformed) и отобразить это на правой панели.
	 * @param e событие
	 */
	private void tree_valueChanged(final TreeSelectionEvent e)
    {
	// A cleared selection has no lead path and is ignored; otherwise the node becomes currentNode
	// and its panel work is deferred with invokeLater.
	BGTreeNode node = e.getNewLeadSelectionPath() != null ?
		    (BGTreeNode)e.getNewLeadSelectionPath().getLastPathComponent() : null;

	if(node != null)
	{
	    currentNode = node;
		SwingUtilities.invokeLater(new Runnable()
		{
		    @Override
			public void run()
		    {
			// The node shows or creates its sub-panel in the right card panel; the branches below
			// pick how to initialize it.
			ContractSubPanel comp =
				node.actionPerformed(e, rightPanel, cardLayout1, editor);

			try
			{
			    if(comp != null)
			    {
				subPanelCurrent = comp;

                String mode = (String)node.getAttribute("mode");
                // The cast to Object picks String.valueOf(Object), which turns an absent attribute
                // into the text "null"; Utils.parseInt is given that text with fallback -1.
                int mid = Utils.parseInt(String.valueOf((Object)node.getAttribute("mid")), -1);

					// Module nodes from the server carry mid > 0 and a package, which are passed
					// to the module sub-panel.
					if(mid > 0 && comp instanceof ContractSubPanel_Module cspm)
				{
					cspm.init(cspm.getModule(), mid, (String)node.getAttribute("package"));
					cspm.setData();
				}
				else if(mode != null && comp instanceof ContractSubPanel_Balance cspb)
				{
					cspb.init(cspb.getModule(), 0);

					// Sub-nodes carry mode but no month, so their period comes from the parent
					// balance node; without one there either, the current year and month are used.
					Object year = node.getAttribute("year");
					Object month = node.getAttribute("month");
					if(month == null)
					{
						year = ((BGTreeNode)
								node.getParent()).getAttribute("year");
								month = ((BGTreeNode)node.getParent()).getAttribute("month");
					}

					java.util.Calendar cal = new GregorianCalendar();
					cal.set(java.util.Calendar.YEAR, Utils.parseInt((String)year, cal.get(java.util.Calendar.YEAR)));
					// Month is stored 1-based but Calendar is 0-based: "3" becomes 2. The fallback
					// adds 1 to the current month only for the subtraction to cancel it.
					cal.set(java.util.Calendar.MONTH, Utils.parseInt((String)month, cal.get(java.util.Calendar.MONTH)+1)-1);
					cal.set(java.util.Calendar.DAY_OF_MONTH, 1);

					// The same calendar, set to day 1 of that month, is passed as both start and
					// end of the period.
					cspb.setPeriod(cal, cal);
					// The balance panel gets this panel as a reference; balanceModeChanged is the
					// entry that moves the tree to a given mode.
					cspb.setMode(mode, ContractPanel_Parameters.this);

					cspb.setData();
				}
				else
				{
				    // Инициализация
			    	comp.init(comp.getModule(), 0);

			    	// установка данных
			    	comp.trySetData();
				}
			    }
			    else
			    {
                    // When the node yields no panel, as can happen for children built with a null
                    // panel class in addTreeNodeChilds, the parent's panel is shown and
                    // initialized instead.
                    comp = ((BGTreeNode)node.getParent()).actionPerformed(e, rightPanel, cardLayout1, editor);
				    if(comp != null)
                    {
                        subPanelCurrent = comp;
                        comp.init(comp.getModule(), 0);
                        comp.trySetData();
                    }
			    }
			}
			catch(Exception ex)
			{
			    // Initialization errors are shown in a dialog rather than passed to the event
			    // thread.
			    ClientUtils.showErrorMessageDialog(ex);
			}
		    }
		});
	}
		}

	/**
	 * Selects the tree row matching a balance mode without rebuilding the panel. Mode "3" selects
	 * the balance parent unless the incoming sub-node is already current; mode "4" selects
	 * outgoing unless the outgoing-saldo node is current. Unknown modes do nothing.
	 */
	public void balanceModeChanged(String mode)
	{
		if(mode != null)
		{
			BGTreeNode node = null;
			switch (mode)
			{
				case "0" -> node = treeNodeMap.get(KEY_BALANCE_0);
				case "1" -> node = treeNodeMap.get(KEY_BALANCE_1);
				case "2" -> node = treeNodeMap.get(KEY_BALANCE_2);
				case "3" ->
				{
					if (currentNode != treeNodeMap.get(KEY_BALANCE_3))
						{node = treeNodeMap.get(KEY.balance.toString());}
				}
				case "4" ->
				{
					if (currentNode != treeNodeMap.get(KEY_BALANCE_OUTSALDO))
						{node = treeNodeMap.get(KEY_BALANCE_4);}
				}
				case "5" -> node = treeNodeMap.get(KEY_BALANCE_5);
				case "6" -> node = treeNodeMap.get(KEY_BALANCE_6);
				case "7" -> node = treeNodeMap.get(KEY_BALANCE_7);
			}

			// With balanceMode false the listener skips this selection, so currentNode and
			// subPanelCurrent keep their values; e.g. mode "1" while the balance parent is current
			// highlights the expense row while the same panel stays.
			if(node != null && node != currentNode)
			{
				balanceMode = false;
				tree.getTree().setSelectionPath(new TreePath(node.getPath()));
				balanceMode = true;
				}
		}
	}

	/**
	 * Передаёт команду создания нового пункта текущей подпанели.
	 */
    @Override
    public void newItem() {
        // The target is the sub-panel last set in tree_valueChanged.
        subPanelCurrent.newItem();
    }
	/**
	 * Передаёт команду изменения пункта текущей подпанели.
	 */
    @Override
    public void editItem()
	{
	subPanelCurrent.editItem();
	}
	/**
	 * Передаёт команду удаления пункта текущей подпанели.
	 */
	@Override
	public void deleteItem()
	{
	    subPanelCurrent.deleteItem();
	}
    private ContractSubPanel showPanel(BGTreeNode treeNode)
	{
	// A null node shows nothing and returns null.
	return treeNode != null ? treeNode.showComponent(rightPanel, cardLayout1, editor) : null;
    }

	/**
	 * Обработчик нажатия кнопки
	 * @param event действие
	 */
	@Override
	public void actionPerformed(final ActionEvent event)
	{
	// Handles the title button, the hidden checkbox, "refresh", and passes every other command to
	// the current sub-panel.
	String actionCommand = event.getActionCommand();

	if("titleChange".equals(actionCommand))
	    {
		ContractTitleEditorDialog dialog = new ContractTitleEditorDialog(getContractId());
		dialog.setVisible(true);
		// Data is reloaded after the dialog so the new title and comment appear in the header.
		setData();
	    }
		else if("cbDel".equals(actionCommand))
	    {
		Request request = new Request();
		request.setModule("contract");
		request.setAction("SetDelContract");
		// Only checking the box asks for confirmation; declining unchecks it, and the request is
		// still sent, then with del "0". Unchecking sends "0" without asking.
		if(cbDel.isSelected())
		{
		    if(JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
			    "Вы уверены, что хотите сделать договор скрытым?",
			    "Сообщение", JOptionPane.YES_NO_OPTION)
				== JOptionPane.YES_OPTION)
			{request.setAttribute("del", cbDel.isSelected() ? "1" : "0");}
		    else
		    {
			cbDel.setSelected(false);
			request.setAttribute("del", cbDel.isSelected() ? "1" : "0");
		    }
		}
		else
		    {request.setAttribute("del", cbDel.isSelected() ? "1" : "0");}

		request.setContractId(getContractId());
		// The server response is passed to ClientUtils.checkStatus.
		ClientUtils.checkStatus(TransferManager.getDocument(request));
	    }
	    else if("refresh".equals(actionCommand))
	    {
		setData();
	    }
	else
	    {subPanelCurrent.actionPerformed(event);}
	}

	/**
	 * Icon-only button with a tooltip and tight 2/4-pixel padding, used in the customer block.
	 */
	class ClientButton extends JButton
	{
	    public ClientButton(String icon, String toolTipText)
	    {
		super(ClientUtils.getIcon(icon));
		setToolTipText(toolTipText);
		setBorder(BorderFactory.createEmptyBorder(2,4,2,4));
	    }
	}

	/**
	 * Запоминает первый добавленный узел как текущий.
	 *
	 * @param treeNode узел
	 */
	private void setCurrentNode(BGTreeNode treeNode)
	{
		// Only the first call has any effect, so later nodes never replace the start node.
		if(currentNode == null)
			currentNode = treeNode;
	}

	@Override
	public void onEvent(UpdateContractTreeEvent event)
	{
		// Events for other contracts are ignored.
		if(event.getContractId() == getContractId())
			{setData();}
	}

	public Period getContractPeriod()
	{
		return contractPeriod.getPeriod();
	}

	private void setNodeValue(KEY key, Object value)
	{
		// Node values are stored as a one-element array; keys absent from the tree are skipped.
		if(treeNodeMap.containsKey(key.toString()))
			treeNodeMap.get(key.toString()).setValue(new Object[]{value});
	}

	private void fireTreeNodeChanged(String key)
	{
		if(treeNodeMap.containsKey(key))
			model.fireTreeNodeChanged(treeNodeMap.get(key));
	}

	private void fireTreeStructureChanged(String key)
	{
		if(treeNodeMap.containsKey(key))
			model.fireTreeStructureChanged(treeNodeMap.get(key));
	}

	class CustomerContractPopup extends JPopupMenu
	{
	    public CustomerContractPopup(List<CustomerContract> list)
	    {
        	// Each button's action command is its contract ID, parsed back here to open that
        	// contract in a new editor tab before the popup closes.
        	ActionListener actionListener = e -> {
        	    BGClient.getFrame().getTabbedPane().addContractEditorTab(Integer.parseInt(e.getActionCommand()));
        	    setVisible(false);
	    };
	    JPanel buttonPanel = new JPanel(new GridBagLayout());
	    buttonPanel.setOpaque(true);
	    buttonPanel.setBackground(Color.WHITE);
	    int gridy = 0;
        for (CustomerContract customerContract : list)
            {
            String title = customerContract.getTitle();
            // A blank title shows "???".
            JButton button = new JButton(Utils.notBlankString(title) ? title : "???");
            button.setOpaque(false);
            button.setActionCommand(String.valueOf(customerContract.getContractId()));
            button.addActionListener(actionListener);
            buttonPanel.add(button, new GridBagConstraints(0, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
        // The glue row has weighty 1 and takes the remaining height, keeping the buttons at the
        // top.
        Component component = Box.createGlue();
        buttonPanel.add(component, new GridBagConstraints(0, gridy++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        JScrollPane scrollPane = new JScrollPane(buttonPanel);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setOpaque(false);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setOpaque(false);

        panel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        setBackground(Color.WHITE);
        // The popup is sized at 300 by 200 and scrolls when the list is longer.
        setPreferredSize(new Dimension(300, 200));
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
                new BGTitleBorder("Договора клиента")));
        add("Center", panel);
	    }
	}

	/**
	 * Rebuilds the label children of the node under key: the contract's selected label IDs are
	 * fetched, the full label tree is pruned to them, and the rest is copied under the node. With
	 * no selected IDs the node is left empty; errors are shown in a dialog and the structure
	 * change is fired in every case.
	 */
	private void buildLabels(String key)
    {
	BGTreeNode treeNode = treeNodeMap.get(key);
	if(treeNode == null)
	{
		return;
	}

	// Children are removed before loading, so a failed load leaves the node empty rather than
	// stale.
	treeNode.removeChilds();

	try
        {
            ContractLabelService contractLabelService =
                (ContractLabelService) getContext().getPort(ContractLabelService.class);
            List<Integer> contractLabelItems = contractLabelService.getContractLabelIds(getContractId());
            if (Utils.notEmptyCollection(contractLabelItems))
		{
		    ContractLabelItem rootTree = contractLabelService.getContractLabelTree();
			// Удаляем невыбранные группы
			removeNonSelected(rootTree, contractLabelItems);
			// Удаляем метки для категорий которые не имеют
			// выбранных меток
			removeEmptyLabelCategory(rootTree);
		   buildContractLabelsTree(treeNode, rootTree);
		}
	}
        catch(Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }

        model.fireTreeStructureChanged(treeNode);
    }

	/**
	 * Prunes depth first, so children are handled before their parent is judged. Selected items
	 * are kept; unselected items are removed unless their type is LABEL. Example: LABEL A with
	 * items 5 and 6, LABEL B with item 7, selected [5]: items 6 and 7 go, A and B stay.
	 */
	private void removeNonSelected(ContractLabelItem rootItem, List<Integer> selectedItems)
	{
		// Спускаемся к самым нижним дочерним элементам
		// и начинаем удалять всё, что не выбрано
		if(Utils.notEmptyCollection(rootItem.getChildren()))
		{
			Iterator<ContractLabelItem> it = rootItem.getChildren().iterator();
			while(it.hasNext())
			{
				ContractLabelItem child = it.next();
				if(Utils.notEmptyCollection(child.getChildren()))
				{
					// спускаемся ниже
					removeNonSelected(child, selectedItems);
				}
				if(selectedItems.contains(child.getId()))
				{
					continue;
				}
				if(!child.getContractLabelType().equals(ContractLabelType.LABEL))
				{
					// удаляем не выбранное
					it.remove();
				}
			}
		}
	}

	/**
	 * Recurses into items that have children and removes childless items of type LABEL. Continuing
	 * the example, A keeps item 5 and B, now childless, is removed. An item whose children were
	 * all removed during this same call is not rechecked.
	 */
	private void removeEmptyLabelCategory(ContractLabelItem rootItem)
	{
		// Удаляем категории меток у которых нет выбранных меток
		// рекурсивно
		if(Utils.notEmptyCollection(rootItem.getChildren()))
		{
			Iterator<ContractLabelItem> it = rootItem.getChildren().iterator();
			while(it.hasNext())
			{
				ContractLabelItem child = it.next();
				if(Utils.notEmptyCollection(child.getChildren()))
				{
					removeEmptyLabelCategory(child);
				}
				else if(Utils.isEmptyCollection(child.getChildren())
						&& child.getContractLabelType().equals(ContractLabelType.LABEL))
				{
					it.remove();
				}
			}
		}
	}

	/**
	 * Copies the pruned label tree under root recursively; the root label item itself is not
	 * added, only its descendants, each opening the groups panel.
	 */
	private void buildContractLabelsTree(BGTreeNode root, ContractLabelItem labelItem)
    {

		if (Utils.notEmptyCollection(labelItem.getChildren()))
		{
		    for (ContractLabelItem child : labelItem.getChildren())
		    {
			BGTreeNode childNode =
			         new BGTreeNode(child.getTitle(), "", ContractSubPanel_Group.class, "groups.png");
			root.addChild(childNode);

				if (Utils.notEmptyCollection(child.getChildren()))
			    {
				buildContractLabelsTree(childNode, child);
			}
		    }
		}
	    }

    /**
     * Replaces the node's children with one child per <item>, titled from the "title" attribute or
     * "?" when missing, and with a null panel class so selecting one falls back to the parent's
     * panel.
     */
    private void addTreeNodeChilds(String key, Element node)
    {
	BGTreeNode treeNode = treeNodeMap.get(key);
	if(treeNode == null)
	{
		return;
	}

	treeNode.removeChilds();
		model.fireTreeStructureChanged(treeNode);

	NodeList items = node.getElementsByTagName("item");
	for(int k = 0; k < items.getLength(); k++)
	{
	    BGTreeNode itemTreeNode = new BGTreeNode(
	    	XMLUtils.getAttribute((Element)items.item(k), "title", "?"), "", null,
	    	"package.png");

	    treeNode.addChild(itemTreeNode);
	    model.fireTreeStructureChanged(itemTreeNode);
	}
    }

	class NewCustomerDialog extends JPopupMenu
	{
	    private final JButton manualButton = new JButton("Создать клиента вручную");
	    private final JButton byInnButton = new JButton("ИНН");
	    private final JButton byOgrnButton = new JButton("ОГРН");

        /**
         * The manual button runs the given consumer with the context's contract ID; each lookup
         * button closes the popup before opening its dialog.
         */
        public NewCustomerDialog(ClientContext clientContext, Consumer<Integer> manual)
	    {
            add("Center", getPopupContents());

            manualButton.addActionListener(e->{
                manual.accept(clientContext.getContractId());
                setVisible(false);
            });

            byInnButton.addActionListener(e->{
                setVisible(false);
                new FillParametersByINNDialog(ContractPanel_Parameters.this.getContext(), "", null).open();
            });
            byOgrnButton.addActionListener(e->{
                setVisible(false);
                new FillParametersByINNDialog(ContractPanel_Parameters.this.getContext(), "", null).open();
            });
        }

        private JPanel getPopupContents()
        {
            // Components are stacked top to bottom, since each uses GridBagConstraints.RELATIVE
            // for the row.
            JPanel panel = new JPanel(new GridBagLayout());

            panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            panel.setBackground(UIManager.getColor("Table.background"));

            panel.add(manualButton,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
            panel.add(new JLabel("<html>Найти и импортировать данные клиента<br>из внешнего справочника по:</html>"),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
            panel.add(byInnButton,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 5, 5), 0, 0));
            panel.add(byOgrnButton,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 5, 5), 0, 0));

            return panel;
        }
	}

    /**
	 * Получение договора
     *
	 * @param contractId договор
     * @param cache кэш
	 * @return договор
	 */
	public Contract getContract(int contractId, boolean cache) throws Exception
    {
        // The first call fills contractMap with the current contract's sub-contracts. A later
        // lookup goes to the server when the ID is not cached or cache is false, and a non-null
        // result replaces the cached entry; e.g. a cached sub-contract with cache true needs no
        // server call.
        if(contractMap == null)
        {
            contractMap = new HashMap<>();
            for(Contract contract : getContractService().contractSubList(getContractId(), 0, true, null))
                contractMap.put(contract.getId(), contract);
        }

        Contract contract = contractMap.get(contractId);
        if(contract == null || !cache)
        {
            contract = getContractService().contractGet(contractId);
            if(contract != null)
                contractMap.put(contractId, contract);
        }

        return contract;
    }

    private ContractService getContractService()
    {
        // Supplies the ContractService port from getContext().getPort, storing it in
        // contractService.
        return Optional.ofNullable(contractService).orElse(contractService = (ContractService) getContext().getPort(
            ContractService.class));
    }
}
