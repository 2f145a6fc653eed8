/*
 * Deletes contracts row by row across the kernel tables listed in TABLES after detaching the
 * contract's modules, and can first store each contract as an XML snapshot in contract_archive.
 * removeContracts loops over removeContract and gathers the refusal messages. removeContract looks
 * the contract up, optionally archives it, detaches its modules, then clears the tables, the notes
 * and finally the contract row. Archiving and deletion walk the same TABLES list, so a table added
 * there is both saved and deleted.
 */
package seltevo.billing.server.contract;

import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractModuleManager;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractNoteDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Удаление договоров со всеми их записями. Что договор независимый (не супер- и не субдоговор),
 * проверяет вызывающий; модули договора могут запретить удаление (событие ContractDeleteEvent).
 * <p>
 * Перед удалением договор можно сохранить в архив (таблица contract_archive, в папку архива): XML
 * с записями договора в таблицах ядра (элемент на таблицу, элемент row на запись), заметками и
 * данными модулей ({@link ApplicationModule#serializeContract}) в элементе module.
 */
public class ContractRemover
    implements AutoCloseable
{
    /**
     * Таблицы записей договора и колонка кода договора в них: таблицы значений параметров
     * ({@link ContractParameterManager#VALUE_TABLES}), затем остальные.
     */
    private static final String[][] TABLES = Stream.concat(
        ContractParameterManager.VALUE_TABLES.stream().map( table -> new String[] { table, "cid" } ), Stream.of( new String[][] {
        { "contract_parameter_type_1_log", "cid" },
        { "contract_parameter_type_3_log", "cid" },
        { "contract_parameter_type_6_log", "cid" },
        { "contract_parameter_type_8_log", "cid" },
        { "contract_parameter_type_phone_log", "cid" },
        { "contract_parameter_type_multilist_log", "cid" },
        { "contract_balance", "cid" },
        { "contract_account", "cid" },
        { "contract_account_detail", "contract_id" },
        { "contract_payment", "cid" },
        { "contract_charge", "cid" },
        { "contract_reserve", "cid" },
        { "contract_tariff", "cid" },
        { "contract_tree_link", "cid" },
        { "contract_service", "cid" },
        { "contract_script", "cid" },
        { "contract_status", "cid" },
        { "contract_status_log", "cid" },
        { "contract_label_link", "contract_id" },
        { "contract_limit_manage", "cid" },
        { "contract_limit_period", "cid" },
        { "contract_limit_manage_mode", "cid" },
        { "log_contract_limit_manage_mode", "cid" },
        { "contract_web_menu", "contract_id" },
        { "customer_link", "contract_id" },
        { "contract_autopayment", "cid" },
        { "object", "cid" },
        { "contract_module", "cid" } } ) ).toArray( String[][]::new );

    /**
     * The caller's connection; its transaction mode decides whether a refused contract's changes
     * can be rolled back.
     */
    private final Connection con;
    /**
     * Written into the folder column of every archive row.
     */
    private final String folder;

    /**
     * @param folder папка архива, в которую сохраняются договоры
     */
    public ContractRemover( Connection con, String folder )
    {
        this.con = con;
        this.folder = folder;
    }

    /**
     * Удаляет договоры; с save сначала сохраняет каждый в архив. Договор, удалить который нельзя, не
     * удаляется, причина попадает в ответ.
     *
     * @return причины по строке на договор или null, если удалены все
     */
    public String removeContracts( List<Integer> contractIds, boolean save )
        throws Exception
    {
        // Refusals are collected. Any other exception stops the loop and propagates, and contracts
        // handled before it stay removed.
        List<String> errors = new ArrayList<>();
        for( int contractId : contractIds )
        {
            String error = removeContract( contractId, save );
            if( error != null )
            {
                errors.add( error );
            }
        }
        // For example, ids 1, 2 and 3 where only 2 is refused give one line for 2; an empty id
        // list returns null.
        return errors.isEmpty() ? null : String.join( "\n", errors );
    }

    /**
     * @return причина, по которой договор не удалён, или null
     */
    public String removeContract( int contractId, boolean save )
        throws Exception
    {
        Contract contract;
        // The DAO is closed right after the lookup.
        try( ContractDao contractDao = new ContractDao( con, 0 ) )
        {
            contract = contractDao.get( contractId );
        }
        if( contract == null )
        {
            // Returned before any archiving or deletion, so a missing contract changes nothing.
            return "Договор " + contractId + " не найден";
        }
        ContractModuleManager moduleManager = new ContractModuleManager( con );
        // Read once and used both for the archive and for detaching.
        List<BGModule> modules = moduleManager.getContractModules( contractId );
        // With autocommit on, each statement is committed and there is nothing to roll back.
        Savepoint savepoint = con.getAutoCommit() ? null : con.setSavepoint();
        // Archiving runs after the savepoint is set, so rolling back to it also removes the
        // archive row.
        if( save )
        {
            saveToArchive( contract, modules );
        }

        try
        {
            for( BGModule module : modules )
            {
                // A module refuses by throwing BGException; modules detached before the refusal
                // are undone only by the savepoint rollback.
                moduleManager.deleteContractModule( contractId, module.getId() );
            }
        }
        catch( BGException ex )
        {
            if( savepoint != null )
            {
                con.rollback( savepoint );
            }
            // This text becomes the contract's line in the result of removeContracts.
            return "Договор " + contract.getTitle() + ": " + ex.getMessage();
        }

        // Rows are deleted in TABLES order: parameter value tables first, contract_module last.
        for( String[] table : TABLES )
        {
            try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table[0] + " WHERE " + table[1] + "=?" ) )
            {
                ps.setInt( 1, contractId );
                ps.executeUpdate();
            }
        }
        new ContractNoteDao( con ).deleteContractNotes( contractId );

        // The contract row goes last, after all dependent rows above.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract WHERE id=?" ) )
        {
            ps.setInt( 1, contractId );
            ps.executeUpdate();
        }
        // Also drops the title from ContractPatternDao's list of last titles.
        ContractPatternDao.removeContractTitleFromLastTitles( contract.getTitle() );
        return null;
    }

    private void saveToArchive( Contract contract, List<BGModule> modules )
        throws Exception
    {
        int contractId = contract.getId();
        StringWriter data = new StringWriter();
        // The whole snapshot is built in memory and saved with a single insert; the root element
        // data carries the contract id and title.
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter( data );
        writer.writeStartDocument();
        writer.writeStartElement( "data" );
        writer.writeAttribute( "cid", String.valueOf( contractId ) );
        writer.writeAttribute( "title", contract.getTitle() );

        // The contract row itself is written first, keyed by id, then each table of TABLES by its
        // own contract column.
        writeTable( writer, "contract", "id", contractId );
        for( String[] table : TABLES )
        {
            writeTable( writer, table[0], table[1], contractId );
        }
        new ContractNoteDao( con ).resultSetToXML( writer, contractId );

        for( BGModule module : modules )
        {
            writer.writeStartElement( "module" );
            writer.writeAttribute( "id", String.valueOf( module.getId() ) );
            // A module without an installed module still gets a module element, holding only its
            // id.
            if( module.getInstalledModule() != null )
            {
                // The class is looked up by name as the module's server package plus .Module;
                // serialization runs only when an ApplicationModule instance comes back.
                ApplicationModule applicationModule = Utils.newInstance( module.getInstalledModule().getPackageServer() + ".Module", ApplicationModule.class );
                if( applicationModule != null )
                {
                    applicationModule.serializeContract( con, contractId, module.getId(), writer, true );
                }
            }
            writer.writeEndElement();
        }

        writer.writeEndElement();
        writer.writeEndDocument();
        // Closing the stream writer completes the XML, and the buffer is read only after that.
        writer.close();

        String query = "INSERT INTO contract_archive SET cid=?, title=?, folder=?, dt=?, data=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractId );
            ps.setString( 2, contract.getTitle() );
            ps.setString( 3, folder );
            // The archive time comes from the JVM clock at insert.
            ps.setTimestamp( 4, new Timestamp( System.currentTimeMillis() ) );
            ps.setString( 5, data.toString() );
            ps.executeUpdate();
        }
    }

    private void writeTable( XMLStreamWriter writer, String table, String column, int contractId )
        throws Exception
    {
        // The table and column names come from TABLES or the fixed contract entry; only the
        // contract id is bound.
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + table + " WHERE " + column + "=?" ) )
        {
            ps.setInt( 1, contractId );
            try( ResultSet rs = ps.executeQuery() )
            {
                // ServerUtils.resultSetToXML writes the rows under the table's name.
                ServerUtils.resultSetToXML( rs, writer, table );
            }
        }
    }

    /**
     * Соединение принадлежит вызывающему и здесь не закрывается.
     */
    @Override
    public void close()
    {
    }
}
