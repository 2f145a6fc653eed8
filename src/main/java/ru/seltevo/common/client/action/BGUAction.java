package ru.seltevo.common.client.action;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Действие с ключом (команда события), названием (оно же подсказка) и значком.
 */
public abstract class BGUAction
	extends AbstractAction
{
	public BGUAction( String key, String title )
	{
		this( key, title, null );
	}

	public BGUAction( String key, String title, Icon icon )
	{
		super( title, icon );
		putValue( ACTION_COMMAND_KEY, key );
		// The title doubles as the tooltip. The key becomes the action command of the events.
		putValue( SHORT_DESCRIPTION, title );
	}
}
