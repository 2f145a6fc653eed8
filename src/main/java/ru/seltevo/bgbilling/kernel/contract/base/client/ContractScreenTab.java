package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.BorderLayout;

import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;

/**
 * Вкладка главного окна с экраном договора contractId ({@link BGPanel}); её контекст - договор.
 * Кнопки главного окна обновляют данные экрана и создают, редактируют и удаляют его записи;
 * событие {@link UpdateContractTreeEvent} этого договора загружает данные экрана заново.
 */
public class ContractScreenTab
	extends BGTabPanel
	implements EventSubscriber<UpdateContractTreeEvent>
{
	private final int contractId;
	private final BGPanel panel;

	public ContractScreenTab( String tabId, String tabTitle, int contractId, BGPanel panel )
	{
		super( tabId, tabTitle );
		this.contractId = contractId;
		this.panel = panel;
		setContext( new ClientContext( "kernel", 0, contractId, tabTitle ) );
		setLayout( new BorderLayout() );
		add( panel, BorderLayout.CENTER );
		// Every event of this type reaches onEvent and is filtered by contract there.
		EventBus.subscribe( UpdateContractTreeEvent.class, this );
	}

	@Override
	public void onEvent( UpdateContractTreeEvent event )
	{
		if( event.getContractId() == contractId )
		{
			// The reload is queued on the Swing event thread, whatever thread published the event.
			SwingUtilities.invokeLater( panel::trySetData );
		}
	}

	@Override
	public void setData()
	{
		// Runs at once on the caller's thread, unlike the queued reload in onEvent.
		panel.trySetData();
	}

	@Override
	public void newItem()
	{
		panel.newItem();
	}

	@Override
	public void editItem()
	{
		panel.editItem();
	}

	@Override
	public void deleteItem()
	{
		panel.deleteItem();
	}
}
