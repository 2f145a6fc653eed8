package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;

/**
 * Тип объекта договора (таблица object_type): шаблон названия объектов, комментарий, признак
 * скрытого типа (не предлагается для новых объектов) и модули, с которыми работают объекты типа.
 */
public class ObjectType
	extends EntitySpec
{
	/**
	 * null until setNameMakros is called. No default template is set.
	 */
	private String nameMakros;
	private String comment;
	private boolean hidden;
	/**
	 * Starts as an empty list, not null. setModuleList keeps the given list by reference, so it
	 * may become null or shared with the caller.
	 */
	private List<Integer> moduleList = new ArrayList<>();

	/**
	 * Шаблон названия объекта, например "${type} ${text:5}"; пустой - название задаётся вручную.
	 */
	public String getNameMakros()
	{
		return nameMakros;
	}

	public ObjectType setNameMakros( String nameMakros )
	{
		this.nameMakros = nameMakros;
		return this;
	}

	public String getComment()
	{
		return comment;
	}

	public ObjectType setComment( String comment )
	{
		this.comment = comment;
		return this;
	}

	public boolean isHidden()
	{
		return hidden;
	}

	public ObjectType setHidden( boolean hidden )
	{
		this.hidden = hidden;
		return this;
	}

	/**
	 * Коды экземпляров модулей.
	 */
	public List<Integer> getModuleList()
	{
		return moduleList;
	}

	public ObjectType setModuleList( List<Integer> moduleList )
	{
		this.moduleList = moduleList;
		return this;
	}
}
