package ru.seltevo.bgbilling.kernel.container.security.server;

/**
 * Действие компонента, право на которое выдаётся наборами прав: код действия в компоненте и
 * название. В наборе прав действие записано как "код компонента_код действия" (код компонента:
 * "0" - ядро, код экземпляра модуля или "p" и код плагина).
 */
public class ModuleAction
{
	/**
	 * Permission kits compare id in the form "component code_id", for example "0_5".
	 */
	private final String id;
	private final String title;

	public ModuleAction( String id, String title )
	{
		this.id = id;
		this.title = title;
	}

	public String getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}
}
