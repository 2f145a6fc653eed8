/*
 * Reads and writes tariff plan rows in the tariff_plan table on the connection given to the
 * constructor, and wraps every failure in BGException. Plans can be loaded by id list, filtered
 * for a contract by face, title pattern and contract labels, or searched page by page by module,
 * label, actual flag and title mask. updateImpl inserts or updates a plan; an insert first creates
 * a new tariff tree and stores its id in tree_id. copyTariffPlan duplicates a plan together with
 * its tree, module trees and node hierarchy, remapping old node ids to new ones. Contract and
 * child tree counts per plan, and the modules that ship a tariff descriptor, are reported
 * separately.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import seltevo.billing.server.tariff.TariffTreeBuilder;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlanSearchParameters;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class TariffPlanDao
    extends AbstractDirectoryIdDao<TariffPlan>
{
    public TariffPlanDao( Connection con )
    {
        // Binds this DAO to the tariff_plan table on the given connection.
        super( con, "tariff_plan", 0 );
    }
    
    public Map<Integer, TariffPlan> getTariffPlanMap()
        throws BGException
    {
        // Builds the id-to-plan map from the full list returned by list().
        return Id.newMap( list() );
    }
    
    public List<TariffPlan> list() throws BGException
    {
        // Delegates to the inherited listing, passing no filter and the title column.
        return super.list( null, "title" );
    }

    @Deprecated
    public List<TariffPlan> getTariffPlanList( List<Integer> idFilter )
        throws BGException
    {
        // Kept as an alias of list(List) with the same result.
        return list( idFilter );
    }
    
    /**
     * Returns only the plans whose ids are in idFilter, ordered by title; a null or empty filter
     * yields an empty list, not every plan.
     */
    public List<TariffPlan> list( List<Integer> idFilter )
        throws BGException
    {
        List<TariffPlan> result = new ArrayList<TariffPlan>();

        if( idFilter != null && !idFilter.isEmpty() )
        {
            // The ids are joined by Utils.toString into the IN clause; ids missing from the table
            // simply produce no row.
            String query = "SELECT * FROM tariff_plan"
                    + " WHERE id IN ( " + Utils.toString( idFilter ) + " )"
                    + " ORDER BY title";
            
            try( Statement st = con.createStatement() )
            {
                try( ResultSet rs = st.executeQuery( query ) )
                {
                    while( rs.next() )
                        result.add( getFromRS( rs ) );
                }
            }
            catch( Exception ex )
            {
                throw new BGException( ex );
            }
        }

        return result;
    }
    
    /**
     * Возвращает список ТП, подходящих по условиям.
     * @param defaultTariffPlanId текущий ТП
     * @param contractLabelIds список ярлыков договора
     * @param face тип договора
     * @param title наименование ТП
     * @return список ТП
     * @throws BGException
     */
    public List<TariffPlan> getTariffPlanList( int defaultTariffPlanId, List<Integer> contractLabelIds, int face, String title )
        throws BGException
    {
        // Result rows are built by getFromRS, so each carries every column of the plan.
        List<TariffPlan> result = new ArrayList<>();
        // A row matches when it is the current plan, or when its face is 0 or face - 1 equals the
        // given face and the given title matches the row's pattern as a LIKE template (or the
        // pattern is empty or null). Example: a row with face 2 matches argument face 1; a row
        // with pattern 'A%' matches title 'ABC'.
        String query =
            "SELECT * FROM tariff_plan"
            + " WHERE id=?"
            + " OR ( (face = 0 OR face - 1 = ?)"
            + " AND (? LIKE pattern OR pattern = '' OR pattern IS NULL ) )"
            + " ORDER BY title";
        try
        {
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, defaultTariffPlanId );
                ps.setInt( 2, face );
                // The title is the subject of LIKE and the stored pattern is the template, the
                // reverse of the usual order.
                ps.setString( 3, title );

                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        // Label filtering happens here rather than in SQL, because
                        // contract_label_ids is a stored list string parsed into integers.
                        List<Integer> list = Utils.toIntegerList( rs.getString( "contract_label_ids" ) );
                        // Keeps the current plan unconditionally, a plan with no label
                        // restriction, or a plan sharing at least one label with the contract.
                        // Example: stored labels "3,5" and contract labels [5] keeps the row; [4]
                        // drops it. contractLabelIds must not be null once a labelled row reaches
                        // listInList.
                        if( rs.getInt( "id" ) == defaultTariffPlanId || list.isEmpty() || listInList( list, contractLabelIds ) )
                            result.add( getFromRS( rs ) );
                    }
                }
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }

        return result;
    }
	
    /**
     * Returns true as soon as any contract label appears in the plan's label list; an empty
     * contractLabelIds gives false.
     */
    private boolean listInList( List<Integer> tariffPlanList, List<Integer> contractLabelIds )
    {
        boolean result = false;
        for( int labelId : contractLabelIds )
        {
            if( tariffPlanList.contains( labelId ) )
            {
                result = true;
                break;
            }
        }
        return result;
    }
	
    /**
     * Копирует ТП.
     * @param tariffPlanId ТП.
     * @return ID скопированного ТП
     * @throws BGException
     */
    public int copyTariffPlan( int tariffPlanId )
        throws BGException
    {
        int copyTpId = 0;
        try
        {
            // The source plan is loaded first, and its row is duplicated without a tree_id; the
            // copy is attached to a new tree below.
            TariffPlan tariffPlan = get( tariffPlanId );
            copyTpId = copyTariffPlan( tariffPlan );
            
            // The source tree id is read from the original plan; 0 if the plan row is absent.
            int treeId = getTariffPlanTreeId( tariffPlanId );
            
            int copyTreeId = 0;
            // Creates an empty top-level tree row whose generated id becomes the copy's tree.
            String query = "INSERT INTO tariff_tree SET parent_tree=0";
            try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
            {
                ps.executeUpdate();
                copyTreeId = ServerUtils.lastInsertId( ps );
            }
            
            // Links the copied plan to the new tree; until this runs the copy has no tree.
            query = "UPDATE tariff_plan SET tree_id=? WHERE id=?";
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, copyTreeId );
                ps.setInt( 2, copyTpId );
                ps.executeUpdate();
            }
            
            // Each module tree of the source tree is duplicated under the new tree, followed by
            // all of its nodes.
            query = "SELECT * FROM module_tariff_tree WHERE tree_id=?";
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, treeId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    String copyModuleTariffTreeQuery =
                        "INSERT INTO module_tariff_tree"
                            + " (mid, tree_id, parent_tree, lm)"
                            + " VALUES"
                            + " ( ?, ?, ?, ? )";
                    PreparedStatement psModuleTariffTree = con.prepareStatement( copyModuleTariffTreeQuery, Statement.RETURN_GENERATED_KEYS );
                    // The tree id and timestamp are the same for every module tree copy, so they
                    // are bound once outside the loop; mid and parent_tree change per row.
                    psModuleTariffTree.setInt( 2, copyTreeId );
                    psModuleTariffTree.setLong( 4, System.currentTimeMillis() );
                    
                    // Nodes are read ordered by parent_node, so in most cases parents arrive
                    // before children; insertNodeCopy handles the remaining cases by recursion.
                    String selectNodeQuery = "SELECT * FROM mtree_node WHERE mtree_id=? ORDER BY parent_node";
                    PreparedStatement psSelectNode = con.prepareStatement( selectNodeQuery );
                    ResultSet nodesRS = null;
                    // Maps old node id to new node id; shared by all module trees of this plan, so
                    // a node is never inserted twice.
                    Map<Integer, Integer> linkNodeIds = new HashMap<>();
                    while( rs.next() )
                    {
                        psModuleTariffTree.setInt( 1, rs.getInt( "mid" ) );
                        // parent_tree is carried over exactly as stored in the source row.
                        psModuleTariffTree.setInt( 3, rs.getInt( "parent_tree" ) );
                        psModuleTariffTree.executeUpdate();
                        
                        int newMTreeId = ServerUtils.lastInsertId( psModuleTariffTree );
                        
                        int mtreeId = rs.getInt( "id" );
                        psSelectNode.setInt( 1, mtreeId );
                        nodesRS = psSelectNode.executeQuery();
                        
                        String insertNodeQuery =
                            "INSERT INTO mtree_node ( parent_node, mtree_id, type, data, pos )"
                            + " VALUES ( ?, ?, ?, ?, ? )";
                        
                        // A fresh insert statement per module tree, with parameter 2 fixed to the
                        // new module tree id for all nodes of that tree.
                        PreparedStatement psInsertNode = con.prepareStatement( insertNodeQuery, Statement.RETURN_GENERATED_KEYS );
                        psInsertNode.setInt( 2, newMTreeId );
                        
                        // Indexes every node of this module tree by old id so insertNodeCopy can
                        // find a parent that has not been copied yet; insertion order is kept for
                        // iteration.
                        Map<Integer, TreeNode> nodeMap = new LinkedHashMap<>();
                        
                        while( nodesRS.next() )
                        {
                            TreeNode node = new TreeNode();
                            node.parentNodeId = nodesRS.getInt( "parent_node" );
                            node.id = nodesRS.getInt( "id" );
                            node.pos = nodesRS.getInt( "pos" );
                            node.data = nodesRS.getString( "data" );
                            node.type = nodesRS.getString( "type" );
                            
                            nodeMap.put( node.id,  node );
                        }
                        nodesRS.close();
                        
                        // Each node is copied once; nodes already inserted as someone's parent
                        // return 0 and are skipped.
                        for( TreeNode treeNode : nodeMap.values() )
                            insertNodeCopy( linkNodeIds, psInsertNode, nodeMap, treeNode );
                        
                        psInsertNode.close();
                    }
                    psModuleTariffTree.close();
                    psSelectNode.close();
                }
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        return copyTpId;
    }
    
    /**
     * Inserts a copy of one node and returns its new id, or 0 if it was already copied. The parent
     * id is resolved as: 0 stays 0, an already-copied parent maps through linkNodeIds, a parent in
     * oldNodeMap not yet copied is copied first by recursion, and any other parent id is kept
     * unchanged. Example: nodes 10 (parent 0) and 11 (parent 10); copying 11 first inserts 10 as,
     * say, 500, then 11 with parent 500.
     */
    protected int insertNodeCopy( Map<Integer, Integer> linkNodeIds, PreparedStatement psInsertNode, Map<Integer, TreeNode> oldNodeMap, TreeNode oldTreeNode )
        throws SQLException
    {
        // This guard stops a node being inserted again after it was already copied as an ancestor.
        if( linkNodeIds.get( oldTreeNode.id ) != null )
            return 0;
        
        int newParentNodeId;
        if( oldTreeNode.parentNodeId == 0 )
            newParentNodeId = 0;
        else if( linkNodeIds.get( oldTreeNode.parentNodeId ) != null )
            newParentNodeId = linkNodeIds.get( oldTreeNode.parentNodeId );
        else if( oldNodeMap.get( oldTreeNode.parentNodeId ) != null )
        {
            TreeNode oldParentNode = oldNodeMap.get( oldTreeNode.parentNodeId );
            // The recursive call reuses the same statement and overwrites its parameters, which is
            // why this node's parameters are all bound below, after the recursion returns.
            newParentNodeId = insertNodeCopy( linkNodeIds, psInsertNode, oldNodeMap, oldParentNode );
            psInsertNode.setInt( 1, newParentNodeId );
        }
        else
        {
            newParentNodeId = oldTreeNode.parentNodeId;
        }
        
        psInsertNode.setInt( 1, newParentNodeId );
        psInsertNode.setString( 3, oldTreeNode.type );
        psInsertNode.setString( 4, oldTreeNode.data );
        psInsertNode.setInt( 5, oldTreeNode.pos );
        psInsertNode.executeUpdate();

        int newNodeId = ServerUtils.lastInsertId( psInsertNode );
        // Recording the mapping lets later children resolve this node as their parent without
        // another insert.
        linkNodeIds.put( oldTreeNode.id, newNodeId );
        
        return newNodeId;
    }
    
    /**
     * Inserts a node using whatever parent and module tree ids are already bound at parameters 1
     * and 2, and returns the generated id.
     */
    protected int insertNode( PreparedStatement psInsertNode, TreeNode treeNode )
        throws SQLException
    {
        psInsertNode.setString( 3, treeNode.type );
        psInsertNode.setString( 4, treeNode.data );
        psInsertNode.setInt( 5, treeNode.pos );
        psInsertNode.executeUpdate();
        
        int copyNodeId = ServerUtils.lastInsertId( psInsertNode );
        
        return copyNodeId;
    }
    
    /**
     * Inserts a new plan row with the same filters, config and texts as tp, the title suffixed,
     * and lm set to now; tree_id is not set here, so the caller must attach a tree. Returns the
     * generated id.
     */
    public int copyTariffPlan( TariffPlan tp )
        throws SQLException
    {
        int id = 0;
        String query = "INSERT INTO tariff_plan SET "
                + "title=?, "
                + "title_web=?, "
                + "actual=?, "
                + "lm=?, "
                + "contract_label_ids=?, "
                + "pattern=?, "
                + "face=?, "
                + "config=?, "
                + "comment=?, "
                + "description=?";
        
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            int index = 1;
            // The suffix makes the copy distinguishable from the source in title-ordered lists.
            ps.setString( index++, tp.getTitle() + " (копия)" );
            ps.setString( index++, tp.getTitleWeb() );
            ps.setBoolean( index++, tp.isUsed() );
            ps.setLong( index++, System.currentTimeMillis() );
            ps.setString( index++, Utils.toString( tp.getFilterContractLabelIds() ) );
            ps.setString( index++, tp.getFilterMask() );
            ps.setInt( index++, tp.getFilterFace() );
            ps.setString( index++, tp.getConfig() );
            ps.setString( index++, tp.getComment() );
            ps.setString( index++, tp.getDescription() );
            
            ps.executeUpdate();
            id = ServerUtils.lastInsertId( ps );
        }
        
        return id;
    }
    
    /**
     * Возвращает идентификатор дерева для тарифного плана.
     * @param tariffPlanId id тарифного плана
     * @return возвращает идентификатор дерева для тарифного плана
     * @throws BGException 
     */
    public int getTariffPlanTreeId( int tariffPlanId )
        throws BGException
    {
        // Stays 0 when no plan has this id.
        int treeId = 0;
        String query = "SELECT tree_id FROM tariff_plan WHERE id=?";
        try
        {
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, tariffPlanId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    if( rs.next() )
                        treeId = rs.getInt( "tree_id" );
                }
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        return treeId;
    }
    
    /**
     * Возвращает модульные деревья для дерева тарифного плана.
     * @param treeId идентификатор дерева
     * @return Map, в котором ключом является идентификатор модульного дерева, а значением - его module_tariff_tree.mid.
     * @throws BGException 
     */
    public Map<Integer, Integer> getModuleTrees( int treeId )
        throws BGException
    {
        // Keyed by module tree id with the module id as value, so one module can appear under
        // several keys.
        Map<Integer, Integer> moduleTreesMap = new HashMap<>();
        String query = "SELECT id, mid FROM module_tariff_tree WHERE tree_id=?";
        try
        {
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, treeId );
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                        moduleTreesMap.put( rs.getInt( "id" ), rs.getInt( "mid" ) );
                }
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        return moduleTreesMap;
    }
	
    /**
     * Проверяет, использует ли ТП объект из указанного модуля.
     * @param tariffPlanId ТП
     * @param moduleId модуль
     * @return true, если используется, иначе false
     * @throws BGException
     */
    public boolean usesModule( int tariffPlanId, int moduleId )
        throws BGException
    {
        // The result is whether the join finds at least one module tree with this mid inside the
        // plan's tree.
        boolean result = true;
        
        try
        {
            String query = new StringBuilder( "SELECT * FROM module_tariff_tree as t1 " )
                    .append( "JOIN " ).append( "tariff_plan" ).append( " AS t2 ON t1.tree_id=t2.tree_id WHERE mid=" )
                    .append( moduleId )
                    .append( " AND t2.id=" ).append( tariffPlanId ).toString();
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery( query );
            result = rs.next();
            rs.close();
            st.close();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
        
        return result;
    }
	
    /**
     * Возвращает список ТП по критериям поиска
     * @param searchResult список найденных ТП по критериям поиска
     * @param tariffPlanSearchParameters параметры поиска
     * @throws BGException
     */
    public void searchTariffPlans( SearchResult<TariffPlan> searchResult, TariffPlanSearchParameters tariffPlanSearchParameters )
        throws BGException
    {
        // Fills the caller's list and sets the page's total record count; nothing is returned.
        Page page = searchResult.getPage();
        List<TariffPlan> tariffList = searchResult.getList();
        
        try
        {
            StringBuilder query = new StringBuilder();
            // DISTINCT collapses duplicates created by the module and label joins, and
            // SQL_CALC_FOUND_ROWS lets the total without the page limit be read after the query.
            query.append( "SELECT SQL_CALC_FOUND_ROWS DISTINCT tp.id, tp.title, tp.comment FROM " )
                .append( "tariff_plan" ).append( " AS tp" );
            
            // The joins are added only when the matching filter is non-empty, so a search with no
            // module or label filter scans plans alone.
            if( Utils.notEmptyCollection( tariffPlanSearchParameters.getModuleIds() ) )
                query.append( " INNER JOIN module_tariff_tree AS mtt ON tp.tree_id=mtt.tree_id" );
            if( Utils.notEmptyCollection( tariffPlanSearchParameters.getLabelIds() ) )
                query.append( " INNER JOIN tariff_label_link AS label ON tp.id=label.tariff_id" );
            
            // WHERE true lets every optional condition be appended uniformly with AND.
            query.append( " WHERE true " );
            
            if( Utils.notEmptyCollection( tariffPlanSearchParameters.getModuleIds() ) )
                query.append( " AND mtt.mid IN ( " + Utils.toString( tariffPlanSearchParameters.getModuleIds(), ", " ) + " )" );
            if( Utils.notEmptyCollection( tariffPlanSearchParameters.getLabelIds() ) )
                query.append( " AND label.label_id IN ( " + Utils.toString( tariffPlanSearchParameters.getLabelIds(), ", " ) + " )" );
            // A showActual value of 2 disables the actual filter; any other value must equal
            // tp.actual.
            if( tariffPlanSearchParameters.getShowActual() != 2 )
                query.append( " AND tp.actual=" ).append( tariffPlanSearchParameters.getShowActual() );
            // The mask is tried as a Java regular expression; if it compiles the database uses
            // REGEXP, otherwise LIKE with the mask as a substring. Example: "GOLD.*" uses REGEXP;
            // "GOLD[" fails to compile and becomes LIKE '%GOLD[%'.
            boolean titleRegexp = true;
            if( Utils.notEmptyString( tariffPlanSearchParameters.getTitleMask() ) )
            {
                try
                {
                    Pattern.compile( tariffPlanSearchParameters.getTitleMask() );
                }
                catch( Exception ex )
                {
                    titleRegexp = false;
                }
                // Both sides are uppercased, so the match ignores case as far as UPPER does.
                query.append( " AND UPPER(tp.title) " + ( titleRegexp ? "REGEXP" : "LIKE" ) + " ?" );
            }

            query.append( " ORDER BY tp.title" ).append( Page.toSqlLimit( page ) );
            
            try( PreparedStatement ps = con.prepareStatement( query.toString() ) )
            {
                // The single placeholder exists only when a title mask was given, matching the
                // condition that added it.
                if( Utils.notEmptyString( tariffPlanSearchParameters.getTitleMask() ) )
                    ps.setString( 1, ( titleRegexp ? tariffPlanSearchParameters.getTitleMask().toUpperCase() :
                        "%" + tariffPlanSearchParameters.getTitleMask().toUpperCase() + "%" ) );
                
                try( ResultSet rs = ps.executeQuery() )
                {
                    while( rs.next() )
                    {
                        // Only id, title and comment are filled; other plan fields stay at their
                        // defaults.
                        TariffPlan tariffPlan = new TariffPlan().setId( rs.getInt( "tp.id" ) )
                            .setTitle( rs.getString( "tp.title" ) )
                            .setComment( rs.getString( "tp.comment" ) );
                        
                        tariffList.add( tariffPlan );
                    }
                }
            }
            
            // Must run after the search on the same connection, because it reads the row total
            // computed by SQL_CALC_FOUND_ROWS.
            Page.setRecordCount( page, ServerUtils.foundRows( con ) );
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }

    /**
     * Возвращает количество всех и актуальных договоров,
     * а также количество дочерних деревьев для каждого тарифного плана
     * 
     * @param tariffIds список id тарифных планов, если null или empty,
     *  то возвращаются данные для всех
     * @return Map: key=id тарифного плана, value=TariffPlanCounts
     * @throws BGException
     */
    public Map<Integer, TariffPlanCounts> getTariffContractCount( List<Integer> tariffIds )
        throws BGException
    {	
        Map<Integer, TariffPlanCounts> counts = new HashMap<>();
        
        try
        {
            StringBuilder query = new StringBuilder();
            query.append( "SELECT tpid, COUNT(*) FROM contract_tariff " );
            if( tariffIds != null && !tariffIds.isEmpty() )
            {
                query.append( " WHERE tpid IN ( " );
                query.append( Utils.toString( tariffIds ) );
                query.append( " )" );
            }
            query.append( " GROUP BY tpid" );

            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery( query.toString() );
            while( rs.next() )
            {
                // The total count is the third constructor argument, countAll; the other two
                // counts start at zero.
                counts.put( rs.getInt( 1 ), new TariffPlanCounts( BigDecimal.ZERO, 
                    BigDecimal.ZERO, 
                    new BigDecimal( rs.getInt( 2 ) ) ) );
            }
            rs.close();
            // Active means date1 is today or earlier and date2 is null or today or later.
            query = new StringBuilder( "SELECT tpid, COUNT(*) FROM contract_tariff "
                + "WHERE date1 <= CURDATE() AND ( date2 IS NULL OR date2 >= CURDATE() )" );
            if( tariffIds != null && !tariffIds.isEmpty() )
                query.append( " AND tpid IN ( " ).append( Utils.toString( tariffIds ) ).append( " )" );
            query.append( " GROUP BY tpid" );
            rs = st.executeQuery( query.toString() );
            while( rs.next() )
            {
                int tpid = rs.getInt( 1 );
                TariffPlanCounts values = counts.get( tpid );
                // A plan can appear here only if it was absent from the first query, so the entry
                // is created with zero counts.
                if( values == null )
                {
                    values = new TariffPlanCounts( BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO );
                    counts.put( tpid, values );
                }
                values.countActive = new BigDecimal( rs.getInt( 2 ) );
            }
            rs.close();
            // The LEFT JOIN returns every selected plan, including those with no child trees, so
            // each one ends with an entry, with countChild 0 when nothing joins.
            query = new StringBuilder( "SELECT tp.id, COUNT( DISTINCT mtt.tree_id ) FROM " )
                .append( "tariff_plan" ).append( " AS tp" )
                .append( " LEFT JOIN module_tariff_tree AS mtt ON mtt.parent_tree=tp.tree_id" )
                .append( " WHERE true" );
            if( tariffIds != null && !tariffIds.isEmpty() )
                query.append( " AND tp.id IN ( " ).append( Utils.toString( tariffIds ) ).append( " )" );
            query.append( " GROUP BY tp.id" );
            rs = st.executeQuery( query.toString() );
            while( rs.next() )
            {
                int tpid = rs.getInt( 1 );
                TariffPlanCounts values = counts.get( tpid );
                if( values == null )
                {
                    values = new TariffPlanCounts( BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO );
                    counts.put( tpid, values );
                }
                values.countChild = new BigDecimal( rs.getInt( 2 ) );
            }
            rs.close();
            st.close();
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        
        return counts;
    }
    
    /**
     * Holds the three counts per plan; the fields are public and set directly by
     * getTariffContractCount.
     */
    public class TariffPlanCounts
    {
        public BigDecimal countChild;
        public BigDecimal countActive;
        public BigDecimal countAll;
        
        /**
         * Arguments are in child, active, all order, unlike the order most callers would expect.
         */
        public TariffPlanCounts( BigDecimal countChild, BigDecimal countActive, BigDecimal countAll )
        {
            this.countChild = countChild;
            this.countActive = countActive;
            this.countAll = countAll;
        }
    }
    
    /**
     * Возвращает список модулей, инсталлировавших дерево тарифной политики.
     * @return список модулей, инсталлировавших дерево тарифной политики.
     * @throws BGException
     */
    public List<IdTitle> getModuleList()
        throws BGException
    {
        // A module is included only when its tariff.xml resource is on the classpath under its
        // module package path.
        List<IdTitle> moduleList = new ArrayList<>();
        
        try
        {
            List<BGModule> modules = ModuleCache.getInstance().getModulesList();
            // Collects the quoted names of qualifying modules, comma separated, for the IN clause.
            String files = "";
            for( BGModule module : modules )
            {
                URL url = getClass().getResource( "/ru/seltevo/bgbilling/modules/" + module.getName() + "/common/tariff.xml" );
                if( url == null )
                    continue;
                
                if( !files.equals( "" ) )
                    files += ",";
                
                files += "'" + module.getName() + "'";
            }
            
            // With no qualifying module no query runs and the list stays empty.
            if( !files.isEmpty() )
            {
                String query = "SELECT DISTINCT module.id, module.title FROM module "
                        + "WHERE module.name IN ( " + files + " )"
                        + " ORDER BY module.title";
                Statement st = con.createStatement();
                ResultSet rs = st.executeQuery( query );
                while( rs.next() )
                    moduleList.add( new IdTitle( rs.getInt( "module.id" ), rs.getString( "module.title" ) ) );
                rs.close();
                st.close();
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
        
        return moduleList;
    }

    @Override
    protected TariffPlan getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        // A null title_web means the plain title is used on the web, so titleWeb falls back to
        // title and useTitleInWeb is set; updateImpl reverses this by storing null.
        String title = rs.getString( "title" );
        String titleWeb = rs.getString( "title_web" );
        return new TariffPlan()
            .setId( rs.getInt( "id" ) )
            .setTitle( title )
            .setUsed( rs.getInt( "actual" ) == 1 )
            .setFilterContractLabelIds( Utils.toIntegerList( rs.getString( "contract_label_ids" ) ) )
            .setFilterFace( rs.getInt( "face" ) )
            .setFilterMask( rs.getString( "pattern" ) )
            .setUseTitleInWeb( titleWeb == null )
            .setTitleWeb( titleWeb == null ? title : titleWeb )
            .setConfig( rs.getString( "config" ) )
            .setComment( rs.getString( "comment" ) )
            .setDescription( rs.getString( "description" ) );
    }
    
    @Override
    protected void updateImpl( TariffPlan tariffPlan )
        throws BGException, SQLException
    {
        // Updates when the id is positive; otherwise inserts a new row with a freshly created
        // tariff tree and sets the generated id on the passed plan.
        if( tariffPlan == null )
            throw new NullPointerException( "TariffPlan is null!!!" );
        
        boolean update = tariffPlan.getId() > 0;
        String query = ( update ? "UPDATE " : "INSERT INTO " )
            + "tariff_plan SET "
            + "title=?, "
            + "title_web=?, "
            + "actual=?, "
            + "contract_label_ids=?, "
            + "face=?, "
            + "pattern=?, "
            + "config=?, "
            + "comment=?, "
            + "description=?"
            + ( update ? " WHERE id=?" : ", tree_id=?" );

        try
        {
            try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
            {
                int index = 1;
                ps.setString( index++, tariffPlan.getTitle() );
                // Storing null here is what getFromRS reads back as using the plain title on the
                // web.
                ps.setString( index++, tariffPlan.isUseTitleInWeb() ? null : tariffPlan.getTitleWeb() );
                ps.setInt( index++, tariffPlan.isUsed() ? 1 : 0 );
                ps.setString( index++, Utils.toString( tariffPlan.getFilterContractLabelIds() ) );
                ps.setInt( index++, tariffPlan.getFilterFace() );
                ps.setString( index++, tariffPlan.getFilterMask() );
                ps.setString( index++, tariffPlan.getConfig() );
                ps.setString( index++, tariffPlan.getComment() );
                ps.setString( index++, tariffPlan.getDescription() );
                // The last parameter is either the WHERE id or, for an insert, the tree_id of a
                // tree created by TariffTreeBuilder on the same connection before the row exists.
                if( update )
                    ps.setInt( index, tariffPlan.getId() );
                else
                    ps.setInt( index, new TariffTreeBuilder( con ).createTree() );
                
                ps.executeUpdate();
                
                // Only inserts copy the generated key back into the plan, so callers can read the
                // new id from the same object.
                if( !update )
                    tariffPlan.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        catch( Exception ex )
        {
            throw new BGException( ex );
        }
    }
    
    public TariffPlan get( String title )
        throws BGException
    {
        // Looks the plan up by exact title through the inherited get with a where clause.
        return get( "title=?", title );
    }

}
