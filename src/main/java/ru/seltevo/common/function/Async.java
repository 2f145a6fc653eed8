package ru.seltevo.common.function;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.AbstractBGUPanel.Call;

/**
 * Выполнение в фоновом потоке клиента, чтобы долгий вызов сервера не занимал поток интерфейса.
 * {@link #of(Callable)} даёт результат вычисления: {@link #get()} ждёт его,
 * {@link #thenSwing(Consumer)} передаёт его в поток интерфейса.
 */
public class Async<T>
	implements Supplier<T>
{
	/**
	 * A thread is made for each concurrent task, and idle threads are reused. Daemon threads do
	 * not keep the JVM alive at exit.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool( runnable -> {
		Thread thread = new Thread( runnable, "async" );
		thread.setDaemon( true );
		return thread;
	} );

	private final CompletableFuture<T> future;

	private Async( CompletableFuture<T> future )
	{
		this.future = future;
	}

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

	/**
	 * Начинает вычисление callable в фоновом потоке.
	 */
	public static <T> Async<T> of( Callable<T> callable )
	{
		CompletableFuture<T> future = new CompletableFuture<>();
		executor.execute( () -> {
			try
			{
				future.complete( callable.call() );
			}
			catch( Throwable e )
			{
				// Throwable is caught so that errors also complete the future. Otherwise get()
				// would wait forever.
				future.completeExceptionally( e );
			}
		} );
		return new Async<>( future );
	}

	/**
	 * Результат, когда он готов; исключение вычисления выбрасывается как
	 * {@link IllegalStateException} с его сообщением.
	 */
	@Override
	public T get()
	{
		try
		{
			return future.get();
		}
		catch( ExecutionException e )
		{
			// The cause's message is kept, so the caller sees the original text rather than the
			// ExecutionException wrapper.
			throw new IllegalStateException( e.getCause().getMessage(), e.getCause() );
		}
		catch( InterruptedException e )
		{
			// The interrupt flag is restored so that code further up can still see the
			// interruption.
			Thread.currentThread().interrupt();
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Передаёт результат в consumer в потоке интерфейса; ошибка вычисления показывается
	 * сообщением.
	 */
	public void thenSwing( Consumer<T> consumer )
	{
		// whenComplete runs on the completing thread, or at once if the future is already done.
		// invokeLater moves both the consumer and the error dialog onto the Swing thread.
		future.whenComplete( ( result, error ) -> SwingUtilities.invokeLater( () -> {
			if( error != null )
			{
				ClientUtils.showErrorMessageDialog( error );
			}
			else
			{
				consumer.accept( result );
			}
		} ) );
	}
}
