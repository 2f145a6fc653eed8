/*
 * Finds a directory's DAO class by a naming rule and creates it by reflection, can wrap it so
 * writes are rejected and reads are cached, and reports version numbers. A version is the
 * class-load time plus a change count kept in a static map keyed "class name#module". A listener
 * added in the static initializer increments that count on each DirectoryModifiedEvent.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryModifiedEvent;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;

/**
 * Справочники сервера поверх их DAO. DAO справочника элементов X.common.bean[.y].FooBean находится
 * по имени: X.server.bean[.y].FooBeanDao или X.server.dao[.y].FooBeanDao, с конструктором
 * (Connection, int moduleId) или (Connection).
 */
public class ServerDirectoryFactory
{
    /**
     * Число изменений справочника по ключу "класс#модуль" ({@link DirectoryModifiedEvent}).
     */
    private static final Map<String, Long> changes = new ConcurrentHashMap<>();

    /**
     * Начало отсчёта версий: версии справочников нового запуска сервера отличаются от прежних.
     */
    private static final long START = System.currentTimeMillis();

    static
    {
        // merge starts a key at 1 and adds 1 on each later event, atomically on the
        // ConcurrentHashMap.
        EventProcessor.getInstance().addListener( ( event, ctx ) -> changes.merge( event.getDirectoryClass().getName() + "#" + event.getModuleId(), 1L, Long::sum ),
                                                  DirectoryModifiedEvent.class );
    }

    /**
     * Версия справочника элементов класса clazz модуля moduleId: меняется при каждом его изменении.
     */
    public static long getVersion( Class<? extends Id> clazz, int moduleId )
    {
        // Example: with START 1000 and three recorded changes the version is 1003, while a
        // never-changed directory returns START itself.
        return START + changes.getOrDefault( clazz.getName() + "#" + moduleId, 0L );
    }

    /**
     * DAO справочника на соединении con.
     */
    @SuppressWarnings( "unchecked" )
    public static <T extends IdTitle> Directory<T> newDirectory( Class<T> clazz, Connection con, int moduleId )
        throws BGException
    {
        String name = clazz.getName();
        // index > 0 requires a non-empty package before the marker; any other class goes straight
        // to the not-found exception.
        int index = name.indexOf( ".common.bean." );
        if( index > 0 )
        {
            // Example: a.b.common.bean.x.Foo gives a.b.server.bean.x.FooDao, then
            // a.b.server.dao.x.FooDao; the first that loads is used.
            String prefix = name.substring( 0, index ) + ".server.";
            String rest = name.substring( index + ".common.bean.".length() ) + "Dao";
            for( String daoName : new String[] { prefix + "bean." + rest, prefix + "dao." + rest } )
            {
                try
                {
                    Class<?> daoClass = Class.forName( daoName );
                    try
                    {
                        // The (Connection, int) constructor is preferred so the module id reaches
                        // the DAO; only without it is (Connection) used and moduleId dropped.
                        Constructor<?> constructor = daoClass.getConstructor( Connection.class, int.class );
                        return (Directory<T>)constructor.newInstance( con, moduleId );
                    }
                    catch( NoSuchMethodException e )
                    {
                        // If this constructor is missing too, its NoSuchMethodException reaches
                        // the outer ReflectiveOperationException catch and is wrapped in
                        // BGException.
                        return (Directory<T>)daoClass.getConstructor( Connection.class ).newInstance( con );
                    }
                }
                catch( ClassNotFoundException e )
                {
                    // пробуем следующее имя
                }
                catch( ReflectiveOperationException e )
                {
                    // Any reflective failure other than a missing class ends the search at once,
                    // so the second name is not tried.
                    throw new BGException( e );
                }
            }
        }
        throw new BGException( "Справочник " + name + " не найден" );
    }

    /**
     * Справочник только для чтения: запись в него отклоняется. С cache=true прочитанные список и
     * элементы запоминаются в этом справочнике и больше не читаются из DAO.
     */
    public static <T extends IdTitle> Directory<T> newUnmodifiableDirectory( Class<T> clazz, Connection con, int moduleId, boolean cache )
        throws BGException
    {
        return new UnmodifiableDirectory<>( newDirectory( clazz, con, moduleId ), cache );
    }

    /**
     * Decorator over a DAO directory. Without cache every read goes to the DAO. With cache the
     * list and each item looked up by id are kept in unsynchronized fields, and lookup by title
     * uses the interface default over the cached list.
     */
    private static class UnmodifiableDirectory<T extends IdTitle>
        implements Directory<T>
    {
        private final Directory<T> directory;
        private final boolean cache;
        private List<T> items;
        private final Map<Integer, T> itemMap = new HashMap<>();

        UnmodifiableDirectory( Directory<T> directory, boolean cache )
        {
            this.directory = directory;
            this.cache = cache;
        }

        @Override
        public List<T> directoryItems()
            throws Exception
        {
            if( !cache )
            {
                return directory.directoryItems();
            }
            if( items == null )
            {
                // The list is copied on load and again on each return, so callers that change the
                // returned list leave the cache intact.
                items = new ArrayList<>( directory.directoryItems() );
            }
            return new ArrayList<>( items );
        }

        @Override
        public T getDirectoryItem( int id )
            throws Exception
        {
            if( !cache )
            {
                return directory.getDirectoryItem( id );
            }
            // containsKey is used rather than a null check, so an id the DAO returned null for is
            // cached too and not asked again.
            if( !itemMap.containsKey( id ) )
            {
                itemMap.put( id, directory.getDirectoryItem( id ) );
            }
            return itemMap.get( id );
        }

        @Override
        public T updateDirectoryItem( T item )
        {
            throw new UnsupportedOperationException( "Справочник только для чтения" );
        }

        @Override
        public int deleteDirectoryItem( int id )
        {
            throw new UnsupportedOperationException( "Справочник только для чтения" );
        }
    }
}
