package seltevo.billing.server.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Файл лицензии сервера (data/lic.properties) в памяти, как он записан: зашифрованные данные
 * лицензии. {@link #reload()} перечитывает его после записи новой лицензии.
 */
public class FileUtils
{
	private static final FileUtils instance = new FileUtils();

	/**
	 * A relative path, resolved against the server's working directory.
	 */
	private static final Path LICENSE_FILE = Path.of( "data", "lic.properties" );

	/**
	 * Содержимое файла лицензии или null, если файла нет.
	 */
	private volatile byte[] license;

	public static FileUtils getInstance()
	{
		return instance;
	}

	public void reload()
		throws IOException
	{
		// A missing file sets license to null. A read error throws before the assignment, so the
		// previous contents stay. The field is volatile, so other threads see the new array.
		license = Files.exists( LICENSE_FILE ) ? Files.readAllBytes( LICENSE_FILE ) : null;
	}
}
