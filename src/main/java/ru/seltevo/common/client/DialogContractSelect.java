/*
 * Searches contracts by title through the kernel ContractService and lets the user pick one or
 * several of the found ones. The constructor routes every button, the double-click and the window
 * close to close(), which stores the outcome in result only when the choice passes its check.
 * showDialog() shows the window and returns that outcome once a modal dialog is hidden, and
 * getSelected() then reads the selected items' ids from the list.
 */
package ru.seltevo.common.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.Page;

/**
 * Выбор договоров: поиск по названию (кнопка "Найти") и выбор из найденных. {@link #showDialog()}
 * показывает диалог и даёт "ok" (выбор сделан) или "cancel"; {@link #getSelected()} - коды
 * выбранных договоров.
 */
public class DialogContractSelect
	extends JDialog
{
	private final BGUList<BGUListItem> list = new BGUList<>();
	private final JTextField title = new JTextField( 25 );
	private final int excludeId;
	/**
	 * Stays "cancel" until close() accepts an outcome, so a dialog closed without confirming
	 * reports cancel.
	 */
	private String result = "cancel";

	/**
	 * @param modal диалог модальный
	 * @param single выбирается один договор
	 * @param excludeId договор, которого нет среди найденных (0 - нет такого)
	 */
	public DialogContractSelect( boolean modal, boolean single, int excludeId )
	{
		super( BGClientBase.getFrame(), "Выбор договора", modal );
		this.excludeId = excludeId;
		list.setSelectionMode( single ? ListSelectionModel.SINGLE_SELECTION : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );

		title.setName( "title" );
		JButton search = new JButton( "Найти" );
		search.setName( "search" );
		search.addActionListener( e -> search() );
		JPanel searchPanel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		searchPanel.add( new JLabel( "Название:" ) );
		searchPanel.add( title );
		searchPanel.add( search );

		JButton ok = new JButton( "ОК" );
		ok.setName( "ok" );
		ok.addActionListener( e -> close( "ok" ) );
		JButton cancel = new JButton( "Отмена" );
		cancel.setName( "cancel" );
		cancel.addActionListener( e -> close( "cancel" ) );
		// A left double-click on the list confirms like OK, including the empty-selection check in
		// close().
		BGSwingUtilites.handleLDMouseClicked( list, e -> close( "ok" ) );
		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		buttons.add( ok );
		buttons.add( cancel );

		getContentPane().add( searchPanel, BorderLayout.NORTH );
		getContentPane().add( BGSwingUtilites.wrapScrollPane( list, 400, 300 ), BorderLayout.CENTER );
		getContentPane().add( buttons, BorderLayout.SOUTH );
		// Enter in the title field presses the search button, not OK.
		getRootPane().setDefaultButton( search );
		// Closing the window does nothing by itself; the listener below routes it through
		// close("cancel"), so result is set and the dialog is hidden the same way as with the
		// Cancel button.
		setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
		addWindowListener( new WindowAdapter()
		{
			@Override
			public void windowClosing( WindowEvent e )
			{
				close( "cancel" );
			}
		} );
		pack();
	}

	/**
	 * Показывает диалог; модальный возвращает управление, когда он закрыт.
	 *
	 * @return "ok" - договоры выбраны, "cancel" - выбор отменён
	 */
	public String showDialog()
	{
		setLocationRelativeTo( getOwner() );
		setVisible( true );
		return result;
	}

	/**
	 * Коды выбранных договоров.
	 */
	public String[] getSelected()
	{
		return list.getSelectedValuesList().stream().map( item -> String.valueOf( item.getId() ) ).toArray( String[]::new );
	}

	private void search()
	{
		try
		{
			ContractService service = new ClientContext( "kernel", 0, 0, "" ).getPort( ContractService.class );
			// Only the first page of 100 contracts is requested, and excludeId is filtered out
			// afterwards, so the list can hold 99 entries; if the call fails the error is shown
			// and the previous list stays.
			list.setData( service.contractList( 0, title.getText().trim(), null, -1, 0, null, false, false, false, new Page( 1, 100 ) ).getList().stream()
				.filter( contract -> contract.getContractId() != excludeId )
				.map( contract -> new BGUListItem( contract.getContractId(), contract.getContractTitle() ) ).toList() );
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
		}
	}

	private void close( String result )
	{
		// Confirming with nothing selected shows a message and leaves the dialog open with result
		// unchanged.
		if( "ok".equals( result ) && list.isSelectionEmpty() )
		{
			ClientUtils.showErrorMessageDialog( "Выберите договор" );
			return;
		}
		this.result = result;
		setVisible( false );
	}
}
