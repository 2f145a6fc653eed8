/*
 * Re-issues an open contract from a given date: the old contract is closed on the day before, and
 * a copy is opened on that date. The contract's dated records are moved, split or kept, and its
 * open sub-contracts are re-issued under the copy. doAction validates the request and checks the
 * contract and each sub-contract by sending a ContractWrapEvent with its final flag set. It then
 * calls contractCopy per contract, sends the wrap events and copies contract scripts. contractCopy
 * copies the contract row first, then passes a ContractWrapEvent holding old and new ids and both
 * dates to the table helpers, whose id maps drive the module tree, node and object parameter
 * copies; all SQL runs on the shared connection con.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.util.db.ColumnValue;
import seltevo.billing.server.util.db.TableCopier;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.OnContractWrapEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWrapEvent;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.generator.server.bean.BGGeneratorDao;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionWrapContract extends ActionBase
{
    /**
     * Builds the title and runs every check before any copying, so a failed check leaves no copied
     * rows. The main contract is copied before its sub-contracts because they need its new id as
     * their super contract id.
     */
    @Override
    public void doAction() throws Exception
    {
        final Date dateOpen = getDateParameter( "date" );
        final int patternId = getIntParameter( "pattern_id", -1 );
        final boolean subName = getBooleanParameter( "sub_name", false );

        // cid comes from the action base. pattern_id defaults to -1, so a missing pattern_id is
        // rejected, while 0 means no naming pattern and keeps the default title.
        if( cid <= 0 || dateOpen == null || patternId < 0 )
        {
            throw new BGIllegalArgumentException();
        }

        // The DAO is closed by try-with-resources and serves the lookup, the sub-contract list and
        // both sub_list updates below.
        try( final ContractDao contractDao = new ContractDao( con, 0 ) )
        {
            final Contract contract = contractDao.get( cid );
            // Only an existing contract with no end date can be re-issued; an already closed one
            // is refused with a message.
            if( contract == null )
            {
                throw new BGMessageException( "Договор не найден" );
            }
            else if( contract.getDateTo() != null )
            {
                throw new BGMessageException( "Невозможно переоформить договор с закрытой датой" );
            }

            // Default title is a fixed prefix plus the old title; a naming pattern below may
            // replace it.
            String contractName = "Переоформлен " + contract.getTitle();

            String namePattern = null;

            if( patternId > 0 )
            {
                // A missing pattern and a pattern whose name pattern id is 0 both give 0 here and
                // are reported as not found.
                final int namePatternId = Optional.ofNullable( new ContractPatternDao( con ).getPattern( patternId ) )
                        .map( pattern -> pattern.getNamePatternId() )
                        .orElse( 0 );

                if( namePatternId == 0 )
                {
                    throw new BGMessageException( "Шаблон с кодом " + patternId + " не найден!" );
                }
                else
                {
                    // A positive id loads the generator's pattern text, a negative id gives an
                    // empty pattern; namePattern is kept for sub-contract titles too.
                    namePattern = ( namePatternId > 0 ) ? ( (BGGenerator) new BGGeneratorDao( con ).get( namePatternId ) ).getPattern() : "";

                    final String nameFromPattern = new ContractPatternDao( con ).getContractTitle( namePattern, dateOpen );
                    // A blank generated title keeps the default one.
                    if( Utils.notBlankString( nameFromPattern ) )
                    {
                        contractName = nameFromPattern;
                    }
                }
            }

            // The old contract ends the day before dateOpen, so the two periods meet without gap
            // or overlap: dateOpen on day D gives dateClose D-1.
            Date dateClose = TimeUtils.getPrevDay( dateOpen );
            // checkContract returns the error text set by event handlers; a blank result lets the
            // action continue.
            String error = checkContract( this.cid, dateOpen, dateClose );

            if( Utils.notBlankString( error ) )
            {
                throw new BGException( error );
            }
            // Commits what the connection holds before the sub-contract checks and the copying
            // start.
            con.commit();

            // Read before any copy exists; closed sub-contracts are in the list and are checked
            // too, but only open ones are copied below.
            List<Contract> subContracts = contractDao.getSubContracts( this.cid, -1 );
            for( Contract subContract : subContracts )
            {
                // Any sub-contract failing its check aborts the action before copying starts, with
                // that sub-contract's title in the message.
                error = checkContract( subContract.getId(), dateOpen, dateClose );
                if( Utils.notBlankString( error ) )
                {
                    throw new BGMessageException( "Субдоговор " + subContract.getTitle() + " " + error );
                }
            }

            // The copy keeps the old super contract id, so a re-issued sub-contract stays under
            // the same parent.
            int newCid = contractCopy( this.cid, contractName, dateOpen, dateClose, contract.getSuperContractId() );

            // For a contract that is itself a sub-contract only the parent's sub_list is rebuilt;
            // its own sub-contracts are not copied in this branch.
            if( contract.getSuperContractId() > 0 )
            {
                contractDao.updateSuperContractDependSubList( contract.getSuperContractId() );
            }
            else
            {
                // Each open sub-contract is copied with newCid as its super contract, so it moves
                // under the new main contract.
                for( Contract subContract : subContracts )
                {
                    if( subContract.getDateTo() != null )
                    {
                        continue;
                    }

                    String subContractName = "Переоформлен " + subContract.getTitle();
                    // Pattern titles for sub-contracts need both sub_name and a pattern_id above
                    // 0; otherwise each keeps the prefixed old title.
                    if( subName && namePattern != null )
                    {
                        String nameFromPattern = new ContractPatternDao( con ).getContractTitle( namePattern, dateOpen );
                        if( Utils.notBlankString( nameFromPattern ) )
                        {
                            subContractName = nameFromPattern;
                        }
                    }

                    // Dates are clamped to the sub-contract's start: if it starts on D+3 and
                    // dateOpen is D, curDateOpen is D+3 and, as D-1 is before D+3, curDateClose is
                    // D+3 too; a sub-contract started before D keeps D and D-1.
                    Date curDateOpen = TimeUtils.dateBefore( dateOpen, subContract.getDateFrom() ) ? subContract.getDateFrom() : dateOpen;
                    Date curDateClose = TimeUtils.dateBefore( dateClose, subContract.getDateFrom() ) ? subContract.getDateFrom() : dateClose;

                    final int newSubCid = contractCopy( subContract.getId(), subContractName, curDateOpen, curDateClose, newCid );

                    {
                        // Sent only after the copy exists, carrying old and new sub-contract ids
                        // and the open date.
                        final OnContractWrapEvent event = new OnContractWrapEvent( subContract.getId(), newSubCid, curDateOpen );
                        EventProcessor.getInstance().request( event );
                    }

                    Map<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();
                    TableCopier copier = new TableCopier( this.con );

                    // Used only to carry curDateClose into simpleTableCopy; this event is not
                    // sent.
                    ContractWrapEvent wrapEvent = new ContractWrapEvent( this.userId, subContract.getId(), newSubCid, curDateClose, curDateOpen, false );
                    // copy contract_script
                    {
                        // Every script row of the old sub-contract is copied to the new one, and
                        // each old row gets date2 set to curDateClose.
                        valuesPairs.put( "cid", new ColumnValue( true, newSubCid ) );
                        simpleTableCopy( copier, "contract_script", wrapEvent, null, "cid=" + subContract.getId(), valuesPairs, true );
                    }

                }
                // Rebuilt after the loop, once every copied sub-contract points to newCid.
                contractDao.updateSuperContractDependSubList( newCid );
            }

            {
                // The main contract's event is sent after all its sub-contracts are handled.
                final OnContractWrapEvent event = new OnContractWrapEvent( this.cid, newCid, dateOpen );
                EventProcessor.getInstance().request( event );
            }

            Map<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();
            TableCopier copier = new TableCopier( this.con );

            ContractWrapEvent wrapEvent = new ContractWrapEvent( this.userId, this.cid, newCid, dateClose, dateOpen, false );
            // copy contract_script
            {
                valuesPairs.put( "cid", new ColumnValue( true, newCid ) );
                // As for sub-contracts, scripts are copied in full to newCid and the old rows
                // closed on dateClose.
                simpleTableCopy( copier, "contract_script", wrapEvent, null, "cid=" + this.cid, valuesPairs, true );
            }

            // The response carries the new contract id.
            final Element contractEl = createElement( rootNode, "contract" );
            contractEl.setAttribute( "id", String.valueOf( newCid ) );
        }
    }

    /**
     * Creates the new contract row and moves, splits or copies its dependent records, returning
     * the new id. The contract row comes first because every later copy needs newContractId, and
     * the wrap event is sent last so handlers see the filled object id map.
     */
    private int contractCopy( int contractId, String contractName, Date dateOpen, Date dateClose, int scid ) throws Exception
    {
        TableCopier copier = new TableCopier( con );
        String where = null;
        int newContractId;

        Map<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();

        String date2Filter = " AND (date2 IS NULL OR date2>'" + TimeUtils.formatSQLDate( dateClose ) + "')";

        // copy contract
        {
            // The copy starts on dateOpen with no end date, the new title, the given super
            // contract id and an empty sub_list that callers rebuild.
            valuesPairs.put( "date1", new ColumnValue( true, dateOpen ) );
            valuesPairs.put( "date2", new ColumnValue( false, "NULL" ) );
            valuesPairs.put( "title", new ColumnValue( true, contractName ) );
            valuesPairs.put( "scid", new ColumnValue( true, scid ) );
            valuesPairs.put( "sub_list", new ColumnValue( false, "''" ) );

            //new contract id
            newContractId = copier.copyRecord( "contract", "id=" + contractId, valuesPairs );

            //old contract close
            copier.updateColumn( "contract", "date2", TimeUtils.formatSQLDate( dateClose ), " id=" + contractId );
            where = "cid=" + contractId;
        }

        // Reused for the cid-keyed tables below, where only cid is overridden.
        valuesPairs.clear();
        valuesPairs.put( "cid", new ColumnValue( true, newContractId ) );

        // copy contract_module
        {
            // Modules and parameters are copied whole, with no date handling.
            copier.copyRecord( "contract_module", where, valuesPairs );
        }

        // copy contract_param
        {
            ContractParameterManager contractParameterManager = new ContractParameterManager( this.con );
            contractParameterManager.copyContractParams( where, valuesPairs );
        }

        where = "cid=" + contractId + date2Filter;

        valuesPairs.clear();
        valuesPairs.put( "date1", new ColumnValue( true, dateOpen ) );
        valuesPairs.put( "cid", new ColumnValue( true, newContractId ) );

        // Carries old and new ids and both dates into the helpers below and collects the
        // old-to-new object ids.
        ContractWrapEvent wrapEvent = new ContractWrapEvent( this.userId, contractId, newContractId, dateClose, dateOpen, false );
        // copy contract_service
        {
            // Service rows are moved, split or kept by simpleTableWrap according to their dates.
            simpleTableWrap( copier, "contract_service", wrapEvent, null );
        }

        final ContractTariffDao contractTariffDao = new ContractTariffDao( con );
        // copy contract_tariff
        {
            for( ContractTariff contractTariff : contractTariffDao.list( contractId ) )
            {
                // Start and end are read through Optionals, so an unset bound counts as open.
                final Optional<Date> dateFrom = Optional.ofNullable( contractTariff.getPeriod() )
                        .map( period -> period.getDateFrom() );
                final Optional<Date> dateTo = Optional.ofNullable( contractTariff.getPeriod() )
                        .map( period -> period.getDateTo() );
                // A tariff that ends on or before dateClose stays with the old contract only.
                if( dateTo
                        .filter( date -> !date.after( dateClose ) )
                        .isPresent() )
                {
                    // тарифный период полностью попадает в старый шаблон
                    continue;
                }
                else if( dateFrom
                        .filter( date -> dateClose.before( date ) )
                        .isPresent() )
                {
                    // тарифный период полностью попадает в новый шаблон
                    contractTariffDao.moveContractTariff( contractTariff.getId(), newContractId );
                    // A tariff starting after dateClose belongs wholly to the new contract: it is
                    // moved, and its replaced-from reference is cleared.
                    contractTariffDao.clearContractTariffReplacedFromId( contractTariff.getId() );
                }
                else
                {
                    // тарифный период разделен старым и новый шаблоном
                    {
                        // Open-ended tariffs and those spanning dateClose are split: with
                        // dateClose D-1, a tariff from D-10 to D+5 becomes a copy on the new
                        // contract from D to D+5 with replaced-from id 0, and the original now
                        // ends on D-1.
                        final ContractTariff newContractTariff = ContractTariff.from( contractTariff );
                        newContractTariff.setContractId( newContractId );
                        newContractTariff.getPeriod().setDateFrom( TimeUtils.getNextDay( dateClose ) );
                        newContractTariff.setReplacedFromContractTariffId( 0 );
                        contractTariffDao.update( newContractTariff );
                    }
                    {
                        contractTariff.getPeriod().setDateTo( dateClose );
                        contractTariffDao.update( contractTariff );
                    }
                }
            }
        }


        // copy contract_tariff_group
        {
            // Tariff groups and statuses follow the same move, split or keep rules as services.
            simpleTableWrap( copier, "contract_tariff_group", wrapEvent, null );
        }

        // copy contract_status
        {
            simpleTableWrap( copier, "contract_status", wrapEvent, null );
        }

        // copy contract_tree_link AND module_tariff_tree
        {
            // Maps old personal tariff tree ids to the new trees made for split links; links moved
            // whole keep their tree and are absent from the map.
            final Map<Integer, Integer> treeIdMap = new HashMap<Integer, Integer>();
            
            //copy all tariff tree for contract
            personalTariffCopy( copier, wrapEvent, treeIdMap );

            //copy module tree for contract tariff tree
            for( Map.Entry<Integer, Integer> treeIdEntry : treeIdMap.entrySet() )
            {
                // For each tree, its module trees are copied under the new tree id without closing
                // anything, collecting old-to-new module tree ids for the node copy.
                final Map<Integer, Integer> mtreeIdMap = new HashMap<Integer, Integer>();
                final Integer oldTreeId = treeIdEntry.getKey();
                final Integer newTreeId = treeIdEntry.getValue();

                final Map<String, ColumnValue> singletonMap = Collections.singletonMap( "tree_id", new ColumnValue( true, newTreeId ) );
                this.simpleTableCopy( copier, "module_tariff_tree", wrapEvent, mtreeIdMap, "tree_id=" + oldTreeId, singletonMap, false );

                // Each module tree's nodes are then copied into its new module tree.
                for( Map.Entry<Integer, Integer> moduleTreeIdEntry : mtreeIdMap.entrySet() )
                {
                    //copy personal tariff for module tariff tree id
                    this.personalModuleTariffCopy( copier, wrapEvent, moduleTreeIdEntry );
                }
            }
        }

        // copy object
        {
            // Copied objects land in the event's object map; objects moved whole keep their id, so
            // they are not in it.
            this.simpleTableWrap( copier, "object", wrapEvent, wrapEvent.getObjectMap() );

            // Each copied object gets its address, date, list and text parameter values copied
            // under the new object id.
            for( Map.Entry<Integer, Integer> meEntry : wrapEvent.getObjectMap().entrySet() )
            {
                int objectId = meEntry.getKey();
                int newObjectId = meEntry.getValue();

                where = "object_id=" + objectId;

                Map<String, ColumnValue> valuesPairsObjectCopy = new HashMap<String, ColumnValue>();
                valuesPairsObjectCopy.put( "object_id", new ColumnValue( true, newObjectId ) );

                copier.copyRecord( "object_param_value_address", where, valuesPairsObjectCopy );
                copier.copyRecord( "object_param_value_date", where, valuesPairsObjectCopy );
                copier.copyRecord( "object_param_value_list", where, valuesPairsObjectCopy );
                copier.copyRecord( "object_param_value_text", where, valuesPairsObjectCopy );
            }
        }


        // The label table keys on contract_id rather than cid, so a separate pair is used.
        valuesPairs.clear();
        valuesPairs.put( "contract_id", new ColumnValue( true, newContractId ) );

        // copy contract_label_link
        {
            copier.copyRecord( "contract_label_link", "contract_id=" + contractId, valuesPairs );
        }

        // Sent after all copies so handlers get the complete id maps; its result is not read here.
        EventProcessor.getInstance().request( wrapEvent );

        return newContractId;
    }

    /**
     * Same as the full overload with original rows closed when split.
     */
    private void simpleTableWrap( TableCopier copier, String tableName, ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap ) throws SQLException
    {
        simpleTableWrap( copier, tableName, wrapEvent, idMap, true );
    }

    /**
     * For each row of the old contract in the table: a row starting after dateClose is moved whole
     * by rewriting its cid. Otherwise, a row whose date2 checkNeedWrap accepts is copied to the
     * new contract with date1 set to dateOpen, and with closePeriod its original gets date2 equal
     * to dateClose. Other rows stay. With dateClose D-1, a row from D+2 is moved and an open row
     * from D-5 becomes D-5..D-1 plus a copy from D.
     */
    private void simpleTableWrap( TableCopier copier, String tableName, ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap, boolean closePeriod ) throws SQLException
    {
        Map<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();
        Date date1 = null;
        Date date2 = null;
        valuesPairs.put( "date1", new ColumnValue( true, wrapEvent.getDateOpen() ) );
        valuesPairs.put( "cid", new ColumnValue( true, wrapEvent.getToContractId() ) );
        // The table needs id, date1, date2 and cid columns.
        String query = "SELECT id, date1, date2 FROM " + tableName + " WHERE cid=?";

        try( final PreparedStatement ps = this.con.prepareStatement( query ) )
        {
            ps.setInt( 1, wrapEvent.getContractId() );
            try( final ResultSet rs = ps.executeQuery() )
            {
                int id, newId;
                while( rs.next() )
                {
                    id = rs.getInt( 1 );
                    date1 = rs.getDate( 2 );
                    date2 = rs.getDate( 3 );

                    // A row with null date1 never takes the move branch.
                    if( date1 != null && TimeUtils.dateBefore( wrapEvent.getDateClose(), date1 ) )
                    {
                        copier.updateColumn( tableName, "cid", String.valueOf( wrapEvent.getToContractId() ), "id=" + id );
                    }
                    else if( wrapEvent.checkNeedWrap( date2 ) )
                    {
                        // idMap, when given, records old id to copy id.
                        newId = copier.copyRecord( tableName, "id=" + id, valuesPairs );
                        if( idMap != null )
                        {
                            idMap.put( id, newId );
                        }
                        if( closePeriod )
                            copier.updateColumn( tableName, "date2", TimeUtils.formatSQLDate( wrapEvent.getDateClose() ), "id=" + id );
                    }
                }
            }
        }
    }

    /**
     * Copies every row matched by the raw where clause with the given overrides, records
     * old-to-new ids when idMap is given, and optionally closes each original on the event's close
     * date. Unlike simpleTableWrap it ignores row dates when selecting.
     */
    private void simpleTableCopy( TableCopier copier, String tableName, ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap, String where, Map<String, ColumnValue> valuesPairs, boolean closePeriod ) throws SQLException
    {
        String query = "SELECT id FROM " + tableName + " WHERE " + where;
        try( final PreparedStatement ps = con.prepareStatement( query ); final ResultSet rs = ps.executeQuery() )
        {
            int id, newId;

            while( rs.next() )
            {
                id = rs.getInt( 1 );

                newId = copier.copyRecord( tableName, "id=" + id, valuesPairs );
                if( idMap != null )
                    idMap.put( id, newId );
                if( closePeriod )
                    copier.updateColumn( tableName, "date2", TimeUtils.formatSQLDate( wrapEvent.getDateClose() ), "id=" + id );
            }
        }
    }

    /**
     * Copies all nodes of one module tree into the module tree named by the mtree_id in
     * valuesPairs, with parent links pointing at the copied parents.
     */
    private void copyTariffTreeNodes( final TableCopier copier, final String tableName, final int mtree_id, final Map<String, ColumnValue> valuesPairs ) throws SQLException
    {
        // Ordering by parent_node then id visits roots (parent 0) first; parents met later are
        // copied through the recursion in copyTariffTreeNode.
        String query = "SELECT id, parent_node FROM " + tableName + " WHERE mtree_id=" + String.valueOf( mtree_id ) + " ORDER BY parent_node, id";
        final PreparedStatement ps = this.con.prepareStatement( query );
        // Shared with the recursion to read a node's parent and module tree.
        final String queryParent = "select parent_node, mtree_id from " + tableName + " where id=?";
        final PreparedStatement psSelectParent = this.con.prepareStatement( queryParent );
        // Old-to-new node ids for this module tree only.
        final Map<Integer, Integer> idMap = new HashMap<Integer, Integer>();

        try( final ResultSet rs = ps.executeQuery() )
        {
            int id, parentNode;
            while( rs.next() )
            {
                id = rs.getInt( 1 );
                parentNode = rs.getInt( 2 );

                // Skips nodes already copied as ancestors of an earlier node.
                if( idMap.get( id ) == null )
                {
                    this.copyTariffTreeNode( id, parentNode, mtree_id, idMap, copier, tableName, valuesPairs, psSelectParent );
                }
            }
        }

        psSelectParent.close();
        ps.close();
    }

    /**
     * Treats the old contract's tariff tree links like simpleTableWrap. Links starting after
     * dateClose are moved by cid. A link accepted by checkNeedWrap gets a new empty tree from
     * TariffTreeBuilder and a copied link starting on dateOpen that points to it, and its old tree
     * id is mapped to the new one in idMap.
     */
    private void personalTariffCopy( TableCopier copier, ContractWrapEvent wrapEvent, Map<Integer, Integer> idMap ) throws Exception
    {
        final Map<String, ColumnValue> valuesPairs = new HashMap<String, ColumnValue>();
        Date date2;
        valuesPairs.put( "date1", new ColumnValue( true, wrapEvent.getDateOpen() ) );
        valuesPairs.put( "cid", new ColumnValue( true, wrapEvent.getToContractId() ) );
        final String query = "SELECT id, date1, date2, tree_id FROM contract_tree_link WHERE cid=?";
        final PreparedStatement ps = con.prepareStatement( query );
        ps.setInt( 1, wrapEvent.getContractId() );
        final ResultSet rs = ps.executeQuery();
        int id;
        int treeId;
        while( rs.next() )
        {
            id = rs.getInt( 1 );
            final Date date1;
            date1 = rs.getDate( 2 );
            date2 = rs.getDate( 3 );

            if( date1 != null && TimeUtils.dateBefore( wrapEvent.getDateClose(), date1 ) )
            {
                copier.updateColumn( "contract_tree_link", "cid", String.valueOf( wrapEvent.getToContractId() ), "id=" + id );
            }
            else if( wrapEvent.checkNeedWrap( date2 ) )
            {
                // A fresh tree per copied link; tree_id in the shared valuesPairs is overwritten
                // on each pass.
                treeId = new TariffTreeBuilder( con ).createTree();
                valuesPairs.put( "tree_id", new ColumnValue( true, treeId ) );

                copier.copyRecord( "contract_tree_link", "id=" + id, valuesPairs );
                // Keyed by the old link's tree_id from column 4.
                if( idMap != null )
                    idMap.put( rs.getInt( 4 ), treeId );
            }
        }

        rs.close();
        ps.close();
    }

    /**
     * Copies the nodes of the old module tree (entry key) into the new one (entry value).
     */
    private void personalModuleTariffCopy( final TableCopier copier, final ContractWrapEvent wrapEvent, final Map.Entry<Integer, Integer> moduleTreeIdEntry ) throws SQLException
    {
        final Map<String, ColumnValue> values = new HashMap<String, ColumnValue>();
        values.put( "mtree_id", new ColumnValue( true, moduleTreeIdEntry.getValue() ) );

        this.copyTariffTreeNodes( copier, "mtree_node", moduleTreeIdEntry.getKey(), values );
    }

    /**
     * Sends a wrap event with target contract 0 and its final flag set, and returns the error text
     * handlers left on the returned event.
     */
    private String checkContract( int contractId, Date dateOpen, Date dateClose ) throws BGException
    {
        ContractWrapEvent checkEvent = new ContractWrapEvent( this.userId, contractId, 0, dateClose, dateOpen, true );
        checkEvent = EventProcessor.getInstance().request( checkEvent );
        return checkEvent.getError();
    }

    /**
     * Copies one node, first copying its parent when that is not yet done so the copy can point to
     * the parent's copy. It stores and returns the new id; a parent not found or in another module
     * tree is not copied, and parent_node is then not overridden.
     */
    private int copyTariffTreeNode( final int id, final int parent_node, final int mtree_id, final Map<Integer, Integer> idMap,
            final TableCopier copier, final String tableName, final Map<String, ColumnValue> valuesPairs, final PreparedStatement psSelectParent ) throws SQLException
    {
        final Map<String, ColumnValue> localValuesPairs = new HashMap<String, ColumnValue>();
        localValuesPairs.put( "mtree_id", valuesPairs.get( "mtree_id" ) );

        // parent_node 0 marks a root and gets no parent override.
        if( 0 != parent_node )
        {
            Integer newParentNode = idMap.get( parent_node );

            if( null == newParentNode )
            {
                psSelectParent.setInt( 1, parent_node );
                try( final ResultSet rs = psSelectParent.executeQuery() )
                {
                    if( rs.next() )
                    {
                        // Both columns are read before recursing, because the recursive call
                        // re-executes psSelectParent, which closes this result set.
                        final int parent_parent_node = rs.getInt( 1 );
                        final int parent_mtree_id = rs.getInt( 2 );

                        // Only parents in the same module tree are copied.
                        if( parent_mtree_id == mtree_id )
                        {
                            newParentNode = this.copyTariffTreeNode( parent_node, parent_parent_node, mtree_id, idMap, copier, tableName, valuesPairs, psSelectParent );
                        }
                    }
                }
            }
            if( null != newParentNode )
            {
                localValuesPairs.put( "parent_node", new ColumnValue( true, newParentNode ) );
            }
        }

        // The copy takes mtree_id from the caller, and parent_node only when a copied parent was
        // found.
        final int newId = copier.copyRecord( tableName, "id=" + id, localValuesPairs );
        idMap.put( id, newId );
        return newId;
    }
}
