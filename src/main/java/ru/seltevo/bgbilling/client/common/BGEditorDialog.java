package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Модальный диалог редактирования данных data: {@link #open()} строит панель диалога
 * ({@link #doDialogPanel()}, компоненты - в {@link #panel}) и показывает его в {@link #optionPane} с
 * кнопками "ОК" и "Отмена" (его options, в этом порядке). Кнопка "ОК" применяет
 * изменения ({@link #doApply()}) и закрывает диалог, если они применены; ошибка применения
 * показывается сообщением, и диалог остаётся открытым. Отмена закрывает диалог, и
 * {@link #getData()} даёт null.
 */
public abstract class BGEditorDialog<T>
	extends JDialog
{
	protected T data;
	protected JPanel panel = new JPanel( new GridBagLayout() );
	/**
	 * Панель диалога с кнопками; создаётся в {@link #open()} до {@link #doDialogPanel()}.
	 */
	protected JOptionPane optionPane;

	public BGEditorDialog( String title, T data )
	{
		// The owner is the main window, or none before login. Application modality blocks every
		// other window of the client while the dialog is open.
		super( BGClientBase.getFrame(), title, ModalityType.APPLICATION_MODAL );
		this.data = data;
	}

	/**
	 * Построение компонентов диалога в {@link #panel}.
	 */
	public abstract void doDialogPanel();

	/**
	 * Применение изменений; false - диалог остаётся открытым.
	 */
	public abstract boolean doApply()
		throws Exception;

	public T getData()
	{
		return data;
	}

	/**
	 * Строит и показывает диалог; возвращает управление, когда он закрыт.
	 */
	public void open()
	{
		JButton ok = new JButton( "ОК" );
		ok.setName( "ok" );
		ok.addActionListener( e -> {
			try
			{
				// If doApply returns false, the dialog stays open with data unchanged. An
				// exception does the same after its message is shown.
				if( doApply() )
				{
					dispose();
				}
			}
			catch( Exception ex )
			{
				ClientUtils.showErrorMessageDialog( ex );
			}
		} );
		JButton cancel = new JButton( "Отмена" );
		cancel.setName( "cancel" );
		cancel.addActionListener( e -> cancel() );
		// The panel's own ok and cancel are passed as the options, and ok is the initial value.
		optionPane = new JOptionPane( panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new Object[] { ok, cancel }, ok );
		doDialogPanel();

		// The window close box goes through cancel(), so getData() is null afterwards, as after
		// "Отмена".
		setDefaultCloseOperation( WindowConstants.DO_NOTHING_ON_CLOSE );
		addWindowListener( new WindowAdapter()
		{
			@Override
			public void windowClosing( WindowEvent e )
			{
				cancel();
			}
		} );

		panel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 5 ) );
		getContentPane().add( optionPane, BorderLayout.CENTER );
		getRootPane().setDefaultButton( ok );
		pack();
		setLocationRelativeTo( getOwner() );
		// The dialog is modal, so setVisible blocks until dispose.
		setVisible( true );
	}

	private void cancel()
	{
		data = null;
		dispose();
	}

	/**
	 * Добавляет в панель подпись title и под ней компонент.
	 */
	protected void addFieldV( String title, JComponent component )
	{
		// RELATIVE stacks each label and component under the previous ones in column 0. Only the
		// components take extra height (weighty 1).
		panel.add( new JLabel( title ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 0, 2, 0 ), 0, 0 ) );
		panel.add( component, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
			GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}
}
