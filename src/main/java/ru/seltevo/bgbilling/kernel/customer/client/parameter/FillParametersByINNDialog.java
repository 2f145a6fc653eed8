/*
 * Modal dialog that looks up an organization by a typed INN or OGRN through a chosen search
 * implementation, then writes the returned text into the context contract's parameters. The
 * constructor only stores the context, the callback and the initial text. open builds the
 * components, loads the list of search implementations and blocks until the dialog closes, since
 * it is application-modal. Search puts the service reply into the read-only result area, and Fill
 * sends that same text back, so what gets written is exactly the last search result.
 */
package ru.seltevo.bgbilling.kernel.customer.client.parameter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.CustomerParameterProviderService;

/**
 * Модальный поиск организации по ИНН или ОГРН во внешнем справочнике и запись найденных данных
 * в параметры договора контекста; после записи вызывается onFill (если задан).
 */
public class FillParametersByINNDialog
	extends JDialog
{
	private final ClientContext context;
	private final JTextField data = new JTextField( 15 );
	private final Runnable onFill;

	public FillParametersByINNDialog( ClientContext context, String data, Runnable onFill )
	{
		super( BGClientBase.getFrame(), "Поиск по ИНН/ОГРН", ModalityType.APPLICATION_MODAL );
		this.context = context;
		this.onFill = onFill;
		this.data.setText( data );
	}

	/**
	 * Строит и показывает диалог; возвращает управление, когда он закрыт.
	 */
	public void open()
	{
		CustomerParameterProviderService service = context.getPort( CustomerParameterProviderService.class );
		JComboBox<String> source = new JComboBox<>();
		try
		{
			// On failure only an error is shown and the dialog still opens with an empty source
			// list, so getSelectedItem then passes null to every search.
			service.getParametersSearchImplementation().forEach( source::addItem );
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
		}
		JTextArea result = new JTextArea( 10, 40 );
		result.setEditable( false );
		JButton search = new JButton( "Найти" );
		search.addActionListener( e -> {
			try
			{
				// The input is trimmed first, so spaces typed or pasted around the number never
				// reach the service.
				result.setText( service.searchParameters( data.getText().trim(), (String)source.getSelectedItem() ) );
			}
			catch( Exception ex )
			{
				ClientUtils.showErrorMessageDialog( ex );
			}
		} );
		JButton fill = new JButton( "Заполнить" );
		fill.addActionListener( e -> {
			try
			{
				// The dialog is disposed and onFill runs only after the update succeeds; if it
				// throws, the dialog stays open with its result intact.
				service.updateContractParameters( context.getContractId(), result.getText() );
				dispose();
				if( onFill != null )
				{
					onFill.run();
				}
			}
			catch( Exception ex )
			{
				ClientUtils.showErrorMessageDialog( ex );
			}
		} );
		JPanel top = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		top.add( source );
		top.add( data );
		top.add( search );
		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
		buttons.add( fill );
		getContentPane().add( top, BorderLayout.NORTH );
		getContentPane().add( new JScrollPane( result ), BorderLayout.CENTER );
		getContentPane().add( buttons, BorderLayout.SOUTH );
		setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
		pack();
		setLocationRelativeTo( getOwner() );
		setVisible( true );
	}
}
