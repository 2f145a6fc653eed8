package ru.seltevo.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.model.Node;

/**
 * Построение дерева из плоского списка узлов по кодам родителей.
 */
public class TreeUtils
{
	/**
	 * Раскладывает узлы списка по их родителям из этого же списка; узлы верхнего уровня и узлы,
	 * чьего родителя в списке нет, становятся дочерними узлами root.
	 *
	 * @return root
	 */
	public static <T extends Node<T>> T tree( List<T> list, T root )
	{
		// link clears and refills every listed node's children, so repeated calls do not duplicate
		// them. root's own children are not cleared.
		Map<Integer, T> map = link( list );
		for( T node : list )
		{
			T parent = map.get( node.getParentId() );
			// A node naming itself as parent counts as top level. Nodes whose parents form a cycle
			// among themselves never reach root.
			if( parent == null || parent == node )
			{
				root.getChildren().add( node );
			}
		}
		return root;
	}

	/**
	 * Раскладывает узлы списка по их родителям и возвращает узел с кодом id со всеми его потомками
	 * или null, если его нет в списке.
	 */
	public static <T extends Node<T>> T tree( List<T> list, int id )
	{
		// The node is returned with its subtree linked even if it has a parent in the list.
		return link( list ).get( id );
	}

	/**
	 * Узел с кодом id среди node и его потомков или null.
	 */
	public static <T extends Node<T>> T find( T node, int id )
	{
		if( node == null )
		{
			return null;
		}
		if( node.getId() == id )
		{
			return node;
		}
		for( T child : node.getChildren() )
		{
			T result = find( child, id );
			if( result != null )
			{
				return result;
			}
		}
		return null;
	}

	/**
	 * Заполняет дочерние узлы каждого узла списка, которому в нём есть родитель.
	 *
	 * @return узлы по кодам
	 */
	private static <T extends Node<T>> Map<Integer, T> link( List<T> list )
	{
		Map<Integer, T> map = new HashMap<>();
		for( T node : list )
		{
			node.getChildren().clear();
			// For a duplicate id the last node wins in the map. Earlier duplicates are still
			// attached to their parents but receive no children.
			map.put( node.getId(), node );
		}
		for( T node : list )
		{
			T parent = map.get( node.getParentId() );
			// Children keep the order of the list.
			if( parent != null && parent != node )
			{
				parent.getChildren().add( node );
			}
		}
		return map;
	}
}
