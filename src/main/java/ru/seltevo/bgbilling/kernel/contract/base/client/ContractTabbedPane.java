package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.Component;
import java.util.function.Supplier;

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
		Component opened = selectTab( tabId );
		if( opened != null )
		{
			return opened;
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
	 * Открывает вкладку с кодом tabId и заголовком title - экран, который создаёт screen, - или,
	 * если она уже открыта, выбирает её.
	 */
	public Component addTab( String tabId, String title, Supplier<? extends Component> screen )
	{
		Component tab = selectTab( tabId );
		if( tab == null )
		{
			tab = screen.get();
			tab.setName( tabId );
			addTab( title, tab );
			setSelectedComponent( tab );
		}
		return tab;
	}

	/**
	 * Выбирает открытую вкладку с кодом tabId; null - такой нет.
	 */
	private Component selectTab( String tabId )
	{
		for( int i = 0; i < getTabCount(); i++ )
		{
			if( tabId.equals( getComponentAt( i ).getName() ) )
			{
				setSelectedIndex( i );
				return getComponentAt( i );
			}
		}
		return null;
	}

	/**
	 * Открывает редактор договора contractId (вкладка "contract_" + contractId) или, если он уже
	 * открыт, выбирает его.
	 */
	public ContractEditor addContractEditorTab( int contractId )
	{
		String tabId = "contract_" + contractId;
		Component tab = selectTab( tabId );
		if( tab == null )
		{
			ContractEditor editor = new ContractEditor( contractId );
			editor.setName( tabId );
			addTab( editor.getContractTitle(), editor );
			setSelectedComponent( editor );
			tab = editor;
		}
		return (ContractEditor)tab;
	}
}
