package ru.seltevo.bgbilling.client.common;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Панель кнопок действий: кнопка получает имя по команде действия и показывает его название, если
 * у действия нет значка.
 */
public class BGToolBar
	extends JToolBar
{
	/**
	 * @param rollover кнопки выделяются при наведении
	 */
	public BGToolBar( boolean rollover )
	{
		setFloatable( false );
		setRollover( rollover );
	}

	@Override
	protected JButton createActionComponent( Action action )
	{
		JButton button = super.createActionComponent( action );
		// The action command must be a String or null, or the cast throws. It becomes the button's
		// component name.
		button.setName( (String)action.getValue( Action.ACTION_COMMAND_KEY ) );
		// Text is hidden only when the action has an icon, so actions without icons still show
		// their name.
		button.setHideActionText( action.getValue( Action.SMALL_ICON ) != null );
		return button;
	}
}
