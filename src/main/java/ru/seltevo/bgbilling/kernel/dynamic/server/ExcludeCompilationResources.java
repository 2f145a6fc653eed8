package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;

/**
 * Ресурсы класс-пути (например, jar-файлы), которые не передаются компилятору динамического кода.
 * Список хранится в файле dyn/exclude_compilation_resources.txt рабочего каталога сервера (системное
 * свойство dyn.dir заменяет каталог dyn, {@link DynamicCodeDao#DYN_DIR}), по ресурсу в строке.
 */
public class ExcludeCompilationResources
{
    /**
     * A relative path, so it resolves against the server's working directory at each file access.
     */
    private static final Path FILE = Path.of( DynamicCodeDao.DYN_DIR, "exclude_compilation_resources.txt" );

    private static ExcludeCompilationResources instance;

    private List<String> resources = new ArrayList<>();

    /**
     * @param load true - перечитать список из файла; при первом обращении список читается всегда
     */
    public static synchronized ExcludeCompilationResources getInstance( boolean load )
    {
        // The first call loads even with load=false, so instance is never null on return.
        if( instance == null || load )
        {
            // The list is read into a new object and published only after a full read. A failed
            // read leaves the previous instance in place.
            ExcludeCompilationResources result = new ExcludeCompilationResources();
            try
            {
                if( Files.exists( FILE ) )
                {
                    // Lines are trimmed and blank lines dropped, so padding or empty lines in the
                    // file never become entries.
                    Files.readAllLines( FILE, StandardCharsets.UTF_8 ).stream().map( String::trim ).filter( s -> !s.isEmpty() )
                        .forEach( result.resources::add );
                }
            }
            catch( IOException e )
            {
                throw new UncheckedIOException( e );
            }
            instance = result;
        }
        return instance;
    }

    public List<String> getAllExcludeResources()
    {
        return new ArrayList<>( resources );
    }

    public synchronized void saveExcludeResources( List<String> resources )
    {
        try
        {
            // Creates dyn when it is missing, so the first save on a fresh server does not fail.
            Files.createDirectories( FILE.getParent() );
            Files.write( FILE, resources, StandardCharsets.UTF_8 );
        }
        catch( IOException e )
        {
            throw new UncheckedIOException( e );
        }
        // Memory is updated only after the file write succeeds. A failed write leaves both
        // unchanged.
        this.resources = new ArrayList<>( resources );
    }
}
