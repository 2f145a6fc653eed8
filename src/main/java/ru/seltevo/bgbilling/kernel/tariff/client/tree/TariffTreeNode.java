package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import java.awt.Component;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.tariff.client.ModuleTariffConfig;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Узел дерева тарифа модуля в клиенте: код, тип и данные узла (строка, которую читает узел того же
 * типа на сервере). Класс узла каждого типа указан в описании дерева модуля (атрибут class1), и
 * {@link ModuleTariffConfig} создаёт узел конструктором без параметров. Данные изменяются в
 * панели редактора узла ({@link #getEditorPanel()}: {@link #loadData()} заполняет её,
 * {@link #serializeData()} записывает её в данные) и сохраняются на сервере {@link #saveData()}.
 */
public abstract class TariffTreeNode
	extends DefaultMutableTreeNode
{
	private int id;
	private int mtree;
	private String type;
	private TariffTree tree;
	private ModuleTariffConfig config;
	/**
	 * Never null: setData turns null into "", so getData and serializeToXML always get a string.
	 */
	private String data = "";
	/**
	 * A node loaded by init stays editable unless its item has editable="false" exactly.
	 */
	private boolean editable = true;

	/**
	 * Инициализирует узел id типа type дерева модуля mtree и добавляет его потомком parent (null -
	 * корень); его потомки берутся из nodes (элементы item по коду родителя: id, type, data,
	 * editable) и из nodes удаляются.
	 */
	public void init( int id, int mtree, String type, TariffTree tree, ModuleTariffConfig config, TariffTreeNode parent,
					  Map<Integer, List<Element>> nodes )
	{
		this.id = id;
		this.mtree = mtree;
		this.type = type;
		this.tree = tree;
		this.config = config;
		// A null parent makes this node the root, so it is not attached to anything.
		if( parent != null )
		{
			parent.add( this );
		}

		// Removing the entry means each parent's children are taken only once. With nodes null, as
		// loadChildsFromXML passes, no children are loaded here.
		List<Element> children = nodes != null ? nodes.remove( id ) : null;
		if( children != null )
		{
			for( Element element : children )
			{
				String childType = element.getAttribute( "type" );
				TariffTreeNode child = config.createNodeByType( childType );
				// An element whose type gives no node is skipped, and its own children stay in
				// nodes because their parent id is never removed.
				if( child != null )
				{
					// A missing or non-numeric id becomes 0. init runs before setEditable and
					// setData, so the whole subtree is already built when the child's flags are
					// set.
					child.init( Utils.parseInt( element.getAttribute( "id" ), 0 ), mtree, childType, tree, config, this, nodes );
					// A missing attribute reads as "", which leaves the child editable.
					child.setEditable( !"false".equals( element.getAttribute( "editable" ) ) );
					child.setData( element.getAttribute( "data" ) );
				}
			}
		}
	}

	public int getId()
	{
		return id;
	}

	/**
	 * Код дерева модуля.
	 */
	public int getMtree()
	{
		return mtree;
	}

	public String getType()
	{
		return type;
	}

	public String getData()
	{
		return data;
	}

	public void setData( String data )
	{
		this.data = data != null ? data : "";
	}

	/**
	 * Узел можно редактировать (узлы родительского дерева и корень - нельзя).
	 */
	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable( boolean editable )
	{
		this.editable = editable;
	}

	/**
	 * Сохраняет данные узла на сервере.
	 */
	public void saveData()
		throws Exception
	{
		tree.updateNode( this );
	}

	/**
	 * Вид узла в дереве.
	 */
	public abstract Component getView()
		throws Exception;

	/**
	 * Панель редактора данных узла.
	 */
	protected abstract JPanel getEditorPanel()
		throws Exception;

	/**
	 * Заполняет панель редактора данными узла.
	 */
	protected abstract void loadData()
		throws Exception;

	/**
	 * Записывает значения панели редактора в данные узла.
	 */
	protected abstract void serializeData();

	/**
	 * Выгрузка узла в элемент el: тип и данные; наследники дописывают свои атрибуты и потомков.
	 */
	public void serializeToXML( Element el )
		throws Exception
	{
		el.setAttribute( "type", type );
		el.setAttribute( "data", data );
	}

	/**
	 * Загрузка данных и потомков узла из элемента el выгрузки.
	 */
	public abstract void loadFromXML( Element el )
		throws Exception;

	/**
	 * Выгружает потомков узла элементами node в el.
	 */
	protected void serializeChildsToXML( Element el )
		throws Exception
	{
		for( int i = 0; i < getChildCount(); i++ )
		{
			((TariffTreeNode)getChildAt( i )).serializeToXML( XMLUtils.createElement( el, "node" ) );
		}
	}

	/**
	 * Создаёт на сервере потомков узла по элементам node в el и загружает их из этих элементов.
	 */
	protected void loadChildsFromXML( Element el )
		throws Exception
	{
		for( Element element : XMLUtils.selectElements( el, "node" ) )
		{
			String childType = element.getAttribute( "type" );
			TariffTreeNode child = config.createNodeByType( childType );
			if( child != null )
			{
				// The node is created on the server first to get its id, with this node's id as
				// parent. nodes is null, so the children come only from loadFromXML.
				child.init( tree.createNode( mtree, childType, id ), mtree, childType, tree, config, this, null );
				child.loadFromXML( element );
			}
		}
	}

	@Override
	public String toString()
	{
		// Before init config is null, so the raw type code is shown.
		return config != null ? config.getTypeTitle( type ) : type;
	}
}
