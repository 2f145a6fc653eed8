/*
 * Panel with a monospaced text pane inside a scroll pane. Callers load code with setText and reach
 * the pane itself through getTextPane.
 */
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Редактор кода BeanShell: текст моноширинным шрифтом с прокруткой.
 */
public class BSHEditor
	extends JPanel
{
	private final JTextPane textPane = new JTextPane();

	public BSHEditor()
	{
		super( new BorderLayout() );
		textPane.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );
		add( new JScrollPane( textPane ), BorderLayout.CENTER );
	}

	public JTextPane getTextPane()
	{
		return textPane;
	}

	public void setText( String text )
	{
		textPane.setText( text );
		// Puts the caret at the start so the view opens at the top of newly loaded text.
		textPane.setCaretPosition( 0 );
	}
}
