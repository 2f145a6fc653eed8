package ru.seltevo.bgbilling.kernel.plugin.common;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;

/**
 * Установленный плагин; серверная и клиентская части - наследники.
 */
public abstract class BGPlugin
{
	private final BGInstalledModule installedModule;

	/**
	 * Subclasses only add resource lookup; identity and title come from installedModule.
	 */
	protected BGPlugin( BGInstalledModule installedModule )
	{
		this.installedModule = installedModule;
	}

	public BGInstalledModule getInstalledModule()
	{
		return installedModule;
	}

	/**
	 * Код плагина - имя установленного компонента.
	 */
	public String getId()
	{
		// A string name, distinct from the numeric id that getPluginByUID compares.
		return installedModule.getName();
	}

	/**
	 * Название плагина.
	 */
	public String getName()
	{
		return installedModule.getTitle();
	}
}
