package ru.seltevo.bgbilling.client.util;

import jakarta.xml.ws.soap.SOAPFaultException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Map;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import seltevo.billing.module.common.ComboBoxItem;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

/**
 * Сообщения, подтверждения, проверки полей и значки клиента. Сообщения показываются в потоке
 * интерфейса; из другого потока - без ожидания.
 */
public class ClientUtils
{
	private static final Logger log = LogManager.getLogger();

	/**
	 * Знаки значков по их именам.
	 */
	private static final Map<String, String> GLYPHS = Map.of( "add", "+", "item_add", "+", "edit", "\u270e", "item_edit", "\u270e",
		"delete", "\u2716", "item_properties", "\u2026" );

	public static void showMessageDialog( String message )
	{
		show( message, "Сообщение", JOptionPane.INFORMATION_MESSAGE );
	}

	public static void showErrorMessageDialog( String message )
	{
		show( message, "Ошибка", JOptionPane.ERROR_MESSAGE );
	}

	/**
	 * Сообщение об ошибке e: её текст (у ошибки сервера - текст SOAP fault), а без текста - её класс.
	 */
	public static void showErrorMessageDialog( Throwable e )
	{
		if( !(e instanceof BGMessageException) )
		{
			// A BGMessageException carries a message for the user and is not logged.
			log.error( e.getMessage(), e );
		}
		// A SOAP fault shows the server's fault string, not the wrapper text.
		String message = e instanceof SOAPFaultException fault ? fault.getFault().getFaultString() : e.getMessage();
		showErrorMessageDialog( message != null ? message : e.toString() );
	}

	private static void show( String message, String title, int type )
	{
		Runnable show = () -> JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), message, title, type );
		// On the event thread the dialog blocks until closed. From any other thread it is queued
		// and the call returns at once.
		if( SwingUtilities.isEventDispatchThread() )
		{
			show.run();
		}
		else
		{
			SwingUtilities.invokeLater( show );
		}
	}

	/**
	 * Проверяет ответ XML-действия сервера: true - действие выполнено (status="ok" корня); иначе
	 * показывается текст ошибки из ответа.
	 */
	public static boolean checkStatus( Document doc )
	{
		if( doc == null )
		{
			// A missing document counts as failure and shows no message.
			return false;
		}
		Element root = doc.getDocumentElement();
		if( "ok".equals( root.getAttribute( "status" ) ) )
		{
			return true;
		}
		showErrorMessageDialog( Utils.notBlankString( root.getTextContent() ) ? root.getTextContent().trim() : "Ошибка выполнения действия" );
		return false;
	}

	/**
	 * Подтверждение удаления записи title.
	 */
	public static boolean confirmDelete( String title )
	{
		return JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Удалить \"" + title + "\"?", "Удаление",
			JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION;
	}

	/**
	 * Вопрос message с ответами "да" и "нет"; true - "да".
	 */
	public static boolean confirm( String message, String title )
	{
		return JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), message, title, JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION;
	}

	/**
	 * Список элементов "item" (атрибуты id и title) в parent и, вложенных, в них; название
	 * вложенного элемента - путь из названий через separator.
	 */
	public static ComboBoxModel<ComboBoxItem> buildComboBox( Element parent, String separator )
	{
		DefaultComboBoxModel<ComboBoxItem> model = new DefaultComboBoxModel<>();
		addItems( model, parent, "", separator );
		return model;
	}

	private static void addItems( DefaultComboBoxModel<ComboBoxItem> model, Element parent, String path, String separator )
	{
		if( parent == null )
		{
			return;
		}
		for( Node node = parent.getFirstChild(); node != null; node = node.getNextSibling() )
		{
			if( node instanceof Element item && "item".equals( item.getNodeName() ) )
			{
				String title = path + item.getAttribute( "title" );
				model.addElement( new ComboBoxItem( item.getAttribute( "id" ), title ) );
				// Children follow their parent depth-first: item A with child B and separator " /
				// " gives "A", then "A / B".
				addItems( model, item, title + separator, separator );
			}
		}
	}

	/**
	 * Проверяет, что поле field содержит через запятую целые от min до max (пустое - любое значение).
	 */
	public static void checkValues( JTextField field, int min, int max )
		throws BGMessageException
	{
		for( String item : Utils.toList( field.getText() ) )
		{
			// An item that does not parse becomes min - 1, so it fails the range check. With
			// 1..31, "x" is rejected.
			int value = Utils.parseInt( item, min - 1 );
			if( value < min || value > max)
			{
				field.requestFocusInWindow();
				throw new BGMessageException( "Неверное значение \"" + item + "\": допустимы целые от " + min + " до " + max );
			}
		}
	}

	/**
	 * Значок с именем name.
	 */
	public static Icon getIcon( String name )
	{
		// An unknown name uses its first character, so name must not be empty.
		return new GlyphIcon( GLYPHS.getOrDefault( name, name.substring( 0, 1 ) ) );
	}

	/**
	 * Значок 16x16 из одного знака.
	 */
	private static class GlyphIcon
		implements Icon
	{
		private final String glyph;

		GlyphIcon( String glyph )
		{
			this.glyph = glyph;
		}

		@Override
		public void paintIcon( Component c, Graphics g, int x, int y )
		{
			// Draws on a copy so the hints, colour and font do not leak into the caller's
			// Graphics.
			Graphics2D g2 = (Graphics2D)g.create();
			g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
			g2.setColor( c != null && !c.isEnabled() ? Color.GRAY : Color.DARK_GRAY );
			g2.setFont( new Font( Font.DIALOG, Font.BOLD, 13 ) );
			int width = g2.getFontMetrics().stringWidth( glyph );
			// Centred horizontally with the baseline 13 px down: a glyph 8 px wide starts at x +
			// 4.
			g2.drawString( glyph, x + (getIconWidth() - width) / 2, y + 13 );
			g2.dispose();
		}

		@Override
		public int getIconWidth()
		{
			return 16;
		}

		@Override
		public int getIconHeight()
		{
			return 16;
		}
	}
}
