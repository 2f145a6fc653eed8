package ru.seltevo.bgbilling.kernel.directory.api.common.bean;

/**
 * Группа опций тарифа (строка таблицы tariff_option_group): код-строка и название.
 */
public class TariffOptionGroup
{
	/**
	 * A string code, unlike the int id of IdTitle. Setters return void, not this.
	 */
	private String id;

	private String title;

	public String getId()
	{
		return id;
	}

	public void setId( String id )
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}
}
