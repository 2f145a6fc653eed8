/*
 * Modal dialog listing the account numbers of the context customer. The load task refills the list
 * from CustomerService; it runs once before the dialog is shown and again after each new account
 * is created. Новый asks the service for a new account and reloads the list. OK assigns the
 * selected account to the context contract and closes the dialog. The dialog is application-modal
 * and shown in the constructor, so the caller is blocked until it closes.
 */
package ru.seltevo.bgbilling.kernel.customer.client.account;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;

/**
 * Модальный выбор лицевого счёта контрагента для договора контекста: выбранный счёт
 * назначается договору, "Новый" открывает контрагенту новый счёт.
 */
public class CustomerAccountDialog
	extends JDialog
{
	public CustomerAccountDialog( ClientContext context )
	{
		super( BGClientBase.getFrame(), "Лицевой счёт", ModalityType.APPLICATION_MODAL );
		CustomerService service = context.getPort( CustomerService.class );
		DefaultListModel<Long> accounts = new DefaultListModel<>();
		JList<Long> list = new JList<>( accounts );
		list.setName( "accounts" );
		// Shared by the first fill and the Новый button; clearing first keeps entries from being
		// listed twice when it runs again.
		Runnable load = () -> {
			try
			{
				accounts.clear();
				for( CustomerAccount account : service.customerAccounts( context.getCustomerId() ) )
				{
					accounts.addElement( account.getAccount() );
				}
			}
			catch( Exception e )
			{
				ClientUtils.showErrorMessageDialog( e );
			}
		};
		JButton add = new JButton( "Новый" );
		add.addActionListener( e -> {
			try
			{
				service.customerAccountAdd( context.getCustomerId(), 0 );
				// Reloads only after the add succeeds; if the add fails, the error is shown and
				// the list keeps its old contents.
				load.run();
			}
			catch( Exception ex )
			{
				ClientUtils.showErrorMessageDialog( ex );
			}
		} );
		JButton ok = new JButton( "ОК" );
		ok.setName( "ok" );
		ok.addActionListener( e -> {
			try
			{
				if( list.getSelectedValue() != null )
				{
					service.customerAccountSet( context.getCustomerId(), context.getContractId(), list.getSelectedValue() );
				}
				// OK with nothing selected just closes without changing the contract. If the
				// service call throws, dispose is skipped and the dialog stays open showing the
				// error.
				dispose();
			}
			catch( Exception ex )
			{
				ClientUtils.showErrorMessageDialog( ex );
			}
		} );
		// Must run before setVisible, since a modal setVisible blocks until the dialog closes.
		load.run();
		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		buttons.add( add );
		buttons.add( ok );
		getContentPane().add( new JScrollPane( list ), BorderLayout.CENTER );
		getContentPane().add( buttons, BorderLayout.SOUTH );
		setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
		setSize( 300, 300 );
		setLocationRelativeTo( getOwner() );
		setVisible( true );
	}
}
