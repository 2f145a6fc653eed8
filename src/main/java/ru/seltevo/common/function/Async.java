package ru.seltevo.common.function;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.AbstractBGUPanel.Call;

/**
 * Выполнение в фоновом потоке клиента, чтобы долгий вызов сервера не занимал поток интерфейса.
 */
public class Async
{
	private static final ExecutorService executor = Executors.newCachedThreadPool( runnable -> {
		Thread thread = new Thread( runnable, "async" );
		thread.setDaemon( true );
		return thread;
	} );

	/**
	 * Выполняет call в фоновом потоке; исключение показывается сообщением об ошибке.
	 */
	public static void ofWithTry( Call call )
	{
		executor.execute( () -> {
			try
			{
				call.call();
			}
			catch( Exception e )
			{
				ClientUtils.showErrorMessageDialog( e );
			}
		} );
	}
}
