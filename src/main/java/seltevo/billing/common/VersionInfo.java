package seltevo.billing.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Версия и сборка компонента (ядра, модуля, плагина) по ресурсу /version/имя компонента.properties
 * с ключами version, build.number и build.time ("dd.MM.yyyy HH:mm:ss"); без ресурса все значения
 * - null.
 */
public class VersionInfo
{
	private final Properties properties = new Properties();

	private VersionInfo()
	{
	}

	public static VersionInfo getVersionInfo( String name )
	{
		VersionInfo result = new VersionInfo();
		// A missing resource gives a null stream, which try-with-resources accepts; the properties
		// then stay empty and every getter returns null.
		try( InputStream in = VersionInfo.class.getResourceAsStream( "/version/" + name + ".properties" ) )
		{
			if( in != null )
			{
				result.properties.load( in );
			}
		}
		catch( IOException e )
		{
			// A resource that exists but cannot be read fails the call instead of giving an empty
			// version.
			throw new IllegalStateException( e );
		}
		return result;
	}

	public String getVersion()
	{
		return properties.getProperty( "version" );
	}

	public String getBuildNumber()
	{
		return properties.getProperty( "build.number" );
	}

	public String getBuildTime()
	{
		return properties.getProperty( "build.time" );
	}

	/**
	 * Версия со сборкой и её временем, например "1.0.12 (01.02.2025 10:00:00)"; без версии - null.
	 */
	public String getVersionString()
	{
		String version = getVersion();
		if( version == null )
		{
			return null;
		}
		// The build number joins with a dot and the time goes in brackets, e.g. "1.0", "12" and a
		// time give "1.0.12 (time)"; a missing part is just left out.
		return version + ( getBuildNumber() != null ? "." + getBuildNumber() : "" ) + ( getBuildTime() != null ? " (" + getBuildTime() + ")" : "" );
	}
}
