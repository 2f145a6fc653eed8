package ru.seltevo.bgbilling.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.common.Preferences;

/**
 * Настройки клиента: бандл "client" (файл client.properties рабочего каталога клиента; без файла
 * действуют значения по умолчанию). Настройки пользователя ({@link #getUserConfig()}) хранятся в
 * файле, который задаёт системное свойство client.user.config (по умолчанию
 * .billing-client/user.properties в домашнем каталоге пользователя), и записываются туда
 * {@link #saveUserConfig()}.
 */
public class ClientSetup
	extends Preferences
{
	private static final Logger log = LogManager.getLogger();

	private static ClientSetup instance;

	private final Path userConfigPath;
	private final Preferences userConfig;

	private ClientSetup( Path userConfigPath )
	{
		// Base settings come from the "client" bundle. The user file is loaded separately below.
		super( "client" );
		this.userConfigPath = userConfigPath;
		Map<String, String> data = new HashMap<>();
		if( Files.isRegularFile( userConfigPath ) )
		{
			Properties properties = new Properties();
			try( InputStream in = Files.newInputStream( userConfigPath ) )
			{
				properties.load( in );
			}
			catch( IOException e )
			{
				// A read error is only logged; keys loaded before it are kept.
				log.error( "Error read " + userConfigPath, e );
			}
			properties.stringPropertyNames().forEach( key -> data.put( key, properties.getProperty( key ) ) );
		}
		// A missing file gives empty user settings.
		this.userConfig = new Preferences( data );
	}

	public static synchronized ClientSetup getInstance()
	{
		if( instance == null )
		{
			String path = System.getProperty( "client.user.config" );
			// The path is fixed on the first call. Later changes to client.user.config are
			// ignored.
			instance = new ClientSetup( path != null ? Path.of( path ) : Path.of( System.getProperty( "user.home" ), ".billing-client", "user.properties" ) );
		}
		return instance;
	}

	/**
	 * Настройки пользователя.
	 */
	public Preferences getUserConfig()
	{
		return userConfig;
	}

	/**
	 * Записывает настройки пользователя в файл; ошибка записи только попадает в журнал.
	 */
	public void saveUserConfig()
	{
		Properties properties = new Properties();
		properties.putAll( userConfig.sub( "" ) );
		try
		{
			// toAbsolutePath gives a bare file name a parent directory to create.
			Files.createDirectories( userConfigPath.toAbsolutePath().getParent() );
			try( OutputStream out = Files.newOutputStream( userConfigPath ) )
			{
				// Overwrites the whole file with the current user settings.
				properties.store( out, null );
			}
		}
		catch( IOException e )
		{
			log.error( "Error write " + userConfigPath, e );
		}
	}
}
