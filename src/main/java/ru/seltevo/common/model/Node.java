package ru.seltevo.common.model;

import java.util.List;

/**
 * Узел дерева: код, код родителя (0 - верхний уровень) и дочерние узлы.
 */
public interface Node<T extends Node<T>>
{
	/**
	 * Children point back to this id through their getParentId.
	 */
	public int getId();

	public int getParentId();

	/**
	 * Дочерние узлы; список изменяемый, дерево строит {@link ru.seltevo.common.TreeUtils}.
	 */
	public List<T> getChildren();
}
