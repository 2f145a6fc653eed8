/*
 * Sets the contract's statistics password from a password field or asks the service to generate
 * one; both buttons call the same service update and differ only in the generate flag. Errors go
 * through tryCall, and only after a successful call is the field cleared and a message shown.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;

/**
 * Пароль статистики договора: введённый или созданный сервером.
 */
public class ContractSubPanel_Password
	extends ContractSubPanel
{
	private final JPasswordField password = new JPasswordField( 15 );

	public ContractSubPanel_Password()
	{
		password.setName( "password" );
		JButton save = new JButton( "Установить" );
		save.setName( "savePassword" );
		save.addActionListener( e -> update( false ) );
		JButton generate = new JButton( "Создать" );
		generate.setName( "generatePassword" );
		generate.addActionListener( e -> update( true ) );
		JPanel panel = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		panel.add( new JLabel( "Пароль:" ) );
		panel.add( password );
		panel.add( save );
		panel.add( generate );
		add( panel, BorderLayout.NORTH );
	}

	private void update( boolean generate )
	{
		tryCall( () -> {
			// The typed text is sent even when generate is true; the flag alone tells the two
			// modes apart.
			getContext().getPort( ContractService.class ).contractPasswordUpdate( getContractId(), new String( password.getPassword() ), generate );
			password.setText( "" );
			ClientUtils.showMessageDialog( "Пароль изменён" );
		} );
	}
}
