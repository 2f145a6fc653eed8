package ru.seltevo.bgbilling.client.common;

import java.awt.FlowLayout;
import java.awt.LayoutManager;

import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Панель экрана клиента с действиями; её контекст - {@link ClientContext} (если он не задан ни ей,
 * ни объемлющим панелям - контекст ядра).
 */
public class BGUPanel
	extends AbstractBGUPanel
{
	public BGUPanel()
	{
		super();
	}

	public BGUPanel( LayoutManager layout )
	{
		super( layout );
	}

	public BGUPanel( ClientContext context )
	{
		super( new FlowLayout(), context );
	}

	@Override
	public ClientContext getContext()
	{
		Object context = super.getContext();
		// Without a ClientContext, a new kernel context is made on every call, so customer data
		// set on it is not kept.
		return context instanceof ClientContext ? (ClientContext)context : new ClientContext( "kernel", 0, 0, "" );
	}

	/**
	 * Клиент сервиса serviceClass экземпляра модуля moduleId.
	 */
	public <T> T getWebService( Class<T> serviceClass, int moduleId )
	{
		return getContext().getPort( serviceClass, moduleId );
	}
}
