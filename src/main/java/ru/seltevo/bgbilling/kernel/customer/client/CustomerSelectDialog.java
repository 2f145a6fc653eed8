/*
 * Modal dialog for finding a customer. The user picks a customer type, types a search string and
 * presses Найти. The service answer, a JSON array of objects with id and title, fills the list. OK
 * stores the selected entry's id and closes the dialog. The dialog is application-modal and made
 * visible in the constructor, so the constructor returns only after the dialog closes, and the
 * caller reads getSelectCustomerId right after new.
 */
package ru.seltevo.bgbilling.kernel.customer.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer.CustomerType;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.common.model.IdTitle;

/**
 * Модальный поиск контрагента по ИНН (юридического лица - 10 цифр, физического - 12) или паспорту
 * физического лица; {@link #getSelectCustomerId()} - выбранный контрагент.
 */
public class CustomerSelectDialog
	extends JDialog
{
	/**
	 * Stays 0 if the window is closed without OK, or if OK is pressed with nothing selected.
	 */
	private int selectCustomerId = 0;

	public CustomerSelectDialog( ClientContext context )
	{
		super( BGClientBase.getFrame(), "Выбор контрагента", ModalityType.APPLICATION_MODAL );
		JComboBox<CustomerType> type = new JComboBox<>( CustomerType.values() );
		JTextField text = new JTextField( 15 );
		text.setName( "search" );
		DefaultListModel<IdTitle> found = new DefaultListModel<>();
		JList<IdTitle> list = new JList<>( found );
		list.setName( "customers" );
		JButton search = new JButton( "Найти" );
		search.addActionListener( e -> {
			try
			{
				// Clearing first stops results of an earlier search from staying in the list; if
				// the request fails, the list stays empty.
				found.clear();
				JSONArray array = new JSONArray( context.getPort( CustomerService.class ).customerSearch( (CustomerType)type.getSelectedItem(), text.getText() ) );
				for( int i = 0; i < array.length(); i++ )
				{
					JSONObject customer = array.getJSONObject( i );
					// optInt and optString give 0 and an empty string for missing keys, so an
					// incomplete entry is still listed and does not stop the loop.
					found.addElement( new IdTitle( customer.optInt( "id" ), customer.optString( "title" ) ) );
				}
			}
			catch( Exception ex )
			{
				ClientUtils.showErrorMessageDialog( ex );
			}
		} );
		JButton ok = new JButton( "ОК" );
		ok.setName( "ok" );
		ok.addActionListener( e -> {
			// Reads the selection once when OK is pressed; later changes cannot matter because the
			// dialog is disposed right after.
			selectCustomerId = list.getSelectedValue() != null ? list.getSelectedValue().getId() : 0;
			dispose();
		} );
		JPanel top = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		top.add( type );
		top.add( text );
		top.add( search );
		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		buttons.add( ok );
		getContentPane().add( top, BorderLayout.NORTH );
		getContentPane().add( new JScrollPane( list ), BorderLayout.CENTER );
		getContentPane().add( buttons, BorderLayout.SOUTH );
		setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
		setSize( 450, 300 );
		setLocationRelativeTo( getOwner() );
		setVisible( true );
	}

	/**
	 * Выбранный контрагент; 0 - не выбран.
	 */
	public int getSelectCustomerId()
	{
		return selectCustomerId;
	}
}
