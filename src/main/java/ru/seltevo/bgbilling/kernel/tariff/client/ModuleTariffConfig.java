/*
 * Parses a module's tariff-tree XML on the client and builds tree nodes, menu items and
 * directories from it by reflection. The constructor reads three things once. Node types come from
 * /data/tree/node and are kept as two maps: type to element, and type to class. The root type
 * comes from /data/tree/@root. Directories come from /data/directory. Every later method only
 * reads these maps: to create nodes and the root, to list child types and titles, to build menus,
 * and to instantiate directories.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.Directory;
import ru.seltevo.bgbilling.kernel.directory.tariff.common.TariffDirectory;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.function.TryCall;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.util.StringCache;

public class ModuleTariffConfig
{
	/**
	 * One directory entry: the class to load and its type. The type is interned through the shared
	 * STRING_CACHE, so equal type strings share one instance.
	 */
	class Dir {
		final String className;
		final String type;

		Dir(String className, String type) {
			this.className = className;
			this.type = STRING_CACHE.intern(type);
		}
	}

	private String rootType;
	/**
	 * Kept in document order; the directory fallback in getType_TitleChilds lists types in this
	 * order.
	 */
	private Map<String, Element> typesElements = new LinkedHashMap<String, Element>();
	/**
	 * Соответствие между имением типа и имением класса которым этот тип реализуется
	 */
	private Map<String, String> typesClasses = new HashMap<String, String>();
	/**
	 * Таблица справочников. Ключ - имя справочника, значение - класс и тип справочника
	 */
	private Map<String, Dir> directories = new HashMap<String, Dir>();

	private static final StringCache STRING_CACHE = new StringCache(8);

	private Document doc;

	public ModuleTariffConfig(Document doc) throws Exception
	{
		this.doc = doc;
		loadNodeTypes();
		loadRootNode();
		initDirs();
	}

	private void loadNodeTypes() throws Exception
	{
		for (Element el : XMLUtils.selectElements(doc.getDocumentElement(), "/data/tree/node"))
		{
			String type = el.getAttribute("type");
			String className = el.getAttribute("class1");
			if (type != null)
			{
				// добавление типа элемента
				typesElements.put(type, el);
				if (className != null)
				{
					// добавление соответствия между именем типа и именем класса, которым реализуется
					typesClasses.put(type, className);
				}
			}
		}
	}

	private void loadRootNode() throws Exception
	{
		rootType = XMLUtils.selectText(doc.getDocumentElement(), "/data/tree/@root");
	}

	/**
	 * Подготовка к созданию справочников
	 * @throws Exception
	 */
	private void initDirs() throws Exception
	{
		// Only direct directory children of /data are read; an entry with a duplicate name
		// replaces the earlier one.
		for (Element dir : XMLUtils.selectElements(doc.getDocumentElement(), "/data/directory"))
		{
			String className = dir.getAttribute("class");
			String dirName = dir.getAttribute("name");
			String type = dir.getAttribute("type");
			if (className != null && dirName != null)
				directories.put(dirName, new Dir(className, type));
		}
	}

	/**
	 * Создание экземпляра новой ноды
	 * 
	 * @param type
	 *            - тип ноды
	 * @return - экземпляр новой ноды
	 */
	public TariffTreeNode createNodeByType(String type)
	{
		TariffTreeNode result = null;
		// получаем имя класса
		String className = typesClasses.get(type);
		try
		{
			// создаем экземпляр класса
			result = (TariffTreeNode) Class.forName(className).getConstructor().newInstance();
		}
		catch (Exception ex)
		{
			System.err.println("Can't create node TYPE => " + type + "; ClassName => " + className);
		}
		return result;
	}

	/**
	 * Получение экземпляра корневой ноды
	 * 
	 * @param mtree
	 * @return - экземпляр корневой ноды
	 */
	public TariffTreeNode getRootNode(int mtree, Map<Integer, List<org.w3c.dom.Element>> nodes, TariffTree tree)
	{
		TariffTreeNode result = null;
		int rootId = -1;
		// Removing key 0 takes out the root's entries, so the map passed on to init no longer
		// holds them. With no entry, a new root of rootType is created in the tree.
		List<org.w3c.dom.Element> rootEl = nodes.remove(0);
		if (rootEl == null)
			// root node does not exists on tariff (tree wasnot saved)
			rootId = tree.createNode(mtree, rootType, 0);
		else
			rootId = Integer.parseInt(rootEl.get(0).getAttribute("id"));

		result = createNodeByType(rootType);
		result.init(rootId, mtree, rootType, tree, this, null, nodes);
		// The root node is made non-editable whatever its type.
		result.setEditable(false);

		// Data is set only for a root loaded from existing elements; a newly created root gets
		// none.
		if (rootEl != null)
		{
			String data = rootEl.get(0).getAttribute("data");
			result.setData(data);
		}

		return result;
	}

	/**
	 * Получить таблицу соответствия между типами дочерних нод для переданного типа ноды и их именами.
	 * 
	 * @param type
	 *            - тип ноды
	 * @return
	 */
	public Map<String, String> getType_TitleChilds(String type)
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		Element typeRef = typesElements.get(type);
		if (typeRef != null)
		{
			// заполняем таблицу результатом
			NodeList childs = typeRef.getChildNodes();
			int size = childs.getLength();
			for (int i = 0; i < size; i++)
			{
				Node node = childs.item(i);
				// Only direct child elements named node count; text and other children are
				// skipped. For example, two nested node children yield a two-entry map in document
				// order.
				if (node.getNodeName().equals("node"))
				{
					Element el = (Element) node;
					String tp = el.getAttribute("type");
					String title = getTypeTitle(tp);
					result.put(tp, title);
				}
			}

			// для справочников
			String category = typeRef.getAttribute("category");
			// Used when a directory-category type declares no children. It then offers every known
			// type except deprecated ones and those with a blank title.
			if (result.size() == 0 && "directory".equals(category))
			{
				// для справочника соберем всех возможных детей
				for (Element el : typesElements.values())
				{
					category = el.getAttribute("category");
					// исключим старые узлы
					if (category.equals("deprecated"))
						continue;
					String typeName = el.getAttribute("type");

					String typeTitle = getTypeTitle(typeName);
					if (Utils.notBlankString(typeTitle))
						result.put(typeName, typeTitle);
				}
			}
		}

		return result;
	}

	public String getTypeTitle(String type)
	{
		// Returned only for types missing from the config. A known type without a title attribute
		// yields an empty string.
		String result = "Безымянный тип";

		Element typeRef = typesElements.get(type);
		if (typeRef != null)
			result = typeRef.getAttribute("title");
		return result;
	}

	public Element getTypeElement(String type)
	{
		Element result = typesElements.get(type);
		return result;
	}

	/**
	 * Получить список всех доступных справочников.
	 */
	public Vector<Directory> getDirectories()
	{
		Vector<Directory> result = new Vector<Directory>();
		// HashMap key order is not fixed, so directories come back in no set order.
		for (String dirName : directories.keySet())
		{
			Dir dir = directories.get(dirName);
			final Dir d = dir;
			TryCall.call(() -> {
				Class<?> clazz = Class.forName(d.className);
				// Classes assignable to IdTitle are wrapped in a TariffDirectory with the entry's
				// type. Any other class must itself be a Directory with a no-argument constructor.
				if (IdTitle.class.isAssignableFrom(clazz)) {
					Directory directory = new TariffDirectory<>(clazz, d.type);
					if (directory != null) {
						directory.setName(dirName);
						result.add(directory);
					}
				} else {
					Directory directory = (Directory) Class.forName(d.className).getConstructor().newInstance();
					if (directory != null) {
						directory.setName(dirName);
						result.add(directory);
					}
				}
			});
		}

		return result;
	}

	public boolean childsSortNeed(String type)
	{
		boolean result = false;
		Element el = typesElements.get(type);
		// True only when the attribute is exactly "true".
		result = el != null && el.getAttribute("sort_childs").equals("true");
		return result;
	}

	/**
	 * Формирование массива пунктов меню для заданного типа.
	 */
	public TariffNodeMenuItem[] getMenuItems(String type)
	{
		TariffNodeMenuItem[] result = null;

		Element el = typesElements.get(type);
		if (el == null)
			System.err.println("ModuleTariffConfig::getMenuItems Can't find reference of " + type);
		else
		{
			// getElementsByTagName matches menu elements at any depth under the type element, not
			// just direct children.
			NodeList nl = el.getElementsByTagName("menu");
			int length = nl.getLength();
			if (length > 0)
			{
				// One slot per menu element. A class that fails to load leaves its slot null and
				// shows an error dialog. The whole result is null for an unknown type or one with
				// no menus.
				result = new TariffNodeMenuItem[length];
				for (int i = 0; i < length; i++)
				{
					Element menuRef = (Element) nl.item(i);
					String className = menuRef.getAttribute("class");
					String title = menuRef.getAttribute("title");
					try
					{
						result[i] = ((TariffNodeMenuItem) Class.forName(className).getConstructor().newInstance()).setTitle(
								title);
					}
					catch (Exception ex)
					{
						ClientUtils.showErrorMessageDialog(ex);
					}
				}
			}
		}
		return result;
	}
}
