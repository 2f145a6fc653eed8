package ru.seltevo.bgbilling.client.common;

/**
 * Вкладка главного окна клиента с кодом tabId и заголовком tabTitle. Кнопки главного окна
 * обновляют её данные ({@link #setData()}) и создают, редактируют и удаляют её записи.
 */
public class BGTabPanel
	extends BGUPanel
{
	private final String tabId;
	private final String tabTitle;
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
		setContext( new ClientContext( module, mid, 0, "" ) );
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
	 * Свойство вкладки name (её client property) или null.
	 */
	public Object getAttribute( String name )
	{
		return getClientProperty( name );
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
