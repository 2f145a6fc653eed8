package seltevo.billing.server.script.bean;

import ru.seltevo.bgbilling.kernel.script.common.bean.Script;

/**
 * Скрипт (функция) таблицы script с текстом BeanShell.
 */
public class Function
	extends Script
{
	/**
	 * Text of the script, kept beside the id and title that come from Script.
	 */
	private String script;

	public String getScript()
	{
		return script;
	}

	public void setScript( String script )
	{
		this.script = script;
	}
}
