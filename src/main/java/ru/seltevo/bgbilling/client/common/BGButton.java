package ru.seltevo.bgbilling.client.common;

import javax.swing.JButton;

/**
 * Кнопка с надписью.
 */
public class BGButton
	extends JButton
{
	public BGButton( String text )
	{
		super( text );
	}
}
