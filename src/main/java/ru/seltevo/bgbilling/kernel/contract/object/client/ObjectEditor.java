/*
 * Swing panel that edits a single contract object. setId picks the object, and setData clears the
 * fields and then loads the object, its type and its status title from ContractObjectService. save
 * writes the edited title and dates back, publishes a contract tree update, refreshes the linked
 * object list and fires "toList". setStatusList must be called before setData for status titles to
 * resolve. Until then the list is empty, so any status other than -1 shows as "??? [#n]".
 */
package ru.seltevo.bgbilling.kernel.contract.object.client;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.field.BGTextField;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Редактор объекта договора {@link #setId(int)}: тип и статус объекта, его название и период
 * действия (даты дд.мм.гггг, пустая - без границы). "Сохранить" записывает объект на сервер и
 * обновляет список объектов; "К списку" возвращает к нему (свойство "toList" панели).
 */
public class ObjectEditor
	extends BGPanel
{
	private final JLabel type = new JLabel();
	private final JLabel status = new JLabel();
	private final BGTextField title = new BGTextField( 30 );
	private final BGTextField dateFrom = new BGTextField( 10 );
	private final BGTextField dateTo = new BGTextField( 10 );

	/**
	 * Starts as an empty list, so setData does not fail before setStatusList has been called.
	 */
	private List<Status> statusList = new ArrayList<>();
	private ContractObjectEditor contractObjectEditor;
	/**
	 * Holds the object last loaded by setData. While it is null, save does nothing.
	 */
	private ContractObject contractObject;

	public ObjectEditor()
	{
		title.setName( "title" );
		dateFrom.setName( "dateFrom" );
		dateTo.setName( "dateTo" );

		JButton save = new JButton( "Сохранить" );
		save.setName( "save" );
		// save runs inside tryCall, so its exceptions, including a BGMessageException for a bad
		// date, go to the panel's handler and do not escape the listener.
		save.addActionListener( e -> tryCall( this::save ) );
		JButton toList = new JButton( "К списку" );
		toList.setName( "toList" );
		// The old and new values differ, so the property change fires on every click. Listeners
		// switch back to the list.
		toList.addActionListener( e -> firePropertyChange( "toList", false, true ) );

		JPanel panel = new JPanel( new GridBagLayout() );
		panel.setBorder( new BGTitleBorder( " Объект договора " ) );
		addField( panel, "Тип:", type );
		addField( panel, "Статус:", status );
		addField( panel, "Название:", title );
		addField( panel, "Действует с:", dateFrom );
		addField( panel, "по:", dateTo );
		JPanel buttons = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
		buttons.add( save );
		buttons.add( toList );
		// This buttons row is the only row with weighty 1.0, so it takes all the spare height and
		// keeps the field rows packed at the top.
		panel.add( buttons, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
			GridBagConstraints.NONE, new Insets( 10, 5, 5, 5 ), 0, 0 ) );

		setLayout( new GridBagLayout() );
		add( panel, new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
			new Insets( 0, 0, 0, 0 ), 0, 0 ) );
	}

	private static void addField( JPanel panel, String label, JComponent field )
	{
		JPanel row = new JPanel( new FlowLayout( FlowLayout.LEFT, 5, 0 ) );
		row.add( new JLabel( label ) );
		row.add( field );
		// With gridy RELATIVE, each call places its row below the previous one, so the order of
		// the addField calls in the constructor sets the order on screen.
		panel.add( row, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
			GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
	}

	/**
	 * Статусы, названия которых показывает редактор.
	 */
	public void setStatusList( List<Status> statusList )
	{
		this.statusList = statusList;
	}

	/**
	 * Список объектов, который обновляется после сохранения объекта.
	 */
	public void setContractObjectEditor( ContractObjectEditor contractObjectEditor )
	{
		this.contractObjectEditor = contractObjectEditor;
	}

	/**
	 * Код редактируемого объекта; 0 - нет объекта.
	 */
	public void setId( int id )
	{
		// Only stores the id in the inherited field. Nothing is loaded until setData runs.
		this.id = id;
	}

	/**
	 * Загружает объект {@link #setId(int)} с сервера в поля редактора.
	 */
	@Override
	public void setData()
	{
		// The fields are cleared first, so id 0 or a failed load leaves an empty form with
		// contractObject null, and save then does nothing.
		contractObject = null;
		type.setText( "" );
		status.setText( "" );
		title.setText( "" );
		dateFrom.setText( "" );
		dateTo.setText( "" );
		if( id == 0 )
		{
			return;
		}
		tryCall( () -> {
			ContractObjectService service = getWebService( ContractObjectService.class, 0 );
			contractObject = service.contractObjectGet( getContractId(), id );
			ObjectType objectType = service.objectTypeGet( contractObject.getTypeId() );
			// A type id that objectTypeGet cannot find shows as "<Не найден>" and does not throw.
			type.setText( objectType != null ? objectType.getTitle() : "<Не найден>" );
			// Status -1 means the object follows the contract's own status. Any other value is
			// looked up in statusList: for example, status 3 with no matching entry shows "???
			// [#3]".
			status.setText( contractObject.getStatus() == -1 ? "Статус договора"
				: statusList.stream().filter( s -> s.getId() == contractObject.getStatus() ).map( Status::getGuiTitle ).findFirst()
					.orElse( "??? [#" + contractObject.getStatus() + "]" ) );
			title.setText( contractObject.getTitle() );
			dateFrom.setText( TimeUtils.formatDate( contractObject.getDateFrom() ) );
			dateTo.setText( TimeUtils.formatDate( contractObject.getDateTo() ) );
		} );
	}

	private void save()
		throws Exception
	{
		if( contractObject == null )
		{
			return;
		}
		// The title and dates are written to the local object one after another. If dateTo is
		// invalid, the exception comes after title and dateFrom are already changed locally, but
		// nothing has been sent yet.
		contractObject.setTitle( title.getText().trim() );
		contractObject.setDateFrom( date( dateFrom ) );
		contractObject.setDateTo( date( dateTo ) );
		getWebService( ContractObjectService.class, 0 ).contractObjectUpdate( getContractId(), contractObject );
		// Tells the client that this contract's tree needs updating, since an object title or
		// period may have changed.
		EventBus.publish( new UpdateContractTreeEvent( 0, getContractId() ) );
		// The object list is optional. When it is set, it is reloaded so that it shows the saved
		// values.
		if( contractObjectEditor != null )
		{
			contractObjectEditor.setData();
		}
		firePropertyChange( "toList", false, true );
	}

	/**
	 * Дата поля (дд.мм.гггг); пустое поле - null.
	 */
	private static Date date( BGTextField field )
		throws BGMessageException
	{
		// The text is trimmed, so a field holding only spaces counts as empty and gives null,
		// which means no bound on that side.
		String text = field.getText().trim();
		if( Utils.isBlankString( text ) )
		{
			return null;
		}
		Date result = TimeUtils.parseDate( text, "dd.MM.yyyy" );
		if( result == null )
		{
			// Focus moves to the field that failed to parse before the error is raised, so the
			// user lands on the value to correct.
			field.requestFocusInWindow();
			throw new BGMessageException( "Неверная дата \"" + text + "\": нужна дата вида дд.мм.гггг" );
		}
		return result;
	}
}
