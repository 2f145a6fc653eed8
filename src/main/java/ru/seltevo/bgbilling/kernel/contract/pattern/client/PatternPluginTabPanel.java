/*
 * Builds a contract-pattern tab that lists the plugins reported by the server and, for each plugin
 * whose package supplies an item factory, shows that plugin's settings panels as tabs. loadModules
 * fills the plugin list and registers every factory-made item in pluginTabPanelItems, giving each
 * item one shared element cache and a back-reference to this panel. Selecting a list entry
 * switches a CardLayout to that plugin's tabbed pane, or leaves a placeholder when the plugin has
 * none. Pattern loading, reset and request building are passed to every registered item, and their
 * output is sent as one XML plugins element.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.bean.Writable;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

public class PatternPluginTabPanel extends PatternBaseTabPanel {
    /**
     * Every item built by any plugin factory, in load order; setPatternData, resetData and
     * setRequestData all iterate this collection.
     */
    private Collection<PatternPluginTabPanelItem> pluginTabPanelItems = new ArrayList<>();
    /**
     * Card name of the placeholder panel; plugin cards are keyed by plugin title, so no plugin
     * title may equal this name.
     */
    private static String NOT_PANEL = "not";
    /**
     * Card container holding the placeholder plus one tabbed pane for each plugin that produced at
     * least one item.
     */
    private JPanel tabbed = new JPanel();
    private CardLayout tabbedLayout = new CardLayout();
    private BGUList<IdTitle> pluginList = new BGUList<>();
    /**
     * Every plugin returned by the server, including plugins without items; rebuildList copies it
     * into the visible list.
     */
    private List<IdTitle> allModulesMap = new ArrayList<>();

    /**
     * Loaded by reflection from the class named by the plugin id plus
     * ".client.PatternPluginTabPanelItemFactory", so an implementation needs a public no-argument
     * constructor; it is called once per plugin on each loadModules run with the plugin's uid and
     * title.
     */
    public interface PatternPluginTabPanelItemFactory {
        Collection<PatternPluginTabPanelItem> getPatternPluginTabPanelItems(int pid, String pluginTitle);
    }

    public interface PatternPluginTabPanelItemParams {
        void serializeParams(Element parent);

        void setParams(Element parent);

        void initParams(int pluginId);
    }

    /**
     * Base for one settings tab of a plugin; loadModules wires each instance through init(cache,
     * panel) before adding it as a tab captioned with getTitle().
     */
    abstract public static class PatternPluginTabPanelItem extends JPanel {
        /**
         * Set by the subclass; this base class only hands it back through getPid.
         */
        protected int pid; //pluginId
        /**
         * Map shared by all items built in one loadModules run, so items can pass elements to each
         * other through it.
         */
        protected Map<String, Element> cache;
        protected PatternPluginTabPanel patternPluginTabPanel;

        public PatternPluginTabPanelItem(LayoutManager layout) {
            super(layout);
        }

        /**
         * Stores the cache and owner before calling the subclass init, so that init may already
         * use getDocument; being final, subclasses cannot skip this wiring. Returns this so
         * loadModules can register and add the item in one step.
         */
        final protected PatternPluginTabPanelItem init(Map<String, Element> cache, PatternPluginTabPanel patternPluginTabPanel) {
            this.cache = cache;
            this.patternPluginTabPanel = patternPluginTabPanel;
            init();
            return this;
        }

        abstract protected void init();

        /**
         * Works only after init(cache, panel) has set the owning panel.
         */
        protected Document getDocument(Request request) {
            return patternPluginTabPanel.getDocument(request);
        }

        protected void initBGPanel(BGPanel panel, String module, int mid) {
            panel.init(module, mid);
        }

        protected boolean checkStatus(Document doc) {
            return ClientUtils.checkStatus(doc);
        }

        public int getPid() {
            return pid;
        }

        /**
         * Если есть данные, айтем становится доступным
         */
        abstract protected boolean isItemEnabled();

        /**
         * Receives the whole pattern element given to setPatternData, not a plugin-specific part
         * of it.
         */
        abstract protected void setData(Element patternElement);

        abstract protected void reset();

        /**
         * Appends this item's settings under the shared plugins element built by setRequestData.
         */
        abstract protected void serialise(Element parent) throws BGException;

        abstract public String getTitle();

    }


    public PatternPluginTabPanel(Document moduleDoc) {
        super();
    }

    /**
     * The placeholder card is added first, and CardLayout shows the first card added, so the right
     * side shows it until a plugin is selected. loadModules adds the plugin cards before the split
     * pane is assembled.
     */
    @Override
    protected void jbInit() throws Exception {
        tabbed.setLayout(tabbedLayout);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Свойства недоступны"), new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        tabbed.add(panel, NOT_PANEL);

        loadModules();

        // Plugin list on the left, card container on the right, with the divider then placed at
        // 250 pixels.
        BGSplitPaneNoBorder split = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getPluginPanel(), tabbed, 200);
        split.setDividerSize(5);
        split.setDividerLocation(250);

        setLayout(new GridBagLayout());
        add(split, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    }

    public JPanel getPluginPanel() {
        JPanel pluginPanel = new JPanel();
        pluginPanel.setLayout(new GridBagLayout());

        pluginPanel.add(new JScrollPane(pluginList), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        // Any selection change calls showConfigPanel, which also handles an empty selection.
        pluginList.addListSelectionListener(e -> showConfigPanel());
        return pluginPanel;
    }

    /**
     * Replaces the list contents with allModulesMap in the same order.
     */
    private void rebuildList() {
        DefaultListModel<IdTitle> model = pluginList.getModel();
        model.removeAllElements();

        for (IdTitle module : allModulesMap) {
            model.addElement(module);
        }
    }


    /**
     * Each child of the server's plugins element is read as an element with uid, title and id
     * attributes; a uid that does not parse becomes -1. The id is used as a package prefix, so an
     * id of a.b loads a.b.client.PatternPluginTabPanelItemFactory.
     */
    public void loadModules() throws Exception {
        Map<String, Element> cache = new HashMap<>();

        allModulesMap.clear();

        Request req = new Request();
        req.setModule("service");
        req.setAction("Plugins");
        Document doc = getDocument(req);
        Element data = XMLUtils.selectElement(doc, "//plugins");

        NodeList nodeList = data.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            Element el = (Element) node;

            int pid = Utils.parseInt(el.getAttribute("uid"), -1);
            String title = el.getAttribute("title");
            String pkg = el.getAttribute("id");
            IdTitle plugin = new IdTitle(pid, title);

            allModulesMap.add(plugin);
            // The pane is added as a card only when the factory yields at least one item, so for
            // other plugins no card exists under their title.
            JTabbedPane panel = new JTabbedPane();
            panel.setVisible(false);
            boolean tabAdded = false;
            try {
                Class<?> clazz = Class.forName(pkg + ".client.PatternPluginTabPanelItemFactory");
                if (clazz != null && PatternPluginTabPanelItemFactory.class.isAssignableFrom(clazz)) {

                    PatternPluginTabPanelItemFactory f = (PatternPluginTabPanelItemFactory) clazz.getConstructor().newInstance();

                    for (PatternPluginTabPanelItem o : f.getPatternPluginTabPanelItems(pid, title)) {
                        pluginTabPanelItems.add(o.init(cache, this));
                        panel.add(o, o.getTitle());
                        if (!tabAdded) {
                            // Card name is the plugin title, which showConfigPanel later looks up
                            // from the selected list entry.
                            tabbed.add(panel, title);
                            tabAdded = true;
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                // no plugin
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    }

    @Override
    public void setData(PatternData patternData) {

    }

    /**
     * Every item gets the same pattern element; the plugin list is then refilled from
     * allModulesMap.
     */
    @Override
    public void setPatternData(Element pattern) {
        for (PatternPluginTabPanelItem i : pluginTabPanelItems) {
            i.setData(pattern);
        }
        rebuildList();
    }

    @Override
    public void resetData() {
        for (PatternPluginTabPanelItem i : pluginTabPanelItems) {
            i.reset();
        }
    }

    /**
     * Builds a fresh plugins element on each call and lets every item append to it. The XML text
     * is produced only when the Writable's write is called with a Writer, serialised as UTF-8 with
     * indentation. Always returns true.
     */
    @Override
    public boolean setRequestData(Request request) throws Exception {

        final Document doc = XMLUtils.newDocument();
        final Element plugins = doc.createElement("plugins");

        for (PatternPluginTabPanelItem i : pluginTabPanelItems) {
            i.serialise(plugins);
        }

        request.setAttribute("plugins", new Writable(Writer.class) {
            @Override
            public void write(Object w) throws IOException {
                tryCall(() -> {
                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer serializer = tf.newTransformer();
                    serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                    serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                    serializer.transform(new DOMSource(plugins), new StreamResult((Writer) w));
                });
            }
        });
        return true;
    }

    /**
     * Shows the placeholder first; CardLayout.show does nothing for an unknown name, so a plugin
     * with no card, or an empty selection, leaves the placeholder visible.
     */
    private void showConfigPanel() {
        tabbedLayout.show(tabbed, NOT_PANEL);
        IdTitle item = (IdTitle) pluginList.getSelectedValue();
        if (item != null) {
            tabbedLayout.show(tabbed, item.getTitle());
        }
    }

}
