/*
 * Asks the user, in a modal OK/Cancel dialog, to pick an archive folder from a given combo box,
 * and keeps the chosen item's text.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import seltevo.billing.module.common.ComboBoxItem;

/**
 * Выбор папки архива из списка folders (модальный вопрос).
 */
public class FolderSelect
{
	private final String folder;

	public FolderSelect( JComboBox<ComboBoxItem> folders )
	{
		int answer = JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), folders, "Папка архива", JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE );
		// Cancel, closing the dialog or an empty selection all yield "", so callers read "" as no
		// choice.
		folder = answer == JOptionPane.OK_OPTION && folders.getSelectedItem() != null ? folders.getSelectedItem().toString() : "";
	}

	/**
	 * Выбранная папка; "" - выбор отменён.
	 */
	public String getFolder()
	{
		return folder;
	}
}
