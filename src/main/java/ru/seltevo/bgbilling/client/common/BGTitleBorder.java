/*
 * A titled border that shows the given title as TitledBorder does.
 */
package ru.seltevo.bgbilling.client.common;

import javax.swing.border.TitledBorder;

/**
 * Рамка с заголовком.
 */
public class BGTitleBorder
	extends TitledBorder
{
	public BGTitleBorder( String title )
	{
		super( title );
	}
}
