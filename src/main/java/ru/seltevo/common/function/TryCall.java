package ru.seltevo.common.function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.common.client.AbstractBGUPanel.Call;

/**
 * Вызов, ошибка которого не прерывает вызывающего: исключение только пишется в журнал.
 */
public class TryCall
{
	private static final Logger log = LogManager.getLogger();

	/**
	 * Выполняет call; исключение пишется в журнал.
	 */
	public static void call( Call call )
	{
		try
		{
			call.call();
		}
		catch( Exception e )
		{
			// The caller carries on after an exception. The stack trace is logged even when the
			// message is null.
			log.error( e.getMessage(), e );
		}
	}
}
