package seltevo.billing.module.common;

import javax.swing.JComboBox;

/**
 * Выпадающий список.
 */
public class BGComboBox<T>
	extends JComboBox<T>
{
}
