package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.event.ActionEvent;

import seltevo.billing.module.admin.TransferManager;

import javax.swing.JPanel;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.directory.api.client.ClientDirectory;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.client.AbstractBGUPanel.Call;
import ru.seltevo.common.model.IdTitle;

/**
 * Вкладка редактора договора ({@link ContractEditor}): её контекст - контекст редактора с его
 * договором. Кнопки главного окна обновляют её данные и создают, изменяют и удаляют её записи.
 * Компоненты вкладки строит она сама (своим методом jbInit, если он у неё есть).
 */
public abstract class ContractPanel
	extends JPanel
{
	protected ContractEditor editor;
	protected ClientSetup setup = ClientSetup.getInstance();
	private ClientContext context;

	/**
	 * Панель становится вкладкой редактора editor.
	 */
	protected void init( ContractEditor editor )
	{
		// Must run before getContractId, getContext or getWebService. Until then editor and
		// context are null.
		this.editor = editor;
		setContext( editor.getContext() );
	}

	public ClientContext getContext()
	{
		return context;
	}

	public void setContext( ClientContext context )
	{
		this.context = context;
	}

	/**
	 * Клиент сервиса serviceClass экземпляра модуля moduleId.
	 */
	public <T> T getWebService( Class<T> serviceClass, int moduleId )
	{
		return context.getPort( serviceClass, moduleId );
	}

	/**
	 * Выполняет call; исключение показывается сообщением об ошибке.
	 */
	protected void tryCall( Call call )
	{
		// Any Exception, runtime ones included, ends in a dialog and the method returns normally,
		// so callers cannot tell failure from success. Errors still propagate.
		try
		{
			call.call();
		}
		catch( Exception e )
		{
			ClientUtils.showErrorMessageDialog( e );
		}
	}

	public int getContractId()
	{
		return editor.getContractId();
	}

	/**
	 * Загрузка данных панели с сервера.
	 */
	public abstract void setData()
		throws Exception;

	/**
	 * {@link #setData()}; ошибка показывается сообщением.
	 */
	public void trySetData()
	{
		tryCall( this::setData );
	}

	/**
	 * Empty by default: a panel overrides only the commands that apply to it.
	 */
	public void newItem()
	{
	}

	public void copyItem()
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
	 * Изменение договора XML-действием action модуля contract со значением value; после него данные
	 * панели загружаются заново, отказ сервера показывается сообщением.
	 */
	protected void updateData( String action, String value )
	{
		Request request = new Request().setModule( "contract" ).setAction( action ).setContractId( getContractId() ).setAttribute( "value", value );
		// The panel is reloaded only when the server reports success.
		if( ClientUtils.checkStatus( TransferManager.getDocument( request ) ) )
		{
			trySetData();
		}
	}

	/**
	 * Справочник сервера с элементами класса clazz модуля moduleId (0 - ядро).
	 */
	protected <T extends IdTitle> Directory<T> getDirectory( Class<T> clazz, int moduleId )
	{
		// A new directory client is made on each call; nothing is kept here.
		return new ClientDirectory<>( getContext(), clazz, moduleId );
	}
}
