package ru.seltevo.bgbilling.client.common;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;

/**
 * Разделённая панель без рамки; divider - начальное положение разделителя в точках.
 */
public class BGSplitPaneNoBorder
	extends JSplitPane
{
	public BGSplitPaneNoBorder( int orientation, Component left, Component right, long divider )
	{
		super( orientation, left, right );
		setBorder( BorderFactory.createEmptyBorder() );
		setDividerLocation( (int)divider );
	}
}
