package ru.seltevo.common.model;

import java.util.List;

/**
 * Узел дерева, которое строится из списка по коду родителя ({@link ru.seltevo.common.TreeUtils}).
 */
public interface Node<T extends Node<T>>
{
	public int getId();

	/**
	 * Код родителя; узел, родителя которого нет в списке, - верхнего уровня.
	 */
	public int getParentId();

	/**
	 * Дочерние узлы, изменяемый список.
	 */
	public List<T> getChildren();
}
