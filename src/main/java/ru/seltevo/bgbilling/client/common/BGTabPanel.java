package ru.seltevo.bgbilling.client.common;

/**
 * Вкладка главного окна клиента с кодом tabId и заголовком tabTitle. Кнопки главного окна
 * обновляют её данные ({@link #setData()}) и создают, редактируют и удаляют её записи.
 */
public class BGTabPanel
	extends BGUPanel
{
	private final String tabId;
	protected String tabTitle;
	/**
	 * Договор вкладки (0 - без договора) и её атрибуты.
	 */
	private int contractId;
	private final java.util.Map<String, Object> attributes = new java.util.HashMap<>();
	/**
	 * Модуль вкладки и его экземпляр ({@link #init(String, int)}).
	 */
	protected String module;
	protected int mid;

	public BGTabPanel( String tabId, String tabTitle )
	{
		this.tabId = tabId;
		this.tabTitle = tabTitle;
	}

	/**
	 * Вызывается при открытии вкладки: её модуль и экземпляр модуля становятся её контекстом.
	 */
	public void init( String module, int mid )
	{
		this.module = module;
		this.mid = mid;
		// Uses the contract set so far, so a setContractId call made before init carries into the
		// new context.
		setContext( new ClientContext( module, mid, contractId, "" ) );
	}

	public int getContractId()
	{
		return contractId;
	}

	/**
	 * Договор вкладки: он становится договором её контекста.
	 */
	public void setContractId( int contractId )
	{
		this.contractId = contractId;
		// Before init the module is null, so the context falls back to the kernel module with the
		// current mid.
		setContext( new ClientContext( module != null ? module : "kernel", mid, contractId, "" ) );
	}

	/**
	 * Заголовок вкладки, в том числе на ярлыке вкладки главного окна.
	 */
	public void setTabTitle( String tabTitle )
	{
		this.tabTitle = tabTitle;
		// Outside a JTabbedPane only the field changes and no tab label is updated.
		if( getParent() instanceof javax.swing.JTabbedPane tabs && tabs.indexOfComponent( this ) >= 0 )
		{
			tabs.setTitleAt( tabs.indexOfComponent( this ), tabTitle );
		}
	}

	public void setAttribute( String name, Object value )
	{
		attributes.put( name, value );
	}

	/**
	 * Атрибут вкладки name, заданный {@link #setAttribute(String, Object)}, иначе её client property,
	 * или null.
	 */
	public Object getAttribute( String name )
	{
		Object value = attributes.get( name );
		// A name stored with a null value also falls through to the client property.
		return value != null ? value : getClientProperty( name );
	}

	public String getTabId()
	{
		return tabId;
	}

	public String getTabTitle()
	{
		return tabTitle;
	}

	/**
	 * Обновление данных вкладки.
	 */
	public void setData()
	{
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
}
