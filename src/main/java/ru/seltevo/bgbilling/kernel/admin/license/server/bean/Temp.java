package ru.seltevo.bgbilling.kernel.admin.license.server.bean;

import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Действующая лицензия сервера в памяти: лицензированные модули, разрешённое и текущее число их
 * договоров, дата, до которой модуль доступен. Лицензия хранится в файле лицензии зашифрованной;
 * в этой сборке её расшифровки нет, поэтому {@link #init()} не находит ни одного лицензированного
 * модуля.
 */
public class Temp
{
    /**
     * A single instance for the whole server; reach it through getTemp().
     */
    private static final Temp temp = new Temp();

    /**
     * Позиции лицензии по имени модуля.
     */
    private volatile Map<String, Item> items = new TreeMap<>();

    /**
     * One license position: current and allowed contract counts and the date the module is
     * available until.
     */
    private record Item( int currContract, int maxContract, LocalDate dateAvail ) {}

    public static Temp getTemp()
    {
        return temp;
    }

    /**
     * Перечитывает действующую лицензию.
     */
    public void init()
    {
        // The map is swapped as a whole, so through the volatile field readers see either the old
        // or the new map.
        items = new TreeMap<>();
    }

    /**
     * Имена лицензированных модулей.
     */
    public Set<String> getMName()
    {
        // Live view of the current map; after init() a set taken earlier still shows the old map.
        return items.keySet();
    }

    /**
     * name must be one of getMName(); for any other name the lookup gives null and this throws
     * NullPointerException.
     */
    public int getMCurrContract( String name )
    {
        return items.get( name ).currContract();
    }

    public int getMMaxContract( String name )
    {
        return items.get( name ).maxContract();
    }

    public LocalDate getMDateAvail( String name )
    {
        return items.get( name ).dateAvail();
    }
}
