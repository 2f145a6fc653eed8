package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Pair;

/**
 * Загрузка классов, заданных в настройках по имени (обработчики, расширения), и создание их
 * экземпляров. Класс ищется в класс-пути сервера, затем среди скомпилированных динамических
 * классов (таблица dynamic_code).
 */
public class DynamicClassManager
{
    private static final Logger log = LogManager.getLogger();

    /**
     * A single shared manager, so a reset affects every later lookup across the server.
     */
    private static final DynamicClassManager instance = new DynamicClassManager();

    private ClassLoader classLoader;

    public static DynamicClassManager getInstance()
    {
        return instance;
    }

    public Class<?> loadClass( String className )
        throws ClassNotFoundException
    {
        // Passing initialize=true runs the class's static initializers on first load.
        return Class.forName( className, true, getClassLoader() );
    }

    /**
     * Загрузчик динамических классов: их байт-код читается из БД при первом обращении после
     * {@link #reset()}; если БД недоступна - только класс-путь сервера.
     */
    public synchronized ClassLoader getClassLoader()
    {
        if( classLoader == null )
        {
            try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
            {
                // The pooled connection is closed once the bytes are read; the loader keeps every
                // class's bytes in memory.
                classLoader = newClassLoader( con );
            }
            catch( Exception e )
            {
                log.error( "Error load dynamic classes", e );
                // A failure is not cached. The server loader is returned this time, and the next
                // call tries the database again.
                return DynamicClassManager.class.getClassLoader();
            }
        }
        return classLoader;
    }

    /**
     * Новый загрузчик всех скомпилированных классов, прочитанных через соединение con.
     */
    private static ClassLoader newClassLoader( Connection con )
        throws SQLException
    {
        Map<String, byte[]> classes = new HashMap<>();
        for( Pair<String, byte[]> pair : new DynamicCodeDao( con ).getClassData() )
        {
            classes.put( pair.getFirst(), pair.getSecond() );
        }
        return new DynamicClassLoader( classes, DynamicClassManager.class.getClassLoader() );
    }

    /**
     * Сбрасывает загрузчик, чтобы следующий класс загружался уже из нового байт-кода.
     */
    public synchronized void reset()
    {
        // Classes already loaded through the old loader stay with whoever holds them; only new
        // lookups see the new bytes.
        classLoader = null;
    }

    /**
     * Экземпляр класса className, который должен реализовывать clazz и иметь открытый конструктор
     * без параметров.
     */
    public <T> T newInstance( Class<T> clazz, String className )
        throws BGException
    {
        try
        {
            // A public no-argument constructor is required. An exception thrown inside the
            // constructor arrives as InvocationTargetException and is wrapped in BGException
            // below.
            return loadClass( className ).asSubclass( clazz ).getConstructor().newInstance();
        }
        catch( ClassCastException e )
        {
            throw new BGException( "Класс " + className + " не является " + clazz.getName() );
        }
        catch( ReflectiveOperationException e )
        {
            throw new BGException( e );
        }
    }
}
