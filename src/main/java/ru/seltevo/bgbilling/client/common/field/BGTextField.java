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
		super();
	}

	/**
	 * Поле шириной columns знаков.
	 */
	public BGTextField( int columns )
	{
		// columns sets only the preferred width; the text length is not limited.
		super( columns );
	}
}
