package ru.seltevo.common.worker;

/**
 * Контекст, в котором поток выполняет текущую работу.
 */
public class ThreadContext
{
	/**
	 * Each thread sees only its own context; get returns null until set is called.
	 */
	private static final ThreadLocal<ThreadContext> current = new ThreadLocal<>();

	public static ThreadContext get()
	{
		return current.get();
	}

	public static void set( ThreadContext context )
	{
		current.set( context );
	}
}
