package ru.seltevo.bgbilling.client.common.field;

import javax.swing.JTextField;

/**
 * Текстовое поле.
 */
public class BGTextField
	extends JTextField
{
	public BGTextField()
	{
	}

	public BGTextField( int columns )
	{
		super( columns );
	}
}
