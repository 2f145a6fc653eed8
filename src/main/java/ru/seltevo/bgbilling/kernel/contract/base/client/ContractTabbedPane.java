package ru.seltevo.bgbilling.kernel.contract.base.client;

import java.awt.Component;
import java.util.function.Function;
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
		return openTab( tabId, () -> {
			Component tab;
			try
			{
				tab = clazz.getConstructor().newInstance();
			}
			catch( ReflectiveOperationException e )
			{
				// A failed reflective call, for example a class without a public no-argument
				// constructor, is rethrown unchecked because a Supplier cannot throw checked
				// exceptions.
				throw new IllegalStateException( "Экран " + clazz.getName() + " не открывается", e );
			}
			if( tab instanceof BGTabPanel )
			{
				((BGTabPanel)tab).init( "kernel", 0 );
			}
			return tab;
		}, tab -> tab instanceof BGTabPanel ? ((BGTabPanel)tab).getTabTitle() : tabId );
	}

	/**
	 * Открывает вкладку с кодом tabId и заголовком title - экран, который создаёт screen, - или,
	 * если она уже открыта, выбирает её.
	 */
	public Component addTab( String tabId, String title, Supplier<? extends Component> screen )
	{
		return openTab( tabId, screen, tab -> title );
	}

	/**
	 * Открывает редактор договора contractId (вкладка "contract_" + contractId) или, если он уже
	 * открыт, выбирает его.
	 */
	public ContractEditor addContractEditorTab( int contractId )
	{
		return openTab( "contract_" + contractId, () -> new ContractEditor( contractId ), ContractEditor::getContractTitle );
	}

	/**
	 * Выбирает открытую вкладку с кодом tabId, а если такой нет, открывает экран, который создаёт
	 * screen, с заголовком title от него.
	 */
	@SuppressWarnings( "unchecked" )
	private <T extends Component> T openTab( String tabId, Supplier<? extends T> screen, Function<? super T, String> title )
	{
		// Tabs are found by component name, which openTab sets to tabId. A tab added without that
		// name is never matched, so its screen could be opened again.
		for( int i = 0; i < getTabCount(); i++ )
		{
			if( tabId.equals( getComponentAt( i ).getName() ) )
			{
				setSelectedIndex( i );
				return (T)getComponentAt( i );
			}
		}
		T tab = screen.get();
		// The name is set before the tab is added, and the lookup above depends on it.
		tab.setName( tabId );
		// The title is taken after the screen is created and initialized, so a BGTabPanel can give
		// its own title.
		addTab( title.apply( tab ), tab );
		setSelectedComponent( tab );
		return tab;
	}
}
