package ru.seltevo.bgbilling.client.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.seltevo.common.model.Page;

/**
 * Переключатель страниц выборки: кнопки предыдущей и следующей страницы и номер страницы из их
 * числа. Переход на другую страницу кнопкой вызывает обработчики ({@link #addToHandler(ActionListener)}).
 */
public class BGControlPanelPages
	extends JPanel
{
	/**
	 * Page numbers start at 1, with 50 records per page.
	 */
	private final Page page = new Page( 1, 50 );
	private final List<ActionListener> handlers = new ArrayList<>();
	private final JButton prev = new JButton( "<" );
	private final JButton next = new JButton( ">" );
	private final JLabel label = new JLabel();

	public BGControlPanelPages()
	{
		prev.setName( "prev" );
		next.setName( "next" );
		// update() disables prev on page 1 and next on the last page, so the buttons never go
		// below 1 or past the page count.
		prev.addActionListener( e -> go( page.getPageIndex() - 1 ) );
		next.addActionListener( e -> go( page.getPageIndex() + 1 ) );
		add( prev );
		add( label );
		add( next );
		update();
	}

	/**
	 * Страница выборки: её номер и размер задаёт переключатель, число записей и страниц - сервер.
	 */
	public Page getPage()
	{
		return page;
	}

	/**
	 * Число записей и страниц выборки по странице, полученной с сервера.
	 */
	public void setPage( Page page )
	{
		// Only the counts are copied; the page index and size stay as the switcher has them.
		this.page.setRecordCount( page.getRecordCount() );
		this.page.setPageCount( page.getPageCount() );
		update();
	}

	/**
	 * Номер текущей страницы (с 1); обработчики не вызываются.
	 */
	public void setPageIndex( int pageIndex )
	{
		page.setPageIndex( pageIndex );
		update();
	}

	/**
	 * Возвращает переключатель на первую страницу; обработчики не вызываются.
	 */
	public void init()
	{
		setPageIndex( 1 );
	}

	public void addToHandler( ActionListener handler )
	{
		handlers.add( handler );
	}

	private void go( int pageIndex )
	{
		// The index is set before the handlers run, so they read the new page from getPage().
		setPageIndex( pageIndex );
		ActionEvent event = new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "page" );
		handlers.forEach( handler -> handler.actionPerformed( event ) );
	}

	private void update()
	{
		// With no data the page count can be 0. The label still reads "1 / 1", and next stays
		// disabled.
		label.setText( page.getPageIndex() + " / " + Math.max( page.getPageCount(), 1 ) );
		prev.setEnabled( page.getPageIndex() > 1 );
		next.setEnabled( page.getPageIndex() < page.getPageCount() );
	}
}
