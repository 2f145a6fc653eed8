/*
 * Assembles a module's tariff tree from database rows into typed node objects. addMTreeItems
 * writes mtree_node rows into an XML tree element: first the rows of ancestor trees, read-only and
 * one level deeper each, then the requested tree's own rows. loadTariffModuleTree turns those
 * items into TreeNode records, groups them by parent and passes the root to loadChild, which
 * builds holders bottom-up. Each node type maps to a class listed in the module's tariff.xml
 * resource; that resource is parsed once per module, cached in _typesClasses, and the class is
 * instantiated by reflection with the node's parsed data.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class AbstractTariffTreeBuilder
    extends BGLogger
{
    /**
     * Intermediate record for one XML item, kept only until loadChild turns it into a holder.
     */
    protected class TreeNode
    {
        int id;

        /**
         * Zero marks a root; any other value is the id of the parent item.
         */
        int parent;

        /**
         * Zero for the requested tree's own nodes, plus one for each ancestor tree the node was
         * inherited from.
         */
        int deep;

        String type;

        Map<String, String> data;
    }

    /**
     * Per-module cache of node type to implementation class; a module is added only after its
     * tariff.xml has parsed successfully.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, Class<?>>> _typesClasses =
            new ConcurrentHashMap<String, ConcurrentHashMap<String, Class<?>>>();

    public InputStream getModuleTariffConfigIS( String module )
    {
        return AbstractTariffTreeBuilder.class.getResourceAsStream("/ru/seltevo/bgbilling/modules/"+module+"/common/tariff.xml");
    }

    protected ConcurrentHashMap<String, Class<?>> getTypesClasses(String module)
    {
        // A failed or missing load is not cached, so the next call tries again; two threads may
        // both load a module, and the later put simply replaces the earlier map.
        ConcurrentHashMap<String, Class<?>> result = _typesClasses.get(module);
        if (result == null)
        {
            try (InputStream inputStream = getModuleTariffConfigIS(module))
            {
                if (inputStream != null)
                {
                    // Parse errors are caught below and leave result null, which
                    // loadTariffModuleTree reports as a missing type map.
                    result = loadChildsClasses( module, XMLUtils.parseDocument(new InputSource(inputStream), XMLUtils.ErrorShowType.EXCEPTION) );
                    _typesClasses.put(module, result);
                }
                else
                    this.getLogger().error("getTypesClasses: inputStream is null for module={}", module);
            }
            catch (IOException ex)
            {
                this.logError("getTypesClasses: io error module tariff config module=" + module, ex);
            }
            catch (Exception ex)
            {
                this.logError("getTypesClasses: error module tariff config module=" + module, ex);
            }
        }
        return result;
    }

    private ConcurrentHashMap<String, Class<?>> loadChildsClasses(String module, Document doc)
        throws Exception
    {
        ConcurrentHashMap<String, Class<?>> result = new ConcurrentHashMap<String, Class<?>>();
        if (doc != null)
        {
            // The map key is the node's type attribute and the class name comes from its class2
            // attribute.
            for (Element item : XMLUtils.selectElements(doc, "/data/tree/node"))
            {
                final String type = item.getAttribute("type");
                final String className = item.getAttribute("class2");

                try
                {
                    result.put(type, Class.forName(className));
                }
                catch (Exception ex)
                {
                    // An unloadable class is logged and skipped, so nodes of that type later get
                    // no instance and are dropped with their subtrees.
                    logError(ex);
                }
            }
        }
        return result;
    }

    /**
     * Добавляет в дерево данные элементы из базы.
     */
    protected boolean addMTreeItems(Connection con, int treeId, int moduleId, Element tree, boolean editable, int deep)
    throws BGException
    {
        this.getLogger().debug("addMTreeItems: treeId={}; moduleId={}", treeId, moduleId);

        int mtree = 0;
        int mtreeParent = 0;

        boolean result = false;

        // Only the first matching row is used; with no row mtree stays 0 and nothing is added.
        String query = "SELECT id, parent_tree FROM module_tariff_tree WHERE mid=? AND tree_id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, moduleId);
            ps.setInt(2, treeId);
            try (ResultSet rs = ps.executeQuery())
            {
                if (rs.next()){
                    mtree = rs.getInt(1);
                    mtreeParent = rs.getInt(2);
                }
            }
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }

        this.getLogger().debug("addMTreeItems: mtree={}; mtreeParent={}", mtree, mtreeParent);

        if (mtree > 0)
        {
            // When the module tree names no parent, the general tariff_tree parent of the same
            // tree id is used instead.
            if (mtreeParent == 0)
            {
                query = "SELECT parent_tree FROM tariff_tree WHERE id=?";
                try (PreparedStatement ps = con.prepareStatement(query))
                {
                    ps.setInt(1, treeId);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        if (rs.next()){
                            mtreeParent = rs.getInt(1);
                        }
                    }
                }
                catch (Exception ex)
                {
                    throw new BGException(ex);
                }
            }

            this.getLogger().debug("addMTreeItems: mtreeParent={}", mtreeParent);

            // The parent's items are appended before this tree's own items, so in document order
            // ancestors come first; their items are marked non-editable and one level deeper.
            if (mtreeParent != 0)
                addMTreeItems(con, mtreeParent, moduleId, tree, false, (deep + 1));

            // The recursive call sets this attribute too, but the caller overwrites it afterwards,
            // so the final id is the mtree of the requested tree.
            tree.setAttribute("id", String.valueOf(mtree));

            // Ordering by pos keeps sibling order, which loadChild preserves when it collects
            // children.
            query = "SELECT id, type, parent_node, data FROM mtree_node WHERE mtree_id=? ORDER BY pos";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, mtree);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        Element item = XMLUtils.createElement(tree, "item");

                        item.setAttribute("id", rs.getString(1));
                        item.setAttribute("type", rs.getString(2));
                        item.setAttribute("parent", rs.getString(3));
                        item.setAttribute("data", rs.getString(4));
                        item.setAttribute("editable", String.valueOf(editable));
                        item.setAttribute("deep", String.valueOf(deep));
                    }
                }
            }
            catch (Exception ex)
            {
                throw new BGException(ex);
            }

            // True means a module tree row existed, even if it had no nodes.
            result = true;
        }

        return result;
    }

    /**
     * Turns a node's data string into a map. A string starting with "{" is read as a JSON object;
     * otherwise it is split on "%" into "key&value" pairs. For "rate&5%unit&mb" the result is
     * rate=5 and unit=mb.
     */
    protected final HashMap<String, String> getDataInHash(String _data)
    {
        HashMap<String, String> result = new HashMap<String, String>();

        if (_data.startsWith("{"))
        {
            JSONObject json = new JSONObject(_data);
            for (String key : json.keySet())
                result.put(key,json.optString(key));
        }
        else {
            StringTokenizer pairsSt = new StringTokenizer(_data, "%");
            while (pairsSt.hasMoreTokens()){
                String pair = pairsSt.nextToken();
                StringTokenizer key_value = new StringTokenizer(pair, "&");

                // StringTokenizer drops empty tokens, so a pair such as "a&" or "a&b&c" is skipped
                // instead of stored.
                if (key_value.countTokens() == 2)
                    result.put(key_value.nextToken(), key_value.nextToken());
            }
        }

        // The raw string is always kept under the empty key, so node classes can parse the data
        // themselves.
        result.put("", _data);

        return result;
    }

    private Element getTreeElement(Connection con, int treeId, int moduleId)
    throws Exception
    {
        final Document doc = XMLUtils.newDocument();
        final Element tree = doc.createElement("tree");
        doc.appendChild(tree);
        // Null means the module has no tree row for this tree id.
        return addMTreeItems(con, treeId, moduleId, tree, true, 0) ? tree : null;
    }

    /**
     * Загрузка узлов дерева по идентификатору
     * @param treeId идентификатор дерева
     * @return Дерево модуля с корневым узлом. Узел уже содержит свои дочерние узлы (если они
     * есть), которые в свою очередь содержат свои дочерние узлы (если они есть)
     * и т.д.; null, если корень не найден
     */
    protected TariffModuleTree loadTariffModuleTree(Connection con, int treeId, int moduleId, String module)
        throws Exception
    {
        // Items arrive in document order: inherited trees first, then the requested tree.
        Element tree = getTreeElement(con, treeId, moduleId);

        this.getLogger().debug("loadTariffModuleTree: module = {}; moduleId = {}; treeId = {}; tree = {}", module, moduleId, treeId, tree);

        TariffTreeNodeHolder root = null;

        if (tree != null)
        {
            Map<Integer, List<TreeNode>> childsByParents = new HashMap<Integer, List<TreeNode>>();
            TreeNode rootNode = null;

            NodeList nodeList = tree.getElementsByTagName("item");
            final int size = nodeList.getLength();
            for (int i = 0; i < size; i++)
            {
                Element item = (Element) nodeList.item(i);

                TreeNode node = new TreeNode();
                // A non-numeric id becomes -1, which no parent value can reference as a child.
                node.id = Utils.parseInt(item.getAttribute("id"), -1);
                node.type = item.getAttribute("type");
                node.data = getDataInHash(item.getAttribute("data"));
                node.deep = Integer.parseInt(item.getAttribute("deep"));
                node.parent = Integer.parseInt(item.getAttribute("parent"));

                // If several items have parent 0, the last one read wins; since ancestors are
                // written first, the requested tree's own root is chosen over an inherited one.
                if (node.parent == 0)
                    rootNode = node;
                else
                {
                    List<TreeNode> childs = childsByParents.get(node.parent);
                    if (childs == null)
                    {
                        childs = new ArrayList<TreeNode>();
                        childsByParents.put(node.parent, childs);
                    }
                    childs.add(node);
                }
            }

            if (this.getLogger().isDebugEnabled())
                this.getLogger().debug("loadTariffModuleTree: rootNode={}; childsByParents.size()={}", rootNode, childsByParents.size());

            if (rootNode != null)
            {
                // The type map is needed only once a root exists, so an empty tree never triggers
                // loading tariff.xml.
                ConcurrentHashMap<String, Class<?>> typesClasses = getTypesClasses(module);
                if (typesClasses != null)
                    root = loadChild(treeId, typesClasses, rootNode, childsByParents, con, moduleId);
                else
                    this.getLogger().error("loadTariffModuleTree error: typesClasses = null for module = {}", module);
            }
        }

        if (root == null)
        {
            this.getLogger().debug("loadTariffModuleTree: Root of tree not found for treeId: " + treeId + "; moduleId: " + moduleId);
            return null;
        }

        return new TariffModuleTree(root, treeId, moduleId, module);
    }
    
    private TariffTreeNodeHolder loadChild(final int treeId, ConcurrentHashMap<String, Class<?>> typesClasses, TreeNode node, Map<Integer, List<TreeNode>> childsByParents, final Connection con, final int moduleId)
    {
        // Removing the list means each parent's children are built only once; entries whose parent
        // is never reached stay in the map and are ignored.
        List<TreeNode> children = childsByParents.remove(node.id);

        List<TariffTreeNodeHolder> childrenNodes = null;

        // Children are built before their parent, because the holder takes the finished child
        // array in its constructor.
        if (children != null)
        {
            childrenNodes = new ArrayList<TariffTreeNodeHolder>();
            for (TreeNode child : children)
            {
                // A child that cannot be instantiated is left out together with its whole subtree.
                TariffTreeNodeHolder n = loadChild(treeId, typesClasses, child, childsByParents, con, moduleId);
                if (n != null)
                    childrenNodes.add(n);
            }
        }

        // An unknown type yields null, so the caller drops this node.
        Class<?> clazz = typesClasses.get(node.type);
        if (clazz != null)
        {
            try
            {
                TariffTreeNode<?, ?, ?, ?> result = null;
                try
                {
                    // Constructors are tried in this order: (id, parameters), then (connection,
                    // module id, id, parameters); if neither exists the node is dropped.
                    Constructor<?> constr = clazz.getConstructor(int.class, ParameterMap.class);
                    result = (TariffTreeNode<?, ?, ?, ?>)constr.newInstance(node.id, new ParameterMap.DefaultParameterMap(node.data));
                }
                catch (NoSuchMethodException ex)
                {
                    try
                    {
                        Constructor<?> constr = clazz.getConstructor(Connection.class, int.class, int.class, ParameterMap.class);
                        result = (TariffTreeNode<?, ?, ?, ?>)constr.newInstance(con, moduleId, node.id, new ParameterMap.DefaultParameterMap(node.data));
                    }
                    catch (NoSuchMethodException ex1)
                    {}
                }

                // Reached when the class has neither supported constructor.
                if (result == null)
                {
                    return null;
                }

                // Leaf nodes get a null array, not an empty one.
                TariffTreeNodeHolder[] ch = (childrenNodes != null) ? childrenNodes.toArray(new TariffTreeNodeHolder[childrenNodes.size()]) : null ;
                // tree id in the high 32 bits, node id in the low 32 bits
                long treeNodeId = (~0xffffffffL & ((long) treeId) << 32) | (0xffffffffL & ((long) node.id)) ;
                // With treeId 3 and node id 7 the holder id is 3 << 32 | 7 = 12884901895; the mask
                // keeps a negative node id such as -1 from setting the high bits.
                return new TariffTreeNodeHolder(treeNodeId, node.deep, result, ch );
            }
            catch (Exception ex)
            {
                // Other reflection or cast failures are logged, and the node and its subtree are
                // dropped.
                this.getLogger().error("loadChild: error tree node type = {}; class = {}", node.type, clazz, ex);
                return null;
            }
        }
        return null;
    }
}
