package ru.seltevo.bgbilling.kernel.base.server.logger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Базовый класс с журналом: наследник пишет в журнал своего класса через {@link #getLogger()} и
 * {@link #logError(Throwable)}; статические {@link #error(Throwable)} и {@link #error(String)}
 * пишут в журнал BGLogger.
 */
public class BGLogger
{
	/**
	 * Static error methods log under BGLogger's own name.
	 */
	private static final Logger log = LogManager.getLogger();

	/**
	 * Named after the runtime class, so each subclass logs under its own name.
	 */
	private final Logger logger = LogManager.getLogger( getClass() );

	/**
	 * Журнал класса объекта.
	 */
	protected Logger getLogger()
	{
		return logger;
	}

	protected void logError( Throwable t )
	{
		// The exception message is the log text and may be null.
		getLogger().error( t.getMessage(), t );
	}

	protected void logError( String message, Throwable t )
	{
		getLogger().error( message, t );
	}

	public static void error( Throwable t )
	{
		log.error( t.getMessage(), t );
	}

	public static void error( String message )
	{
		log.error( message );
	}

	public static void error( String message, Throwable t )
	{
		log.error( message, t );
	}
}
