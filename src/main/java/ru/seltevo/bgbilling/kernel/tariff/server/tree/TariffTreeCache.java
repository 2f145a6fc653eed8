package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Кэш загруженных деревьев модулей в деревьях тарифа. Дерево загружается заново, когда изменено
 * дерево модуля (module_tariff_tree.lm) или память под кэш понадобилась серверу.
 */
public class TariffTreeCache
    extends AbstractTariffTreeBuilder
{
    private static final TariffTreeCache instance = new TariffTreeCache();

    /**
     * lm is the module_tariff_tree.lm value read when the tree was loaded. A different current
     * value makes the entry stale.
     */
    private record Entry( long lm, Reference<TariffModuleTree> tree ) {}

    /** Деревья по ключу "дерево тарифа:модуль". */
    private final Map<String, Entry> trees = new ConcurrentHashMap<>();

    public static TariffTreeCache getInstance()
    {
        return instance;
    }

    /**
     * Число деревьев в кэше и сколько из них ещё в памяти, например "5 (в памяти 3)".
     */
    public String getCacheStatus()
    {
        // Entries whose soft reference was cleared still count in the total.
        long loaded = trees.values().stream().filter( entry -> entry.tree().get() != null ).count();
        return trees.size() + " (в памяти " + loaded + ")";
    }

    /**
     * Дерево модуля moduleId с именем module в дереве тарифа treeId, на соединении con.
     *
     * @return ссылка на дерево; на null, если дерева нет или его не удалось загрузить
     */
    public Reference<TariffModuleTree> getModuleTree( Connection con, int treeId, int moduleId, String module )
    {
        String key = treeId + ":" + moduleId;
        try
        {
            // With no row, lm stays 0, which still matches a tree cached with lm 0.
            long lm = 0;
            try( PreparedStatement ps = con.prepareStatement( "SELECT lm FROM module_tariff_tree WHERE mid=? AND tree_id=?" ) )
            {
                ps.setInt( 1, moduleId );
                ps.setInt( 2, treeId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    if( rs.next() )
                    {
                        lm = rs.getLong( 1 );
                    }
                }
            }

            Entry entry = trees.get( key );
            // A reference cleared by the collector counts as a miss and causes a reload.
            if( entry != null && entry.lm() == lm && entry.tree().get() != null )
            {
                return entry.tree();
            }

            // Two threads can load the same tree at once. The last put wins.
            TariffModuleTree tree = loadTariffModuleTree( con, treeId, moduleId, module );
            entry = new Entry( lm, new SoftReference<>( tree ) );
            // A null tree is not cached, so the next call tries again. A stale entry under the key
            // stays until a load succeeds.
            if( tree != null )
            {
                trees.put( key, entry );
            }
            return entry.tree();
        }
        catch( Exception ex )
        {
            logError( "getModuleTree: treeId=" + treeId + "; moduleId=" + moduleId, ex );
            // Callers always get a reference object, never null, and must check get().
            return new SoftReference<>( null );
        }
    }
}
