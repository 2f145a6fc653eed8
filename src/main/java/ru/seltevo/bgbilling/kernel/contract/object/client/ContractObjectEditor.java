/*
 * Shows a contract's objects in a paged, filterable table and switches, via a card layout, between
 * that table and an ObjectEditor for one object. build() must run before init or setContractId,
 * since both pass settings to the editor it creates. The title field, the type combo and the page
 * control all end in setData, which loads statuses and types once and then asks
 * ContractObjectService for one page. Toolbar commands come in through actionPerformed; most reach
 * BGPanel's item handlers, which share the inherited id field, filled by getObjectId or a
 * double-click before any call that changes the server. A new object is made by picking a type in
 * ObjectTypeSelectDialog, which leads to selectedTypeForNewObject.
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import seltevo.billing.module.common.BGComboBox;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.ListItem;
import ru.seltevo.common.model.SearchResult;

public class ContractObjectEditor extends BGPanel implements ActionListener {

    /**
     * Fixed module name that init passes to this panel and the editor in place of its own module
     * argument.
     */
    private static final String module = "contract.object";

    /**
     * Holds two cards, "table" and "editor"; the editor's "toList" event and openObject switch
     * between them.
     */
    private CardLayout cardLayout = new CardLayout();

    private BGTextField filterTitle;

    private BGComboBox<ListItem> filterType;

    private BGControlPanelPages pages;

    private JLabel records;

    private ObjectEditor objectEditor;

    private final ContractObjectTableModel objectTableModel = new ContractObjectTableModel();

    private List<ObjectType> types;

    /**
     * Stays null until the first setData loads it; the table model's status column reads it.
     */
    private List<Status> statusList = null;

    private ContractObjectService contractObjectService;

    private ContractStatusService contractStatusService = null;

    private BGUTable table;

    /**
     * Shown on a single right-click over the already selected row.
     */
    final JPopupMenu popupMenu = new JPopupMenu();

    public void build() {
        objectEditor = new ObjectEditor();
        // The editor reports through property changes: "statusUpdate" refreshes the status of the
        // selected row, and "toList" returns to the table card.
        objectEditor.addPropertyChangeListener(e -> {
            if ("statusUpdate".equals(e.getPropertyName())) {
                // от редактора объекта пришло сообщение об апдейте статуса
                ContractObject contractObject = this.objectTableModel.getSelectedRow();
                if (contractObject != null) {
                    tryCall(() -> {
                        // Fetches the object again, but only its status is copied into the row the
                        // table already holds, so the other columns keep their values.
                        ContractObject contractObjectUpdate = getContractObjectService().contractObjectGet(contractObject.getContractId(), contractObject.getId());
                        if (contractObjectUpdate != null) {
                            contractObject.setStatus(contractObjectUpdate.getStatus());
                            // A full data change clears the JTable's selection, so the same object
                            // is selected again right after.
                            this.objectTableModel.fireTableDataChanged();
                            this.objectTableModel.setSelectedRow(contractObject);
                        }
                    });
                }
            } else if ("toList".equals(e.getPropertyName())) {
                this.cardLayout.show(this, "table");
            }
        });

        jbInit();
    }

    private void jbInit() {
        initTransferContractPopup(popupMenu, table, "MoveObject", "id", "oid");
        // The table card is added first, so a CardLayout shows it until openObject switches to the
        // editor.
        setLayout(this.cardLayout);
        add(getTablePanel(), "table");
        add(this.objectEditor, "editor");
    }

    private JPanel getTablePanel() {
        table = new BGUTable(this.objectTableModel);
        // Single selection lets getObjectId and the mouse handler work with exactly one selected
        // row.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        filterTitle = new BGTextField(20);
        filterType = new BGComboBox<>();
        pages = new BGControlPanelPages();
        pages.init();
        records = new JLabel();

        addListenersToComponets();

        BGDialogToolBar toolBar = new BGDialogToolBar();
        toolBar.setDefaultButtons(this);
        // These command strings come back through actionPerformed: "upItem" and "downItem" are
        // handled here, and the rest go to BGPanel.
        toolBar.setToolBar(new String[]{"newItem", "copyItem", "deleteItem", "separator", "upItem", "downItem"});
        toolBar.setFloatable(false);
        toolBar.setOrientation(JToolBar.VERTICAL);
        toolBar.compact();


        JPanel filterPanel = new JPanel(new GridBagLayout());
        // Название:
        filterPanel.add(new JLabel("Название: "), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        filterPanel.add(this.filterTitle, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Тип:
        filterPanel.add(new JLabel("Тип: "), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
        filterPanel.add(this.filterType, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The glue column takes all spare width, which pushes the record count and the page
        // control to the right edge.
        filterPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(4, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        filterPanel.add(this.records, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 0, 0));
        filterPanel.add(this.pages, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Объекты договора "));

        // The vertical toolbar spans both rows on the left; the filter row sits on top and the
        // scrolled table below gets all extra height.
        panel.add(toolBar, new GridBagConstraints(0, 0, 1, 2, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(30, 0, 0, 5), 0, 0));
        panel.add(filterPanel, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));
        panel.add(new JScrollPane(this.table), new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 5, 5), 0, 0));

        return panel;
    }

    private void addListenersToComponets() {
        //линстнер для названия
        this.filterTitle.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                String title = ContractObjectEditor.this.filterTitle.getText();
                // Typing reloads only once the title has at least three characters; for example
                // "ab" does not query the server, but "abc" does, starting again from page 1.
                if (title != null && title.length() >= 3) {
                    ContractObjectEditor.this.pages.setPageIndex(1);
                    ContractObjectEditor.this.setData();
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                String title = ContractObjectEditor.this.filterTitle.getText();
                // Deleting reloads only when the field is empty; shortening "abcd" to "abc" keeps
                // the old results until Enter is pressed.
                if (title == null || title.length() == 0) {
                    ContractObjectEditor.this.pages.setPageIndex(1);
                    ContractObjectEditor.this.setData();
                }
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });

        this.filterTitle.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event) {
                // Enter reloads at any text length, which is how a one- or two-character filter is
                // applied.
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    ContractObjectEditor.this.pages.setPageIndex(1);
                    ContractObjectEditor.this.setData();
                }
            }
        });

        //при изменении фильтра по типу
        this.filterType.addItemListener(event -> {
            // Only the SELECTED event triggers a reload, so one choice in the combo queries once,
            // not again for the item that was deselected.
            if (event.getStateChange() == ItemEvent.SELECTED) {
                this.pages.setPageIndex(1);
                setData();
            }
        });

        //при изменении номера страницы
        this.pages.addToHandler(value -> setData());

        this.table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The click counts only when it lands on the row that is already selected; clicks
                // on other rows just change the selection.
                if (ContractObjectEditor.this.table.getSelectedRow() == ContractObjectEditor.this.table.rowAtPoint(e.getPoint())) {
                    if (SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1) {
                        ContractObjectEditor.this.popupMenu.show(ContractObjectEditor.this.table, e.getX(),
                                e.getY());
                    } else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2
                            && ContractObjectEditor.this.objectTableModel.getSelectedRow() != null) {
                        // Stores the object's id in the shared id field that openObject reads.
                        ContractObjectEditor.this.id = ContractObjectEditor.this.objectTableModel.getSelectedRow().getId();
                        openObject();
                    }
                }
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();

        if ("upItem".equals(actionCommand)) {
            orderItem(true);
        } else if ("downItem".equals(actionCommand)) {
            orderItem(false);
        } else {
            // Every other toolbar command goes to BGPanel, which is expected to call newItem,
            // copyItem, deleteItem or editItem below.
            super.actionPerformed(e);
        }
    }

    public void setData() {
        tryCall(() -> {
            // Statuses are fetched once; if that fails, the inner tryCall leaves statusList null
            // and the editor gets an empty list.
            if (this.statusList == null) {
                tryCall(() -> this.statusList = getContractStatusService().getStatusList(false));
                this.objectEditor.setStatusList(Optional.ofNullable(statusList).orElse(new ArrayList<>()));
            }
            // -1 means any type; it is also sent on the first call, before the combo has been
            // filled.
            int typeId = -1;
            // An empty combo means types were never loaded: it is filled with "Любой" (-1)
            // followed by every type, and that first query runs with no type filter.
            if (this.filterType.getItemCount() == 0) {
                DefaultComboBoxModel<ListItem> model = new DefaultComboBoxModel<>();
                model.addElement(new IdTitle(-1, "Любой"));
                this.types = getContractObjectService().objectTypeList(false);
                for (ObjectType objectType : this.types) {
                    model.addElement(new IdTitle(objectType.getId(), objectType.getTitle()));
                }
                this.filterType.setModel(model);
            } else {
                // тип всегда выбран!
                typeId = ((ListItem) this.filterType.getSelectedItem()).getId();
            }

            // The request carries the contract, the title text, the type id and the page currently
            // set in the pager.
            SearchResult<ContractObject> searchResult = getContractObjectService().contractObjectTable(getContractId(), this.filterTitle.getText(), typeId, pages.getPage());
            this.objectTableModel.setData(searchResult.getList(), true);
            // The pager takes on the page returned by the server, so later page changes start from
            // the server's numbers.
            this.pages.setPage(searchResult.getPage());
            this.records.setText("Всего записей: " + (searchResult != null ? searchResult.getPage().getRecordCount() : 0));
        });
    }

    @Override
    public void deleteItem() {
        getObjectId();
        // JOptionPane.OK_OPTION has the same value as YES_OPTION, so choosing Yes confirms; delete
        // runs only if an object is selected.
        if (id != 0 && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить объект?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
            tryCall(() -> {
                getContractObjectService().contractObjectDelete(getContext().getContractId(), id);
                // Tells other listeners on the event bus that the contract's tree has changed
                // after the object was removed.
                EventBus.publish(new UpdateContractTreeEvent(0, getContractId()));
            });
            this.setData();
            // Resets id and reloads the editor with it, so the editor no longer holds the deleted
            // object.
            this.id = 0;
            this.objectEditor.setId(id);
            this.objectEditor.setData();
        }
    }

    @Override
    public void copyItem() {
        getObjectId();
        if (id != 0) {
            int dialogResult = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Скопировать период действия на новый объект?", "Копирование объекта", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            // Only Yes copies the period; No or closing the dialog still clones the object, just
            // without its period.
            boolean clonePeriod = dialogResult == JOptionPane.YES_OPTION;
            tryCall(() -> getContractObjectService().contractObjectClone(getContext().getContractId(), id, clonePeriod));
            setData();
        }
    }


    @Override
    public void editItem() {
        getObjectId();
        if (id != 0) {
            this.openObject();
        }
    }

    @Override
    public void newItem() {
        new ObjectTypeSelectDialog("Выбор типа нового объекта", new IdTitle()).open();
    }

    /**
     * Moves the selected object one place up (true) or down (false) on the server, then reloads
     * the page to show the new order.
     */
    public void orderItem(boolean up) {
        tryCall(() -> {
            getObjectId();
            if (id != 0) {
                getContractObjectService().contractObjectOrder(getContext().getContractId(), this.id, up);
            }
            // The reload runs even when nothing was selected and getObjectId has already shown its
            // error.
            this.setData();
        });
    }

    /**
     * Sets the shared id from the selected row, or to 0 with an error message; callers check id !=
     * 0 before acting.
     */
    private void getObjectId() {
        ContractObject selected = this.objectTableModel.getSelectedRow();
        id = selected != null ? selected.getId() : 0;
        if (id == 0) {
            ClientUtils.showErrorMessageDialog("Выберите объект!");
        }
    }

    @Override
    public void init(String module, int mid) {
        // The module argument is ignored; the panel and its editor both get the class constant.
        super.init(ContractObjectEditor.module, mid);
        objectEditor.init(ContractObjectEditor.module, mid);
        objectEditor.setContractObjectEditor(this);
    }

    @Override
    public void setContractId(int contractId) {
        super.setContractId(contractId);
        // Passes the contract to the editor as well, so both cards work on the same contract.
        objectEditor.setContractId(contractId);
    }

    private void openObject() {
        // With id 0 the table card stays and nothing is loaded.
        if (id != 0) {
            this.objectEditor.setId(id);
            this.objectEditor.setData();
            this.cardLayout.show(this, "editor");
        }
    }

    private ContractStatusService getContractStatusService() {
        return Optional.ofNullable(contractStatusService)
                .orElse(contractStatusService = (ContractStatusService) getWebService(ContractStatusService.class, 0));
    }

    /**
     * Called by ObjectTypeSelectDialog once a type is chosen: it saves a blank object of that type
     * on the server and opens it in the editor.
     */
    public void selectedTypeForNewObject(int typeId) {
        tryCall(() -> {
            ContractObject contractObject = new ContractObject();
            contractObject.setTypeId(typeId);
            contractObject.setContractId(getContractId());
            // contractObjectUpdate returns the id of the saved object; a fresh ContractObject has
            // no id yet, so this creates it.
            int newId = contractObjectService.contractObjectUpdate(getContext().getContractId(), contractObject);
            contractObject.setId(newId);
            id = newId;
            setData();
            // Selects the row with the new id if it is on the loaded page; otherwise null is
            // passed.
            objectTableModel.setSelectedRow(objectTableModel.getRows().stream()
                    .filter(item -> item.getId() == newId)
                    .findFirst()
                    .orElse(null));
            EventBus.publish(new UpdateContractTreeEvent(0, getContractId()));
            openObject();
        });
    }

    public ContractObjectTableModel getObjectTableModel() {
        return objectTableModel;
    }

    private ContractObjectService getContractObjectService() {
        return Optional.ofNullable(contractObjectService)
                .orElse(contractObjectService = (ContractObjectService) getWebService(ContractObjectService.class, 0));
    }


    /**
     * Supplies the table's columns; getValueAt turns type and status ids into titles using the
     * types and statusList lists of the outer panel.
     */
    class ContractObjectTableModel extends BGTableModel<ContractObject> {

        private Status contractStatus = new Status();

        public ContractObjectTableModel() {
            super(ContractObjectTableModel.class.getName());

            this.contractStatus.setId(-1);
            this.contractStatus.setTitle("Статус договора");
        }

        /**
         * The identifiers "period", "typeId" and "status" are computed in getValueAt; "title" and
         * the id column go through the base model.
         */
        protected void initColumns() {
            addColumnId();
            addColumn("Период", 180, 180, 180, "period", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Тип", 150, 180, 200, "typeId", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Статус", 150, 180, 200, "status", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Название", 100, -1, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValueAt(ContractObject contractObject, int column) throws Exception {
            String identifier = getIdentifier(column);
            switch (identifier) {
                case "period":
                    // Formats both ends of the period and shows "..." for an open end; with
                    // dateFrom set and no dateTo this gives the formatted start followed by " -
                    // ...".
                    return (contractObject.getDateFrom() != null ? TimeUtils.formatDate(contractObject.getDateFrom()) : "...") +
                            " - " + (contractObject.getDateTo() != null ? TimeUtils.formatDate(contractObject.getDateTo()) : "...");
                case "typeId":
                    // Type titles are loaded again if the list is empty, for example when rows are
                    // drawn before setData has filled it.
                    if (Utils.isEmptyCollection(types)) {
                        types = getContractObjectService().objectTypeList(false);
                    }
                    return types.stream()
                            .filter(t -> t.getId() == contractObject.getTypeId())
                            .findAny()
                            .map(ObjectType::getTitle)
                            .orElse("<Не найден>");
                case "status":
                    // A status missing from statusList shows as "Статус договора" when it is -1;
                    // any other value, for example 5, shows as "??? [#5]".
                    return statusList.stream()
                            .filter(status -> status.getId() == contractObject.getStatus())
                            .findFirst()
                            .map(contractStatus -> contractStatus.getGuiTitle())
                            .orElseGet(() -> contractObject.getStatus() == -1 ? "Статус договора" : "??? [#" + contractObject.getStatus() + "]");
            }
            return super.getValueAt(contractObject, column);
        }

        /**
         * Selects the rows whose ids match the given objects, skipping null entries.
         */
        public void setSelectedRows(List<ContractObject> selected) {
            ListSelectionModel selectionModel = table.getSelectionModel();
            selectionModel.clearSelection();
            if (Utils.notEmptyCollection(selected)) {
                // The adjusting flag holds selection listeners back until the loop ends, so they
                // get one final change and not one per row.
                selectionModel.setValueIsAdjusting(true);
                Set<Integer> set = selected.stream().filter(Objects::nonNull).mapToInt(Id::getId).boxed().collect(Collectors.toSet());
                final int size = getRowCount();
                for (int i = 0; i < size; i++) {
                    if (set.contains(getRows().get(i).getId())) {
                        // Model indexes are changed to view indexes when a sorter exists; for
                        // example model row 2 holding id 7 may appear at view row 0 after sorting.
                        if (table.getRowSorter() != null) {
                            int row = table.getRowSorter().convertRowIndexToView(i);
                            selectionModel.addSelectionInterval(row, row);
                        } else {
                            selectionModel.addSelectionInterval(i, i);
                        }
                    }
                }
                selectionModel.setValueIsAdjusting(false);
            }
        }
    }


    /**
     * Lists object types for a new object; confirming a type passes its id to
     * selectedTypeForNewObject.
     */
    class ObjectTypeSelectDialog extends BGEditorDialog<IdTitle> {

        private JCheckBox showHiddenCB = new JCheckBox("Показывать скрытые");
        private BGUList<IdTitle> typeList = new BGUList<>();

        public ObjectTypeSelectDialog(String title, IdTitle data) {
            super(title, data);
        }

        public void doDialogPanel() {
            panel.add(BGSwingUtilites.wrapScrollPane(typeList, 500, 300), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            panel.add(showHiddenCB, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

            showHiddenCB.setSelected(false);

            // A double-click on a type clicks the dialog's first option button, which acts as
            // confirm.
            BGSwingUtilites.handleLDMouseClicked(typeList, e -> {
                ((JButton) optionPane.getOptions()[0]).doClick();
            });
            showHiddenCB.addActionListener(e -> {
                loadTypeList();
            });

            loadTypeList();
        }

        private void loadTypeList() {
            tryCall(() -> {
                // The argument is the negation of the checkbox, so with "Показывать скрытые"
                // unchecked the service is called with true.
                typeList.setData(getContractObjectService().objectTypeTitles(!showHiddenCB.isSelected()));
            });
        }

        @Override
        public boolean doApply() throws Exception {
            IdTitle selected = typeList.getSelectedValue();
            // With no type chosen, an error is shown and false is returned, so nothing is created.
            if (selected == null) {
                ClientUtils.showErrorMessageDialog("Выберите тип!");
                return false;
            }

            selectedTypeForNewObject(selected.getId());
            return true;
        }
    }
}
