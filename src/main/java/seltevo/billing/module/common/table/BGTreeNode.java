package seltevo.billing.module.common.table;

import java.awt.CardLayout;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;

import ru.seltevo.bgbilling.kernel.contract.base.client.ContractEditor;
import ru.seltevo.bgbilling.kernel.contract.base.client.ContractSubPanel;

/**
 * Узел дерева договора: название, значения столбцов (userObject), атрибуты и класс панели, которая
 * показывается справа от дерева при выборе узла. Панель создаётся при первом показе; узлы одной
 * группы ({@link #setGroupNode(List)}) показывают одну панель.
 */
public class BGTreeNode
	extends DefaultMutableTreeNode
{
	private String title;
	private final Class<? extends ContractSubPanel> panelClass;
	private final String icon;
	private final Map<String, Object> attributes = new HashMap<>();
	private List<BGTreeNode> groupNode;
	private ContractSubPanel panel;

	public BGTreeNode( String title, String value )
	{
		this( title, value, null, null );
	}

	public BGTreeNode( String title, String value, Class<? extends ContractSubPanel> panelClass )
	{
		this( title, value, panelClass, null );
	}

	public BGTreeNode( String title, String value, Class<? extends ContractSubPanel> panelClass, String icon )
	{
		// The user object is the array of column values after the title; value becomes its only
		// element until setValue replaces the array.
		super( new Object[] { value } );
		this.title = title;
		this.panelClass = panelClass;
		this.icon = icon;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	/**
	 * Имя значка узла.
	 */
	public String getIcon()
	{
		return icon;
	}

	/**
	 * Значения столбцов узла после названия.
	 */
	public void setValue( Object[] values )
	{
		setUserObject( values );
	}

	/**
	 * Значения узла в таблице не редактируются.
	 */
	public boolean isEditable()
	{
		return false;
	}

	public void setAttribute( String name, Object value )
	{
		attributes.put( name, value );
	}

	public Object getAttribute( String name )
	{
		return attributes.get( name );
	}

	/**
	 * Узлы группы, в которую входит этот узел; первый из них держит общую панель группы.
	 */
	public void setGroupNode( List<BGTreeNode> groupNode )
	{
		this.groupNode = groupNode;
	}

	public void addChild( BGTreeNode child )
	{
		add( child );
	}

	public void removeChilds()
	{
		removeAllChildren();
	}

	/**
	 * Показывает панель узла в parent (карта layout) и возвращает её; у узла без класса панели
	 * ничего не показывается, результат - null.
	 */
	public ContractSubPanel showComponent( JPanel parent, CardLayout layout, ContractEditor editor )
	{
		// A group member uses the panel of the group's first node; with no group or an empty list
		// the node owns its own panel.
		BGTreeNode owner = groupNode != null && !groupNode.isEmpty() ? groupNode.get( 0 ) : this;
		// The check uses this node's class, not the owner's, so a group member without a class
		// shows nothing even if the owner already has a panel.
		if( panelClass == null )
		{
			return null;
		}
		if( owner.panel == null )
		{
			try
			{
				// Needs a public no-argument constructor. The panel is built from this node's
				// class but stored on the owner, so the first group member shown decides the panel
				// for the whole group.
				owner.panel = panelClass.getConstructor().newInstance();
			}
			catch( ReflectiveOperationException e )
			{
				throw new IllegalStateException( "Панель " + panelClass.getName() + " не создаётся", e );
			}
			owner.panel.setEditor( editor );
			// The card name is the panel's identity hash, so every created panel gets its own
			// card, and the same expression at show time finds it again.
			parent.add( owner.panel, String.valueOf( System.identityHashCode( owner.panel ) ) );
		}
		layout.show( parent, String.valueOf( System.identityHashCode( owner.panel ) ) );
		return owner.panel;
	}

	/**
	 * Выбор узла: показывает его панель ({@link #showComponent(JPanel, CardLayout, ContractEditor)}).
	 */
	public ContractSubPanel actionPerformed( TreeSelectionEvent e, JPanel parent, CardLayout layout, ContractEditor editor )
	{
		return showComponent( parent, layout, editor );
	}

	@Override
	public String toString()
	{
		return title;
	}
}
