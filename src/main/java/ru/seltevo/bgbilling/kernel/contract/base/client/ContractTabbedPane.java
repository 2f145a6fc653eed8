package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.Component;

import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGTabPanel;

/**
 * Вкладки главного окна клиента; каждая открыта один раз под своим кодом.
 */
public class ContractTabbedPane
	extends JTabbedPane
{
	/**
	 * Открывает вкладку с кодом tabId - экран класса clazz с конструктором без параметров (вкладка
	 * {@link BGTabPanel} ядра получает заголовок и init) - или, если она уже открыта, выбирает её.
	 */
	public Component addTab( String tabId, Class<? extends Component> clazz )
	{
		for( int i = 0; i < getTabCount(); i++ )
		{
			if( tabId.equals( getComponentAt( i ).getName() ) )
			{
				setSelectedIndex( i );
				return getComponentAt( i );
			}
		}

		Component tab;
		try
		{
			tab = clazz.getConstructor().newInstance();
		}
		catch( ReflectiveOperationException e )
		{
			throw new IllegalStateException( "Экран " + clazz.getName() + " не открывается", e );
		}
		tab.setName( tabId );
		String title = tabId;
		if( tab instanceof BGTabPanel )
		{
			((BGTabPanel)tab).init( "kernel", 0 );
			title = ((BGTabPanel)tab).getTabTitle();
		}
		addTab( title, tab );
		setSelectedComponent( tab );
		return tab;
	}

	/**
	 * Открывает редактор договора contractId (вкладка "contract_" + contractId) или, если он уже
	 * открыт, выбирает его.
	 */
	public ContractEditor addContractEditorTab( int contractId )
	{
		String tabId = "contract_" + contractId;
		for( int i = 0; i < getTabCount(); i++ )
		{
			if( tabId.equals( getComponentAt( i ).getName() ) )
			{
				setSelectedIndex( i );
				return (ContractEditor)getComponentAt( i );
			}
		}
		ContractEditor editor = new ContractEditor( contractId );
		editor.setName( tabId );
		addTab( editor.getContractTitle(), editor );
		setSelectedComponent( editor );
		return editor;
	}
}
