/*
 * Data bean for one saved copy of a script's text. It links the copy to a script id and a script
 * kind, and records the user and time of saving. Every setter, including the overridden id and
 * title ones, returns this, so the bean can be built in a chain. Fields start unset: null for
 * objects and 0 for ints.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

import java.util.Date;

import ru.seltevo.bgbilling.kernel.script.common.enums.ScriptType;
import ru.seltevo.common.model.IdTitle;

/**
 * Резервная копия текста скрипта (таблица script_backup): скрипт scriptId вида type, кто и когда
 * её сохранил, с комментарием.
 */
public class ScriptBackup
	extends IdTitle
{
	/**
	 * Read together with type; the service lists backups by this id and the kind.
	 */
	private int scriptId;
	private String script;
	private int userId;
	private Date timeRevision;
	private String comment;
	/**
	 * Имя пользователя userId (для списка копий).
	 */
	private String userName;
	/**
	 * Kind of script; its numeric code is what script_backup.type holds, and getScriptTypeByCodeId
	 * maps an unknown code to null.
	 */
	private ScriptType type;

	@Override
	public ScriptBackup setId( int id )
	{
		super.setId( id );
		return this;
	}

	@Override
	public ScriptBackup setTitle( String title )
	{
		super.setTitle( title );
		return this;
	}

	public int getScriptId()
	{
		return scriptId;
	}

	public ScriptBackup setScriptId( int scriptId )
	{
		this.scriptId = scriptId;
		return this;
	}

	public String getScript()
	{
		return script;
	}

	public ScriptBackup setScript( String script )
	{
		this.script = script;
		return this;
	}

	public int getUserId()
	{
		return userId;
	}

	public ScriptBackup setUserId( int userId )
	{
		this.userId = userId;
		return this;
	}

	public Date getTimeRevision()
	{
		return timeRevision;
	}

	public ScriptBackup setTimeRevision( Date timeRevision )
	{
		this.timeRevision = timeRevision;
		return this;
	}

	public String getUserName()
	{
		return userName;
	}

	public ScriptBackup setUserName( String userName )
	{
		this.userName = userName;
		return this;
	}

	public String getComment()
	{
		return comment;
	}

	public ScriptBackup setComment( String comment )
	{
		this.comment = comment;
		return this;
	}

	public ScriptType getType()
	{
		return type;
	}

	public ScriptBackup setType( ScriptType type )
	{
		this.type = type;
		return this;
	}
}
