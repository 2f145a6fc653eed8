package ru.seltevo.bgbilling.client.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel.Call;
import ru.seltevo.common.client.DialogContractSelect;
import ru.seltevo.common.client.table.BGTableModel;
import seltevo.billing.module.admin.TransferManager;

/**
 * Панель экрана модуля для договора: модуль и его экземпляр ({@link #init(String, int)}) и договор
 * ({@link #setContractId(int)}) дают её контекст - клиентов веб-сервисов и XML-действия сервера.
 * Команды "newItem", "editItem", "deleteItem" и "copyItem" ({@link #actionPerformed(ActionEvent)})
 * вызывают одноимённые методы.
 */
public class BGPanel
	extends JPanel
	implements ActionListener
{
	/**
	 * Модуль панели и его экземпляр.
	 */
	protected String module;
	protected int mid;
	/**
	 * Код записи, с которой работает панель (0 - нет).
	 */
	protected int id;
	/**
	 * Изменения в компонентах панели обрабатываются; false - пока панель сама их заполняет.
	 */
	protected boolean fl = true;

	private int contractId;

	public void init( String module, int mid )
	{
		this.module = module;
		this.mid = mid;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getContractId()
	{
		return contractId;
	}

	public int getModuleId()
	{
		return mid;
	}

	/**
	 * Контекст панели: модуль, его экземпляр и договор.
	 */
	public ClientContext getContext()
	{
		// A new context is built on each call, so later init or setContractId changes apply to the
		// next call.
		return new ClientContext( module, mid, contractId, "" );
	}

	/**
	 * Клиент сервиса serviceClass экземпляра модуля moduleId.
	 */
	public <T> T getWebService( Class<T> serviceClass, int moduleId )
	{
		// moduleId is passed as given and can differ from the panel's own mid.
		return getContext().getPort( serviceClass, moduleId );
	}

	/**
	 * Выполняет call; исключение показывается сообщением об ошибке.
	 */
	protected void tryCall( Call call )
	{
		try
		{
			call.call();
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
		}
	}

	/**
	 * Загрузка данных панели с сервера.
	 */
	public void setData()
		throws Exception
	{
	}

	/**
	 * {@link #setData()}; ошибка показывается сообщением.
	 */
	public void trySetData()
	{
		tryCall( this::setData );
	}

	/**
	 * Заполнение панели по документу ответа сервера.
	 */
	public void setDocument( Document doc )
		throws Exception
	{
	}

	/**
	 * {@link #setDocument(Document)}; ошибка показывается сообщением.
	 */
	public void trySetDocument( Document doc )
	{
		tryCall( () -> setDocument( doc ) );
	}

	/**
	 * Документ ответа сервера на XML-действие request ({@link TransferManager#getDocument(Request)}).
	 */
	public Document getDocument( Request request )
	{
		return TransferManager.getDocument( request );
	}

	@Override
	public void actionPerformed( ActionEvent e )
	{
		// String.valueOf turns a null command into "null", which falls to default; switching on
		// null itself would throw.
		switch( String.valueOf( e.getActionCommand() ) )
		{
			case "newItem" -> newItem();
			case "editItem" -> editItem();
			case "deleteItem" -> deleteItem();
			case "copyItem" -> copyItem();
			default ->
			{
			}
		}
	}

	public void newItem()
	{
	}

	public void editItem()
	{
	}

	public void deleteItem()
	{
	}

	public void copyItem()
	{
	}

	/**
	 * Добавляет в popup пункт переноса записи в другой договор. Меню показывается над таблицей
	 * (она - invoker меню; table может быть ещё не создана); запись - выбранная строка, её код -
	 * значение свойства idName модели {@link BGTableModel}. Договор выбирается в
	 * {@link DialogContractSelect}, и XML-действие action модуля панели получает код записи в
	 * параметре param, договор панели в "cid" и выбранный договор в "to_cid"; затем данные панели
	 * загружаются заново.
	 */
	protected void initTransferContractPopup( JPopupMenu popup, JTable table, String action, String idName, String param )
	{
		JMenuItem item = new JMenuItem( "Перенести в другой договор..." );
		item.setName( "transfer" );
		item.addActionListener( e -> {
			// The popup's invoker is used first, and table only as a fallback, because table can
			// still be null when the menu is built.
			JTable invoker = popup.getInvoker() instanceof JTable t ? t : table;
			TableModel model = invoker != null ? invoker.getModel() : null;
			int row = invoker != null ? invoker.getSelectedRow() : -1;
			// Nothing happens without a selected row or when the model is not a BGTableModel.
			if( row < 0 || !(model instanceof BGTableModel<?> tableModel) )
			{
				return;
			}
			int column = -1;
			// The loop does not stop at the first match, so with duplicate identifiers the last
			// matching column wins.
			for( int i = 0; i < tableModel.getColumnCount(); i++ )
			{
				column = idName.equals( tableModel.getIdentifier( i ) ) ? i : column;
			}
			if( column < 0 )
			{
				return;
			}
			// getValueAt takes view coordinates: the row is already a view index, and the model
			// column is converted. A value that is not a number gives record id 0.
			int recordId = Utils.parseInt( String.valueOf( invoker.getValueAt( row, invoker.convertColumnIndexToView( column ) ) ), 0 );
			DialogContractSelect dialog = new DialogContractSelect( true, true, getContractId() );
			// Cancelling or selecting nothing sends no request.
			if( "ok".equals( dialog.showDialog() ) && dialog.getSelected().length > 0 )
			{
				Request request = new Request().setModule( module ).setAction( action ).setContractId( getContractId() )
					.setAttribute( param, recordId ).setAttribute( "to_cid", dialog.getSelected()[0] );
				// The data are reloaded only when the server reports success.
				if( ClientUtils.checkStatus( getDocument( request ) ) )
				{
					trySetData();
				}
			}
			dialog.dispose();
		} );
		popup.add( item );
	}
}
