package ru.seltevo.bgbilling.kernel.directory.tariff.common;

/**
 * Справочник, который описание дерева тарифа модуля объявляет под именем (элемент directory
 * tariff.xml).
 */
public interface Directory
{
	/**
	 * The name the tree description declares this directory under.
	 */
	String getName();

	void setName( String name );
}
