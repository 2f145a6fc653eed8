/*
 * Shows BGUListItem values as checkbox rows and keeps the check state in the items themselves, not
 * in the JList selection model. A mouse click toggles the item under the pointer; in single mode
 * it first clears every item, so at most one stays checked. getSelectedValuesList is overridden to
 * return the checked items from the list's data.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.client.list.BGUList;

/**
 * Список элементов с отметками: щелчок по элементу отмечает его или снимает отметку; выбранные
 * элементы списка ({@link JList#getSelectedValuesList()}) - отмеченные.
 */
public class BGControlPanelListSelect
	extends JPanel
{
	/**
	 * Callers that read the selection get the checked items in data order, regardless of which row
	 * is highlighted.
	 */
	private final BGUList<BGUListItem> list = new BGUList<BGUListItem>()
	{
		@Override
		public List<BGUListItem> getSelectedValuesList()
		{
			// Stream.toList returns an unmodifiable list.
			return getData().stream().filter( BGUListItem::isSelected ).toList();
		}
	};

	/**
	 * @param single отмечен может быть только один элемент: отметка элемента снимает остальные
	 */
	public BGControlPanelListSelect( boolean single )
	{
		super( new BorderLayout() );
		JCheckBox check = new JCheckBox();
		// One JCheckBox serves as the stamp for every row. Its text, state and background are
		// reset on each call, so nothing carries over from the previous row.
		list.setCellRenderer( (ListCellRenderer<BGUListItem>)( JList<? extends BGUListItem> l, BGUListItem value, int index, boolean isSelected, boolean focus ) -> {
			check.setText( value.getTitle() );
			check.setSelected( value.isSelected() );
			check.setBackground( l.getBackground() );
			return (Component)check;
		} );
		list.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				// locationToIndex returns -1 for an empty list. A click below the last row can
				// still map to the nearest row.
				int index = list.locationToIndex( e.getPoint() );
				if( index >= 0 )
				{
					BGUListItem item = list.getModel().get( index );
					// The new state is computed before clearing, so in single mode a click on the
					// already checked item unchecks it and leaves none checked.
					boolean selected = !item.isSelected();
					if( single )
					{
						list.getData().forEach( other -> other.setSelected( false ) );
					}
					item.setSelected( selected );
					// A repaint is needed because the items were changed directly, without any
					// model event.
					list.repaint();
				}
			}
		} );
		add( new JScrollPane( list ), BorderLayout.CENTER );
	}

	public BGUList<BGUListItem> getList()
	{
		return list;
	}
}
