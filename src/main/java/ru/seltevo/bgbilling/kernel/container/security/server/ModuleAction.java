package ru.seltevo.bgbilling.kernel.container.security.server;

/**
 * Действие компонента, право на которое выдаётся наборами прав: код компонента (moduleId: "0" -
 * ядро, код экземпляра модуля или "p" и код плагина), код действия в компоненте и название.
 * В наборе прав действие записано как "moduleId_id".
 */
public class ModuleAction
{
	private final String moduleId;
	private final String id;
	private final String title;

	public ModuleAction( String moduleId, String id, String title )
	{
		this.moduleId = moduleId;
		this.id = id;
		this.title = title;
	}

	public String getModuleId()
	{
		return moduleId;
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
