package ru.seltevo.bgbilling.client.common;

import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JToolBar;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Панель кнопок редактора записей: кнопки по их командам ({@link #setToolBar(String[])}), нажатие
 * передаётся слушателю {@link #setDefaultButtons(ActionListener)} с командой кнопки.
 */
public class BGDialogToolBar
	extends JToolBar
{
	/**
	 * Подсказки и значки кнопок по командам.
	 */
	private static final Map<String, String[]> BUTTONS = Map.of( "newItem", new String[] { "Новый", "item_add" },
		"editItem", new String[] { "Редактировать", "item_edit" }, "copyItem", new String[] { "Копировать", "copy" },
		"deleteItem", new String[] { "Удалить", "delete" }, "upItem", new String[] { "Вверх", "\u2191" },
		"downItem", new String[] { "Вниз", "\u2193" } );

	private ActionListener listener;

	/**
	 * Слушатель нажатий кнопок.
	 */
	public void setDefaultButtons( ActionListener listener )
	{
		this.listener = listener;
	}

	/**
	 * Кнопки с командами commands в их порядке; "separator" - разделитель.
	 */
	public void setToolBar( String[] commands )
	{
		// Each call appends, so calling it twice adds the buttons again.
		for( String command : commands )
		{
			if( "separator".equals( command ) )
			{
				addSeparator();
				continue;
			}
			// Tooltip is at index 0 and icon name at index 1. An unknown command uses its own name
			// for both: "print" gets tooltip "print" and icon "print".
			String[] button = BUTTONS.getOrDefault( command, new String[] { command, command } );
			JButton item = new JButton( ClientUtils.getIcon( button[1] ) );
			item.setName( command );
			item.setToolTipText( button[0] );
			item.setActionCommand( command );
			// The listener is read on each press, so setDefaultButtons can come before or after
			// setToolBar. While none is set, presses are ignored.
			item.addActionListener( e -> {
				if( listener != null )
				{
					listener.actionPerformed( e );
				}
			} );
			add( item );
		}
	}

	/**
	 * Кнопки без полей вокруг значков.
	 */
	public void compact()
	{
		// Only buttons already added are changed; buttons added by a later setToolBar keep their
		// default margins.
		for( int i = 0; i < getComponentCount(); i++ )
		{
			if( getComponent( i ) instanceof JButton button )
			{
				button.setMargin( new Insets( 1, 1, 1, 1 ) );
			}
		}
	}
}
