package ru.seltevo.common.client;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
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
		scrollPane.setPreferredSize( new Dimension( width, height ) );
		return scrollPane;
	}
}
