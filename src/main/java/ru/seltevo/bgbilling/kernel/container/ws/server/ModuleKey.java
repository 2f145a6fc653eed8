package ru.seltevo.bgbilling.kernel.container.ws.server;

/**
 * Адрес веб-сервиса в запросе: пакет модуля, код экземпляра модуля (0 - без кода) и имя сервиса.
 */
public class ModuleKey
{
	public final String module;
	/**
	 * 0 when the path has no instance segment; parse never produces a negative value. A digit
	 * segment too large for int makes parse throw NumberFormatException.
	 */
	public final int moduleId;
	public final String service;

	public ModuleKey( String module, int moduleId, String service )
	{
		this.module = module;
		this.moduleId = moduleId;
		this.service = service;
	}

	/**
	 * Ключ из пути запроса "/module/[moduleId/]Service" или null, если путь другой.
	 */
	public static ModuleKey parse( String pathInfo )
	{
		if( pathInfo == null )
		{
			return null;
		}
		// split drops trailing empty strings, so "/m/S/" parses like "/m/S". The leading slash
		// gives an empty parts[0].
		String[] parts = pathInfo.split( "/" );
		if( parts.length == 3 && !parts[1].isEmpty() && !parts[2].isEmpty() )
		{
			return new ModuleKey( parts[1], 0, parts[2] );
		}
		if( parts.length == 4 && !parts[1].isEmpty() && parts[2].matches( "\\d+" ) && !parts[3].isEmpty() )
		{
			return new ModuleKey( parts[1], Integer.parseInt( parts[2] ), parts[3] );
		}
		return null;
	}

	@Override
	public String toString()
	{
		// Instance 0 is left out: "/m/0/S" and "/m/S" both give "m/S".
		return module + "/" + (moduleId > 0 ? moduleId + "/" : "") + service;
	}
}
