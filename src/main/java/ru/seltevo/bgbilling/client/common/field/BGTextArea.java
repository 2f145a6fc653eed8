package ru.seltevo.bgbilling.client.common.field;

import javax.swing.JTextArea;

/**
 * Многострочное текстовое поле с переносом по словам.
 */
public class BGTextArea
	extends JTextArea
{
	public BGTextArea( int rows, int columns )
	{
		super( rows, columns );
		setLineWrap( true );
		// Wraps at word boundaries; without it, lines break at any character.
		setWrapStyleWord( true );
	}
}
