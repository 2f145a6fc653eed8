package ru.seltevo.bgbilling.kernel.directory.tariff.common;

/**
 * Справочник дерева тарифа из элементов класса itemClass (наследника IdTitle) с типом type из
 * описания дерева.
 */
public class TariffDirectory<T>
	implements Directory
{
	/**
	 * The item class and type are fixed for the directory's lifetime.
	 */
	private final Class<T> itemClass;
	private final String type;
	/**
	 * Not final: it is set after construction and stays null until setName is called.
	 */
	private String name;

	public TariffDirectory( Class<T> itemClass, String type )
	{
		this.itemClass = itemClass;
		this.type = type;
	}

	public Class<T> getItemClass()
	{
		return itemClass;
	}

	public String getType()
	{
		return type;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName( String name )
	{
		this.name = name;
	}
}
