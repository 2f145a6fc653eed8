/*
 * Opens a non-modal window listing the context customer's properties as title and value rows. The
 * rows are fetched once from CustomerService when the window is created.
 */
package ru.seltevo.bgbilling.kernel.customer.client;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerPropertyParam;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;

/**
 * Окно свойств контрагента договора контекста.
 */
public class CustomerPropertyDialog
	extends JDialog
{
	public CustomerPropertyDialog( ClientContext context )
	{
		super( BGClientBase.getFrame(), "Свойства клиента" );
		DefaultTableModel rows = new DefaultTableModel( new String[] { "Свойство", "Значение" }, 0 );
		// If the request fails, an error dialog is shown and the window still opens with the rows
		// added so far.
		try
		{
			for( CustomerPropertyParam param : context.getPort( CustomerService.class ).customerPropertyParams( context.getCustomerId() ) )
			{
				rows.addRow( new Object[] { param.getTitle(), param.getValue() } );
			}
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
		}
		JTable table = new JTable( rows );
		// A disabled table cannot be edited or selected, so the window only displays the values.
		table.setEnabled( false );
		getContentPane().add( new JScrollPane( table ), BorderLayout.CENTER );
		// Closing disposes the window instead of hiding it.
		setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
		setSize( 450, 300 );
		setLocationRelativeTo( getOwner() );
		setVisible( true );
	}
}
