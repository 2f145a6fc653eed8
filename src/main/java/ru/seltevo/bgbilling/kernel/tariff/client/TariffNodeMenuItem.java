package ru.seltevo.bgbilling.kernel.tariff.client;

import javax.swing.JMenuItem;

/**
 * Пункт меню узла дерева тарифа, который описание дерева модуля объявляет для типа узла (элемент
 * menu с классом пункта и названием).
 */
public class TariffNodeMenuItem
	extends JMenuItem
{
	/**
	 * Название пункта.
	 */
	public TariffNodeMenuItem setTitle( String title )
	{
		// Returns this, so the title can be set in a chain after construction.
		setText( title );
		return this;
	}
}
