package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.util.Map;

/**
 * Загрузчик скомпилированных динамических классов по их байт-коду; класс, который есть у
 * родительского загрузчика (класс-путь сервера), берётся у него.
 */
public class DynamicClassLoader
    extends ClassLoader
{
    private final Map<String, byte[]> classes;

    /**
     * @param classes байт-код классов по двоичному имени (a.b.C, a.b.C$D)
     */
    public DynamicClassLoader( Map<String, byte[]> classes, ClassLoader parent )
    {
        super( parent );
        this.classes = classes;
    }

    @Override
    protected Class<?> findClass( String name )
        throws ClassNotFoundException
    {
        // The parent loader is asked first, so this runs only for names it lacks. A class on the
        // server class path always wins over a compiled one with the same name.
        byte[] data = classes.get( name );
        if( data == null )
        {
            throw new ClassNotFoundException( name );
        }
        // defineClass is reached at most once per name: later lookups of the same name find the
        // already loaded class.
        return defineClass( name, data, 0, data.length );
    }
}
