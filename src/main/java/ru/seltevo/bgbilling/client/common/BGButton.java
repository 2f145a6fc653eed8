package ru.seltevo.bgbilling.client.common;

import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * Кнопка с надписью; с командой действия command о её нажатии сообщается listener.
 */
public class BGButton
	extends JButton
{
	public BGButton( String text )
	{
		super( text );
	}

	public BGButton( String text, String command, ActionListener listener )
	{
		super( text );
		// The command is both the component name and the action command that listener receives.
		setName( command );
		setActionCommand( command );
		addActionListener( listener );
	}
}
