package ru.seltevo.common.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Обёртки компонентов Swing.
 */
public class BGSwingUtilites
{
	/**
	 * Компонент в панели с рамкой с заголовком title.
	 */
	public static JComponent wrapBorder( JComponent component, String title )
	{
		JPanel panel = new JPanel( new BorderLayout() );
		// The title is drawn in the border around the component, which fills the panel.
		panel.setBorder( new TitledBorder( title ) );
		panel.add( component, BorderLayout.CENTER );
		return panel;
	}

	/**
	 * Компонент в прокрутке с предпочтительным размером width x height.
	 */
	public static JScrollPane wrapScrollPane( JComponent component, int width, int height )
	{
		JScrollPane scrollPane = new JScrollPane( component );
		// This sets only the size the scroll pane asks for. A component larger than that is
		// scrolled.
		scrollPane.setPreferredSize( new Dimension( width, height ) );
		return scrollPane;
	}

	/**
	 * Двойной щелчок левой кнопкой по компоненту component передаётся в handler.
	 */
	public static void handleLDMouseClicked( JComponent component, Consumer<MouseEvent> handler )
	{
		component.addMouseListener( new MouseAdapter()
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				// Clicks that are not the second one are ignored. A triple click reports counts 1,
				// 2 and 3, so the handler runs once.
				if( SwingUtilities.isLeftMouseButton( e ) && e.getClickCount() == 2 )
				{
					handler.accept( e );
				}
			}
		} );
	}
}
