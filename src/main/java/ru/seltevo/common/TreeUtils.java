package ru.seltevo.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.common.model.Node;

/**
 * Построение деревьев из списков узлов.
 */
public class TreeUtils
{
	/**
	 * Дерево узлов list под корнем root: каждый узел становится дочерним своего родителя, а узлы,
	 * родителя которых в списке нет, - дочерними root; порядок узлов сохраняется.
	 *
	 * @return root
	 */
	public static <T extends Node<T>> T tree( List<T> list, T root )
	{
		Map<Integer, T> map = new HashMap<>();
		for( T node : list )
		{
			map.put( node.getId(), node );
		}
		for( T node : list )
		{
			T parent = node.getParentId() != node.getId() ? map.get( node.getParentId() ) : null;
			( parent != null ? parent : root ).getChildren().add( node );
		}
		return root;
	}
}
