/*
 * Shows and edits one contract as a tabbed Swing panel whose tabs are all ContractPanelContainer
 * instances: three built-in tabs, then any "tab" elements declared by plugin extensions registered
 * for this class. The constructor adds the tabs, selects the requested one and only then registers
 * a change listener, so each later tab switch runs tabChanged and setData on the newly selected
 * panel. Item commands and action events are forwarded to the selected tab's panel only.
 * deleteContract confirms with the user, optionally picks an archive folder from a server-supplied
 * list, and then calls the contract service.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginClient;
import ru.seltevo.bgbilling.kernel.plugin.client.BGPluginManagerClient;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Редактор договора.
 * 
 */
public class ContractEditor extends BGTabPanel {
    
    /**
     * Every tab must be a ContractPanelContainer, because getPanel, tabChanged, actionPerformed
     * and chooseTab cast the selected or indexed component to that type without checking.
     */
    private JTabbedPane tabbedPane = new JTabbedPane();
    
    public ContractEditor( int cid) {
	this(cid, null);
    }

    /**
     * Параметр selectedPanelClass позволяет сразу при открытии редактора
     * выбрать панель с этим именем класса.
     */
    public ContractEditor(int contractId, String selectedPanelClass ) {
	super("contract_" + contractId, "UNDEF");
	setContractId(contractId);
	jbInit();
	
	// Without a requested class, the first added tab, Parameters, stays selected by default.
	if( selectedPanelClass == null ){
	    tabbedPane.add( new ContractPanelContainer(this, ContractPanel_Parameters.class.getName()), "Параметры");
	    tabbedPane.add( new ContractPanelContainer(this, ContractPanel_Report.class.getName()), "Отчет");
	    tabbedPane.add( new ContractPanelContainer(this, ContractPanel_Card.class.getName()), "Карточки");
	} else {
	    ContractPanelContainer container;
	    
	    container = new ContractPanelContainer(this, ContractPanel_Parameters.class.getName() );
	    tabbedPane.add( container, "Параметры");
	    tabbedPane.setSelectedComponent( container );
	    
	    // At this point Parameters is the only tab and is selected, so setData here loads the
	    // Parameters panel before the requested tab is added and selected.
	    if( ! ContractPanel_Parameters.class.getName().equals( selectedPanelClass ) ) {
		setData();
	    }
	    
	    container = new ContractPanelContainer(this, ContractPanel_Report.class.getName() );
	    tabbedPane.add( container , "Отчет");
	    if( ContractPanel_Report.class.getName().equals( selectedPanelClass ) ) {
		tabbedPane.setSelectedComponent( container );
	    }
	    
	    container = new ContractPanelContainer(this, ContractPanel_Card.class.getName() );
	    tabbedPane.add( container, "Карточки");
	    if( ContractPanel_Card.class.getName().equals(  selectedPanelClass ) ) {
		tabbedPane.setSelectedComponent( container );
	    }
	}
	
	for( BGPlugInElement extension : BGPluginManagerClient.getManager().getExtensions( ContractEditor.class.getCanonicalName(), true ) ) {
	    Element extensionElement = extension.getElement();
	    BGPluginClient plugin = ( BGPluginClient )extension.getPlugin();
	    
	    // Each "tab" element gives a display name as a plugin resource key in its name attribute
	    // and a panel class in its class attribute; when selectedPanelClass is null, eq is false
	    // and no plugin tab is selected.
	    NodeList list = extensionElement.getElementsByTagName( "tab" );
	    for( int index = 0; index < list.getLength(); index++ ) {
		Element tab = ( Element )list.item( index );
	    
		tryCall(() -> {
		    String name = plugin.getResourceString( tab.getAttribute( "name" ) );
		    String className = tab.getAttribute( "class" );
		    boolean eq = className.equals( selectedPanelClass );
		    
		    JPanel container = new ContractPanelContainer(this, className );
		    tabbedPane.add( container, name);
		    if(  eq  ) {
			tabbedPane.setSelectedComponent( container );
		    }		    
		});
	    }
	}
	
	// The listener is added after all tabs exist, so the adds and selections above do not fire it;
	// the two calls below therefore run once by hand for the initial tab.
	tabbedPane.addChangeListener(e -> {
	    tabChanged();
	    setData();
	});
	
	tabChanged();
	setData();
    }
    
    protected void jbInit() {
	setLayout(new GridBagLayout());
	
	add(tabbedPane, new GridBagConstraints(0, 1, 1, 1, 1, 1,
		GridBagConstraints.CENTER, GridBagConstraints.BOTH,
		new Insets(0, 0, 0, 0), 0, 0));
    }
    
    @Override
    public void setData() {
	getPanel().trySetData();
    }
    
    public void newItem() {
	getPanel().newItem();
    }
    
    public void copyItem() {
	getPanel().copyItem();
    }
    
    public void editItem() {
	getPanel().editItem();
    }
    
    public void deleteItem() {
	getPanel().deleteItem();
    }

    private ContractPanel getPanel() {
	// The selected component is never null here, because the Parameters tab is always added.
	return ((ContractPanelContainer)tabbedPane.getSelectedComponent()).getPanel();
    }
    
    private void tabChanged() {
	ContractPanelContainer container = (ContractPanelContainer)tabbedPane.getSelectedComponent();
	container.getPanel();
    }
    
    /**
     * Вызов операции только для активной панели
     */
    public void actionPerformed(ActionEvent e) {
	ContractPanel panel = ((ContractPanelContainer)tabbedPane.getSelectedComponent()).getPanel();
	// Unlike setData and the item methods, this path tolerates a container that returns no panel.
	if( panel != null ) {
	    panel.actionPerformed(e);
	}
    }
    
    public void setContractTitle( String title ){
	setTabTitle( title );
    }
    
    public String getContractTitle(){
	return tabTitle;
    }

    /**
     * Удаление договора с запросом на сохранение копии в папке архива
     */
    public boolean deleteContract() throws Exception {

        if (!ClientUtils.confirmDelete(tabTitle)) {
            return false;
        }

        boolean needSave = false;
        String deleteFolder = "";

        int save = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                "Сохранить копию договора в архиве?", "Сообщение",
                JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
        // Answering No or closing the dialog leaves needSave false, and the empty folder string is
        // passed to the service.
        needSave = save == JOptionPane.YES_OPTION;

        if (needSave) {
            deleteFolder = getDeleteFolder();
            // A blank folder, for example when the folder-list status check fails, cancels the
            // whole deletion and returns false.
            if (Utils.isBlankString(deleteFolder)) {
                return false;
            }
        }

        try {
            getContext().getPort(ContractService.class)
                    .contractDelete(getContractId(), needSave, deleteFolder);
        } catch (BGException e) {
            ClientUtils.showErrorMessageDialog(e);
            return false;
        }

        return true;
    }
    
    private String getDeleteFolder() throws Exception{
	String result = "";
	Request request = new Request();
	request.setModule("contract");
	request.setAction("ArchiveFoldersList");
	Document doc = TransferManager.getDocument(request);
        // When the status check fails, the method returns the initial empty string, which
        // deleteContract treats as a cancel.
        if( ClientUtils.checkStatus(doc) ){
            ComboBoxModel<ComboBoxItem> model = ClientUtils.buildComboBox(XMLUtils.selectElement(doc, "//folder_list"), "/");
            FolderSelect fs = new FolderSelect(new JComboBox<>(model));
            result = fs.getFolder();
        }

	return result;
    }

    /**
     * Scans the tabs in order and selects the first one whose container class name equals
     * tabClass, which fires the change listener if the selection changes; it returns that panel,
     * or null when no tab matches.
     */
    public ContractPanel chooseTab(String tabClass) {
	for (int i = 0; i < tabbedPane.getComponentCount(); i++) {
	    if (tabClass.equals(((ContractPanelContainer)tabbedPane.getComponentAt(i)).getClassName())) {
		tabbedPane.setSelectedComponent(tabbedPane.getComponentAt(i));
		return ((ContractPanelContainer)tabbedPane.getComponentAt(i)).getPanel();
	    }
	}
	return null;
    }
}
