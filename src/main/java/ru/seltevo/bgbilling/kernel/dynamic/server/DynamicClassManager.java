package ru.seltevo.bgbilling.kernel.dynamic.server;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Загрузка классов, заданных в настройках по имени (обработчики, расширения), и создание их
 * экземпляров.
 */
public class DynamicClassManager
{
    private static final DynamicClassManager instance = new DynamicClassManager();

    public static DynamicClassManager getInstance()
    {
        return instance;
    }

    public Class<?> loadClass( String className )
        throws ClassNotFoundException
    {
        return Class.forName( className, true, DynamicClassManager.class.getClassLoader() );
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
