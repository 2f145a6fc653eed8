package ru.seltevo.common.model;

/**
 * Элемент списка выбора с кодом и названием.
 */
public interface ListItem
{
	/**
	 * IdTitle implements this through the getters it already has.
	 */
	int getId();

	String getTitle();
}
