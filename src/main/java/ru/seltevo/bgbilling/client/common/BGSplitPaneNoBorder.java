package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;

/**
 * Разделённая панель без рамки.
 */
public class BGSplitPaneNoBorder
	extends JSplitPane
{
	/**
	 * @param divider начальное положение разделителя в точках
	 */
	public BGSplitPaneNoBorder( int orientation, Component left, Component right, long divider )
	{
		super( orientation, left, right );
		setBorder( BorderFactory.createEmptyBorder() );
		// The constructor is chosen by the type of the last argument. An int picks the
		// minimum-size constructor, so pass the divider as a long, for example 200L.
		setDividerLocation( (int)divider );
	}

	/**
	 * @param minimum наименьший размер первой части вдоль разделения
	 */
	public BGSplitPaneNoBorder( int orientation, Component first, Component second, int minimum )
	{
		super( orientation, first, second );
		setBorder( BorderFactory.createEmptyBorder() );
		// Only the size along the split is constrained; the other axis gets 0.
		first.setMinimumSize( orientation == HORIZONTAL_SPLIT ? new Dimension( minimum, 0 ) : new Dimension( 0, minimum ) );
	}
}
