/*
 * Modal dialog that loads a contract's number and comment from the contract service into two
 * fields and writes them back on OK. The constructor builds the layout and fetches the current
 * values before packing, so the dialog comes up pre-filled. A load error is shown, and the dialog
 * is still built with empty fields. save disposes only after the update call returns, so a failed
 * update keeps the dialog open for another try.
 */
package ru.seltevo.bgbilling.kernel.contract.base.client.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;

/**
 * Модальный диалог номера и комментария договора: "ОК" сохраняет их и закрывает диалог, отказ
 * сервера (например, договор с таким номером уже есть) показывается сообщением, и диалог остаётся
 * открытым.
 */
public class ContractTitleEditorDialog
	extends JDialog
{
	private final int contractId;
	private final ContractService service;
	private final JTextField title = new JTextField( 25 );
	private final JTextField comment = new JTextField( 25 );

	public ContractTitleEditorDialog( int contractId )
	{
		super( BGClientBase.getFrame(), "Номер и комментарий договора", ModalityType.APPLICATION_MODAL );
		this.contractId = contractId;
		// The service port comes from a client context built for the kernel with this contract id,
		// and it is reused for both loading and saving.
		this.service = new ClientContext( "kernel", 0, contractId, "" ).getPort( ContractService.class );

		title.setName( "title" );
		comment.setName( "comment" );
		JPanel fields = new JPanel( new GridBagLayout() );
		fields.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		fields.add( new JLabel( "Номер:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 5, 5 ), 0, 0 ) );
		fields.add( title, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
		fields.add( new JLabel( "Комментарий:" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
		fields.add( comment, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

		JButton ok = new JButton( "ОК" );
		ok.setName( "ok" );
		ok.addActionListener( e -> save() );
		JButton cancel = new JButton( "Отмена" );
		cancel.setName( "cancel" );
		cancel.addActionListener( e -> dispose() );
		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		buttons.add( ok );
		buttons.add( cancel );

		getContentPane().add( fields, BorderLayout.CENTER );
		getContentPane().add( buttons, BorderLayout.SOUTH );
		// Pressing Enter in either field triggers OK.
		getRootPane().setDefaultButton( ok );
		// Closing the window frame disposes without saving, just like Cancel.
		setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );

		try
		{
			JSONObject json = service.contractTitleAndCommentGet( contractId );
			title.setText( json.optString( "title" ) );
			comment.setText( json.optString( "comment" ) );
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
		}
		pack();
		// Centers the dialog on the main client frame after pack, once its size is known.
		setLocationRelativeTo( getOwner() );
	}

	private void save()
	{
		try
		{
			// Sends the field texts as typed, without trimming.
			service.contractTitleAndCommentUpdate( contractId, title.getText(), comment.getText(), -1 );
			dispose();
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
		}
	}
}
