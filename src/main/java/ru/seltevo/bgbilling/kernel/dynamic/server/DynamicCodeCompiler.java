/*
 * Compiles dynamic sources when a ScriptSavingEvent arrives: it gathers every .java file under the
 * source directory or the files for the event's class names, compiles them in memory with the JDK
 * compiler, and records errors in a CompilationResult attached to the event. Only when no error
 * was recorded does it write each class's bytecode and its full interface set through
 * DynamicCodeDao on the listener context's connection, commit, and reset DynamicClassManager. With
 * any error, or with no sources, it returns before touching the database. compile, classPath and
 * interfaces are helpers called only from notify.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.JavaFileObject.Kind;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;
import javax.tools.ToolProvider;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptSavingEvent;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;

/**
 * Компилятор динамических классов, слушатель {@link ScriptSavingEvent}: компилирует исходные
 * тексты каталога dyn/src (все или классов события) компилятором JDK с класс-путём сервера без
 * исключённых ресурсов ({@link ExcludeCompilationResources}); классы, на которые они ссылаются,
 * компилируются из того же каталога. Без ошибок байт-код классов и их интерфейсы сохраняются в БД
 * ({@link DynamicCodeDao}), и {@link DynamicClassManager} загружает уже новые классы; с ошибками
 * в БД ничего не меняется.
 */
public class DynamicCodeCompiler
    implements EventListener<ScriptSavingEvent>
{
    /**
     * Every exit path leaves the result on the event, so the sender can read errors even after an
     * early return.
     */
    @Override
    public void notify( ScriptSavingEvent event, EventListenerContext ctx )
        throws Exception
    {
        CompilationResult result = new CompilationResult();
        // Attached before any work, so the result is on the event even when sources are missing or
        // compilation fails.
        event.setCompilationResult( result );

        List<File> sources = new ArrayList<>();
        if( event.isAll() )
        {
            // Files.walk descends into subdirectories; a missing directory leaves sources empty
            // and adds no error.
            Path dir = DynamicCodeDao.getSourceDir().toPath();
            if( Files.isDirectory( dir ) )
            {
                try( Stream<Path> files = Files.walk( dir ) )
                {
                    // Sorting gives a compile order that does not depend on how the file system
                    // lists files.
                    files.filter( f -> f.toString().endsWith( ".java" ) ).sorted().forEach( f -> sources.add( f.toFile() ) );
                }
            }
        }
        else
        {
            for( String className : event.getClassNames() )
            {
                File file = DynamicCodeDao.getClassFile( className );
                // A missing file adds an error, and the check below then stops the whole run, even
                // when the other named files exist.
                if( file.isFile() )
                {
                    sources.add( file );
                }
                else
                {
                    result.getErrors().add( "Исходный текст класса \"" + className + "\" не найден" );
                }
            }
        }
        // With no sources there is nothing to compile and no error is added; for example, isAll
        // with an empty directory ends with an empty, successful result.
        if( sources.isEmpty() || !result.getErrors().isEmpty() )
        {
            return;
        }

        // Classes pulled in from the source path are compiled as well, so the map can hold more
        // classes than the number of files passed.
        Map<String, byte[]> classes = compile( sources, result.getErrors() );
        if( !result.getErrors().isEmpty() )
        {
            return;
        }

        // All writes go through the context connection and become permanent only at the commit
        // below.
        DynamicCodeDao dao = new DynamicCodeDao( ctx.getConnection() );
        for( Map.Entry<String, byte[]> entry : classes.entrySet() )
        {
            // Every produced class is written, nested ones included, under binary names such as
            // a.b.C$D.
            dao.updateClassData( entry.getKey(), entry.getValue() );
        }
        // классы, на которые ссылаются скомпилированные, компилируются вместе с ними
        ClassLoader loader = new DynamicClassLoader( classes, DynamicClassManager.class.getClassLoader() );
        // The false argument loads each class without running its static initializers, which is
        // enough to read its interfaces.
        for( String className : classes.keySet() )
        {
            dao.updateClassInterfaces( className, interfaces( Class.forName( className, false, loader ) ) );
        }
        // The commit comes before reset, so the next getClassLoader call reads the new bytecode
        // from the database.
        ctx.commit();
        DynamicClassManager.getInstance().reset();
    }

    /**
     * Компилирует исходные тексты; ошибки компилятора добавляются в errors.
     *
     * @return байт-код полученных классов по двоичному имени
     */
    private static Map<String, byte[]> compile( List<File> sources, List<String> errors )
        throws IOException
    {
        // A TreeMap keeps the classes sorted by name, so the loops in notify write them in name
        // order.
        Map<String, byte[]> classes = new TreeMap<>();
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // getSystemJavaCompiler returns null when the runtime has no compiler, as on a plain JRE;
        // that becomes a single error.
        if( compiler == null )
        {
            errors.add( "Компилятор Java недоступен: сервер запущен не из JDK" );
            return classes;
        }

        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // Sources are read as UTF-8 whatever the platform default encoding is.
        try( StandardJavaFileManager standardManager = compiler.getStandardFileManager( diagnostics, null, StandardCharsets.UTF_8 ) )
        {
            // The source path lets the compiler find and compile referenced classes from the same
            // directory.
            standardManager.setLocation( StandardLocation.SOURCE_PATH, List.of( DynamicCodeDao.getSourceDir() ) );
            standardManager.setLocation( StandardLocation.CLASS_PATH, classPath() );
            // байт-код пишется в память, а не в файлы
            JavaFileManager fileManager = new ForwardingJavaFileManager<>( standardManager )
            {
                @Override
                public JavaFileObject getJavaFileForOutput( Location location, String className, Kind kind, FileObject sibling )
                {
                    return new SimpleJavaFileObject( URI.create( "mem:///" + className.replace( '.', '/' ) + kind.extension ), kind )
                    {
                        @Override
                        public OutputStream openOutputStream()
                        {
                            return new ByteArrayOutputStream()
                            {
                                @Override
                                public void close()
                                {
                                    // The bytes are recorded when the compiler closes the stream;
                                    // the key is the binary name the compiler passed, such as
                                    // a.b.C$D for a nested class.
                                    classes.put( className, toByteArray() );
                                }
                            };
                        }
                    };
                }
            };
            // -proc:none turns off annotation processing. The boolean returned by call is not
            // used; success is judged only by the ERROR diagnostics below.
            compiler.getTask( null, fileManager, diagnostics, List.of( "-proc:none" ), null,
                standardManager.getJavaFileObjectsFromFiles( sources ) ).call();
        }

        URI sourceDir = DynamicCodeDao.getSourceDir().toURI();
        for( Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics() )
        {
            // Only errors are reported; warnings and notes are dropped.
            if( diagnostic.getKind() == Diagnostic.Kind.ERROR )
            {
                String place = diagnostic.getSource() == null ? ""
                    : sourceDir.relativize( diagnostic.getSource().toUri() ).getPath() + ":" + diagnostic.getLineNumber() + ": ";
                errors.add( place + diagnostic.getMessage( null ) );
            }
        }
        return classes;
    }

    /**
     * Класс-путь сервера без ресурсов, исключённых из компиляции (ресурс исключает элементы
     * класс-пути, которые им оканчиваются).
     */
    private static List<File> classPath()
    {
        List<String> excluded = ExcludeCompilationResources.getInstance( false ).getAllExcludeResources();
        List<File> result = new ArrayList<>();
        // The server's own class path, split with the platform separator.
        for( String entry : System.getProperty( "java.class.path" ).split( File.pathSeparator ) )
        {
            // Matching is by suffix: an excluded "foo.jar" drops "/lib/foo.jar". Empty entries
            // from doubled separators are skipped.
            if( !entry.isEmpty() && excluded.stream().noneMatch( entry::endsWith ) )
            {
                result.add( new File( entry ) );
            }
        }
        return result;
    }

    /**
     * Все интерфейсы, которые реализует класс, с унаследованными.
     */
    private static Set<String> interfaces( Class<?> clazz )
    {
        // A TreeSet, so names come out sorted and without duplicates.
        Set<String> result = new TreeSet<>();
        // Class.getInterfaces returns only directly declared interfaces, so each superclass up to
        // Object is visited as well.
        for( Class<?> c = clazz; c != null; c = c.getSuperclass() )
        {
            addInterfaces( c, result );
        }
        return result;
    }

    private static void addInterfaces( Class<?> clazz, Set<String> result )
    {
        for( Class<?> iface : clazz.getInterfaces() )
        {
            // The recursion happens only on first insertion, so an interface reached through two
            // paths is expanded once.
            if( result.add( iface.getName() ) )
            {
                addInterfaces( iface, result );
            }
        }
    }
}
