package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;

/**
 * Панель узла дерева договора (справа от дерева на вкладке "Параметры"): показывает данные
 * договора с сервера и сохраняет то, что в ней изменено. Контекст с договором она берёт у
 * объемлющей панели.
 */
public class ContractSubPanel
	extends BGUPanel
{
	protected ContractEditor editor;
	protected String module = "kernel";
	/**
	 * Defaults until init is called. mid also goes into the event sent by fireContractChanged.
	 */
	protected int mid = 0;
	/**
	 * Таблица, добавленная {@link #addTable(String, String...)}.
	 */
	protected JTable table;

	public ContractSubPanel()
	{
		super( new BorderLayout() );
	}

	/**
	 * Редактор договора, в котором показана панель: его контекст с договором становится
	 * контекстом панели.
	 */
	public void setEditor( ContractEditor editor )
	{
		// Must run before getContractId, which reads the contract from the context set here.
		this.editor = editor;
		setContext( editor.getContext() );
	}

	/**
	 * Модуль и его экземпляр, данные которых показывает панель.
	 */
	public void init( String module, int mid )
	{
		this.module = module;
		this.mid = mid;
	}

	public String getModule()
	{
		return module;
	}

	public int getContractId()
	{
		return getContext().getContractId();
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

	public void newItem()
	{
	}

	public void editItem()
	{
	}

	public void deleteItem()
	{
	}

	/**
	 * Команда кнопки панели.
	 */
	public void actionPerformed( ActionEvent e )
	{
	}

	/**
	 * Таблица только для чтения со столбцами columns в центре панели; возвращается её модель.
	 */
	protected DefaultTableModel addTable( String name, String... columns )
	{
		// Read-only in the view; rows change only through the returned model.
		DefaultTableModel model = new DefaultTableModel( columns, 0 )
		{
			@Override
			public boolean isCellEditable( int row, int column )
			{
				return false;
			}
		};
		// Only one table is kept in the field, so a second call replaces the reference.
		table = new JTable( model );
		table.setName( name );
		table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		add( new JScrollPane( table ), BorderLayout.CENTER );
		return model;
	}

	/**
	 * Надпись с именем name вверху панели.
	 */
	protected JLabel addLabel( String name )
	{
		JLabel label = new JLabel();
		label.setName( name );
		add( label, BorderLayout.NORTH );
		return label;
	}

	/**
	 * Сообщает открытым панелям договора, что его данные изменились.
	 */
	protected void fireContractChanged()
	{
		// Each ContractScreenTab showing this contract reloads its data on this event.
		EventBus.publish( new UpdateContractTreeEvent( mid, getContractId() ) );
	}
}
