/*
 * Stores contract comment patterns in contract_comment_patterns and expands a pattern into comment
 * text for one contract. transformValueToComment reads the pattern text by id and sends it in a
 * ContractCommentPatternEvent request. Listeners may return different text. It then substitutes
 * ${param_N} markers with contract parameter values and ${client:key} markers with values from the
 * customer's JSON data. A failure in the event, parameter or customer step is logged and leaves
 * the text as it stood at that point. Saving an existing pattern queues a CommentUpdater task for
 * its id.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server.dao;

import seltevo.billing.server.admin.bean.CommentUpdater;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerLink;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.CustomerDao;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.ContractCommentPattern;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractCommentPatternEvent;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

public class ContractCommentPatternDao
    extends AbstractIdDao<ContractCommentPattern>
{
    public ContractCommentPatternDao(Connection con)
    {
        super(con, "contract_comment_patterns");
    }

    public List<ContractCommentPattern> list()
        throws SQLException
    {
        // Row id 0 is filtered out; the rest are ordered by title.
        return list("id!=0", "title");
    }

    public List<IdTitle> getContractCommentPatternList()
        throws SQLException
    {
        List<IdTitle> list = new ArrayList<IdTitle>();
        // Unlike list(), this query has no filter, so a row with id 0 is included too.
        String query = "SELECT id, title FROM " + tableName + " ORDER BY title";
        try
        (
            PreparedStatement psSelect = con.prepareStatement( query );
            ResultSet rs = psSelect.executeQuery();
        )
        {
            while( rs.next() )
            {
                list.add( new IdTitle( rs.getInt( 1 ), rs.getString( 2 ) ) );
            }
        }
        return list;
    }

    /**
     * Заменяет в шаблоне подстановки значениями параметров договора и данными контрагента.
     * @param patternId числовой идентификатор шаблона
     * @param contractId числовой идентификатор договора
     * @return значение шаблона с заменёнными подстановками
     * @throws SQLException при ошибке чтения шаблона
     */
    public String transformValueToComment(int patternId, int contractId)
        throws SQLException
    {
        // An unknown pattern id leaves this empty, and the empty text is still sent to the event
        // listeners.
        String rawValue = "";

        String query = "SELECT pat FROM " + tableName + " WHERE id=?";
        try
        (
            PreparedStatement ps = con.prepareStatement( query );
        )
        {
            ps.setInt( 1, patternId );
            try
            (
                ResultSet rs = ps.executeQuery();
            )
            {
                if( rs.next() )
                    rawValue = rs.getString( 1 );
            }
        }

        ContractCommentPatternEvent event = new ContractCommentPatternEvent( contractId, rawValue );

        try
        {
            // Listeners can replace the pattern text; on BGException the text read from the table
            // is kept.
            event = EventProcessor.getInstance().request( event );
            rawValue = event.getCommentPattern();
        }
        catch( BGException e )
        {
            logError( e );
        }

        if( Utils.notBlankString( rawValue ) )
        {
            // Markers are collected from the text returned by the listeners, not from the stored
            // text.
            Set<Integer> pids = getPids( rawValue );
            if( !pids.isEmpty() )
            {
                try
                (
                    ContractDao contractDao = new ContractDao( con, 0 );
                )
                {
                    Map<Integer,String> values = contractDao.getContractParameterValuesForParameterIds( contractId, pids );
                    for( int key : pids )
                    {
                        // The key is an integer, so the built regex matches only the literal
                        // marker; pid 12 gives the pattern \$\{param_12\}. An exception part way
                        // through this loop keeps the replacements already made.
                        rawValue =  rawValue.replaceAll( "\\$\\{param_" + key + "\\}", Utils.maskNull( values.get( key ) ) );
                    }
                }
                catch( Exception e )
                {
                    logError( e );
                }
            }

            // Client markers are scanned after parameter substitution, so a parameter value that
            // itself contains ${client:...} is expanded here too.
            Set<String> clientKeys = getClientKeys( rawValue );
            if( !clientKeys.isEmpty() )
            {
                CustomerDao customerDao = new CustomerDao( con );
                try
                {
                    // The customer link is looked up as of the current time; with no link, client
                    // markers stay in the text unchanged.
                    Optional<CustomerLink> customerLink = customerDao.getCustomerLink( contractId, LocalDateTime.now() );
                    if( customerLink.isPresent() )
                    {
                        JSONObject customer = customerDao.getCustomerDataJson( customerLink.get().getCustomerId() );
                        for( String key : clientKeys )
                        {
                            // optQuery returns null for a key the data lacks, and String.valueOf
                            // then inserts the text null.
                            rawValue = rawValue.replaceAll( "\\$\\{client:" + key + "\\}", String.valueOf(customer.optQuery( key ) ));
                        }
                    }
                }
                catch( Exception e )
                {
                    logError( e );
                }
            }
        }

        return rawValue;
    }

    /**
     * Collects the parameter ids referenced as ${param_N} in first-seen order, without duplicates.
     * The 8 skips the length of "${param_". A marker with no closing brace ends the scan.
     */
    private Set<Integer> getPids( String val )
    {
        Set<Integer> result = new LinkedHashSet<>();
        int last = 0;
        while( true )
        {
            int found = val.indexOf( "${param_", last );
            if( found == -1 )
                break;
            last = found + 8;
            found = val.indexOf( "}", last );
            if( found == -1 )
                break;
            // For "x${param_12}y", the marker starts at 1, last becomes 9, and the brace is at 11,
            // so substring(9, 11) gives "12".
            Integer pid = Utils.parseInt( val.substring( last, found ) );
            result.add( pid );
        }
        return result;
    }

    private Set<String> getClientKeys( String val )
    {
        // Uses the same scan as getPids for ${client:key} markers, where 9 is the length of
        // "${client:". Keys are kept as raw strings in first-seen order, without duplicates. A
        // marker with no closing brace ends the scan.
        Set<String> result = new LinkedHashSet<>();
        int last = 0;
        while( true )
        {
            int found = val.indexOf( "${client:", last );
            if( found == -1 )
                break;
            last = found + 9;
            found = val.indexOf( "}", last );
            if( found == -1 )
                break;
            result.add( val.substring( last, found ) );
        }
        return result;
    }

    @Override
    protected ContractCommentPattern getFromRS( ResultSet rs )
        throws SQLException
    {
        // Maps the id, title and pat columns onto the bean.
        return new ContractCommentPattern()
            .setId( rs.getInt( "id" ) )
            .setTitle( rs.getString( "title" ) )
            .setPattern( rs.getString( "pat" ) );
    }

    @Override
    protected void updateImpl( ContractCommentPattern contractCommentPattern )
        throws SQLException
    {
        Objects.requireNonNull( contractCommentPattern, "contractCommentPattern must be not null" );

        // This is decided before the statement runs, so it reflects the id as passed in. An id
        // below 1 means a new row.
        boolean insert = contractCommentPattern.getId() < 1;

        String querySet = "title=?, pat=?";

        try(PreparedStatement ps = prepareStatement( contractCommentPattern, querySet ))
        {
            int index = 1;
            ps.setString( index++, contractCommentPattern.getTitle() );
            ps.setString( index++, contractCommentPattern.getPattern() );
            // The two setters fill parameters 1 and 2, so index is 3 when it is handed to
            // executeUpdate.
            executeUpdate( contractCommentPattern, index, ps );
        }
        // Only edits of an existing pattern queue a CommentUpdater task for its id; inserts queue
        // nothing.
        if( !insert )
        {
            new RunTaskDataManager( con ).addTask( new CommentUpdater( contractCommentPattern.getId() ) );
        }
    }
}
