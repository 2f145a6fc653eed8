/*
 * Reads and writes contract objects and their typed parameters, building on the attribute support
 * inherited from AbstractEntityAttrDao. Rows live in the inherited tableName, keyed by id, grouped
 * by contract through cid, with the pos column giving display order. Parameter writes go through
 * updateObjectParameter, which logs the change and then regenerates the object's title from its
 * type's name macros. That regeneration runs through generateTitle and processMacros, which read
 * parameters back through the typed opt* lookups. New rows get a position equal to their id, and
 * orderObject later swaps positions between neighbours.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import seltevo.billing.server.contract.object.bean.ListValueManager;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamAddressValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamDateValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamFlagValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamTextValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamValue;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityAttrDao;

/**
 * DAO для работы с объектами договора.
 */
public class ContractObjectDao
    extends AbstractEntityAttrDao<ContractObject>
{
    /**
     * The connection and user id go to the parent with fixed names and CONTRACT_OBJECT_SUPPORT;
     * userId is later used for the change log written by updateObjectParameter.
     */
    public ContractObjectDao( Connection con, int userId )
    {
        super( con,
                "object",
                "object",
                CONTRACT_OBJECT_SUPPORT,
                0, userId );
    }

    /**
     * Возвращает значение параметра объекта договора.
     * @param objectId идентификатор объекта договора.
     * @param parameterId идентификатор параметра объекта договора.
     * @return если параметр существует - его значение, иначе null.
     */
    public EntityAttr getObjectParameter( final int objectId, final int parameterId )
        throws Exception
    {
        // Delegates straight to the parent lookup, with no check on the kind of attribute
        // returned, unlike the opt* methods below.
        return super.getEntityAttribute( objectId, parameterId );
    }

    /**
     * Обновляет значение параметра объекта договора.
     * @param objectId идентификатор объекта договора.
     * @param entityAttr значение параметра.
     */
    public boolean updateObjectParameter( final int objectId, EntityAttr entityAttr )
        throws Exception
    {
        // The parent reports whether the write succeeded, and only then is a log entry written.
        boolean result = super.updateEntityAttribute( objectId, entityAttr );
        if( result )
        {
            int parameterId = entityAttr.getEntitySpecAttrId();
            // The title is passed as a supplier, so getObjectParamTitle, which reloads the object
            // and all its parameter values, is evaluated only when logParameterValue calls it.
            new ParamValueManager( con ).logParameterValue( objectId, parameterId, () -> getObjectParamTitle( objectId, parameterId ), userId );
        }
        // The title is rebuilt from the object reloaded by the given object id, so any macro
        // that reads this parameter sees the value just written. This runs whether or not the
        // update reported a change.
        saveTitleByMacros( (ContractObject)get( objectId ) );

        // Returns the parent's flag, not whether the title changed.
        return result;
    }

    public Optional<EntityAttrText> optObjectParameterText( final int objectId, final int parameterId )
        throws Exception
    {
        // Empty when the parameter has no value or its stored attribute is of another kind, so a
        // date parameter asked for as text gives empty rather than a cast error.
        return super.optEntityAttribute( objectId, parameterId )
            .filter( attr -> attr instanceof EntityAttrText )
            .map( attr -> (EntityAttrText)attr );
    }

    public Optional<String> optObjectParameterTextAsString( final int objectId, final int parameterId )
        throws Exception
    {
        // An attribute whose value is null also yields empty, since Optional.map turns a null
        // result into empty; the same holds for the boolean and date variants.
        return optObjectParameterText( objectId, parameterId )
            .map( EntityAttrText::getValue );
    }

    public Optional<EntityAttrBoolean> optObjectParameterBoolean( final int objectId, final int parameterId )
        throws Exception
    {
        return super.optEntityAttribute( objectId, parameterId )
            .filter( attr -> attr instanceof EntityAttrBoolean )
            .map( attr -> (EntityAttrBoolean)attr );
    }

    public Optional<Boolean> optObjectParameterBooleanAsBoolean( final int objectId, final int parameterId )
        throws Exception
    {
        return optObjectParameterBoolean( objectId, parameterId )
            .map( EntityAttrBoolean::getValue );
    }

    public Optional<EntityAttrDate> optObjectParameterDate( final int objectId, final int parameterId )
        throws Exception
    {
        return super.optEntityAttribute( objectId, parameterId )
            .filter( attr -> attr instanceof EntityAttrDate )
            .map( attr -> (EntityAttrDate)attr );
    }

    public Optional<Date> optObjectParameterDateAsDate( final int objectId, final int parameterId )
        throws Exception
    {
        return optObjectParameterDate( objectId, parameterId )
            .map( EntityAttrDate::getValue );
    }

    public Optional<EntityAttrList> optObjectParameterList( final int objectId, final int parameterId )
        throws Exception
    {
        return super.optEntityAttribute( objectId, parameterId )
            .filter( attr -> attr instanceof EntityAttrList )
            .map( attr -> (EntityAttrList)attr );
    }

    public Optional<String> optObjectParameterListAsString( final int objectId, final int parameterId )
        throws Exception
    {
        // Unwrapped to null so one of the two resolution paths below can be chosen on the stored
        // value.
        EntityAttrList attrList = optObjectParameterList( objectId, parameterId )
            .orElse( null );

        if( attrList == null )
        {
            return Optional.empty();
        }

        // A positive value is a list item id, resolved against the items defined for this
        // parameter. Example: value 3 gives the title of the item with id 3; if no such item
        // exists the result is empty and the attribute's own title is not used.
        if( attrList.getValue() > 0 )
        {
            return new ListValueManager( con ).getValues( parameterId )
                .stream()
                .filter( listValue -> listValue.getId() == attrList.getValue() )
                .findFirst()
                .map( IdTitle::getTitle );
        }

        // Zero or a negative value means no item was chosen, so the title carried by the attribute
        // itself is returned, or empty when it is null.
        return Optional.ofNullable( attrList.getTitle() );
    }

    public Optional<EntityAttrAddress> optObjectParameterAddress( final int objectId, final int parameterId )
        throws Exception
    {
        return super.optEntityAttribute( objectId, parameterId )
            .filter( attr -> attr instanceof EntityAttrAddress )
            .map( attr -> (EntityAttrAddress)attr );
    }

    public Optional<String> getObjectParameterAddressAsString( final int contractId, final int parameterId )
        throws Exception
    {
        // The first argument is used as the object id, as in the other lookups.
        return optObjectParameterAddress( contractId, parameterId )
            .map( EntityAttrAddress::getTitle );
    }

    @Override
    public Directory<? extends EntitySpec> getEntitySpecDirectory()
        throws BGException
    {
        // Built once on first use and cached in the inherited field; later calls return the same
        // unmodifiable directory of ContractObjectType.
        if( entitySpecDirectory == null )
        {
            entitySpecDirectory = ServerDirectoryFactory.newUnmodifiableDirectory( ContractObjectType.class, con, 0, true );
        }
        return entitySpecDirectory;
    }

    @Override
    protected Directory<? extends AbstractSpecAttr> getEntitySpecAttrDirectory()
        throws BGException
    {
        // Same lazy caching as getEntitySpecDirectory, here for the parameter group attributes.
        if( entitySpecAttrDirectory == null )
        {
            entitySpecAttrDirectory = ServerDirectoryFactory.newUnmodifiableDirectory( ObjectParameterGroupAttr.class, con, 0, true );
        }
        return entitySpecAttrDirectory;
    }

    /**
     * Достаёт все объекты договора, удовлетворяющие фильтру.
     */
    public void contractObjectTable( SearchResult<ContractObject> searchResult, int contractId,
                                     String titleFilter, int typeId )
        throws BGException
    {
        // Rows are appended to the caller's list, which is not cleared here, and the page receives
        // the total count.
        List<ContractObject> list = searchResult.getList();
        Page page = searchResult.getPage();

        // SQL_CALC_FOUND_ROWS makes MySQL count all matching rows despite the LIMIT added below,
        // and ServerUtils.foundRows reads that count afterwards. contractId and typeId are ints
        // and are concatenated directly; only the user text is bound.
        StringBuilder query = new StringBuilder( "SELECT SQL_CALC_FOUND_ROWS * FROM " )
            .append( tableName )
            .append( " WHERE cid=" ).append( contractId );

        // Zero or a negative typeId means objects of every type.
        if( typeId > 0 )
        {
            query.append( " AND type_id=" ).append( typeId );
        }

        if( Utils.notBlankString( titleFilter ) )
        {
            // The filter is a MySQL regular expression, not a plain substring; for example "^Port"
            // matches titles that start with Port.
            query.append( " AND title REGEXP ?" );
        }

        // Ordering by pos keeps the user-defined order that orderObject maintains.
        query.append( " ORDER BY pos" )
             .append( Page.toSqlLimit( page ) );

        try
        (
            PreparedStatement ps = con.prepareStatement(
                query.toString() );
        )
        {
            // Placeholder 1 exists only when the REGEXP clause was added, so this check has to
            // match the one used while building the query.
            if( Utils.notBlankString( titleFilter ) )
            {
                ps.setString( 1,  titleFilter );
            }

            try ( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    list.add( getFromRS( rs ) );
                }
            }
            // Runs on the same connection right after the select, so the found-rows value belongs
            // to this query.
            Page.setRecordCount( page, ServerUtils.foundRows( con ) );
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }

    @Override
    protected ContractObject getFromRS(final ResultSet rs, final boolean loadAttributes)
        throws SQLException
    {
        // Maps one row to a bean: cid becomes contractId, date1 and date2 the validity dates, and
        // pos the position.
        return new ContractObject()
            .setId( rs.getInt( "id" ) )
            .setContractId( rs.getInt( "cid" ) )
            .setStatus( rs.getInt( "status" ) )
            .setTitle( rs.getString( "title" ) )
            .setTypeId( rs.getInt( "type_id" ) )
            .setDateFrom( rs.getDate( "date1" ) )
            .setDateTo( rs.getDate( "date2" ) )
            .setPosition( rs.getInt( "pos" ) );
    }

    @Override
    protected void updateImpl(final ContractObject contractObject)
        throws BGException, SQLException
    {
        // An id above zero means the row exists; zero or less means a new row.
        boolean update = contractObject.getId() > 0;

        // MySQL's INSERT ... SET form lets insert and update share one column list and parameter
        // indexes 1 to 5.
        String set = " SET title=?, date1=?, date2=?, cid=?, type_id=?";

        String prefix = (update ? "UPDATE " : "INSERT INTO ") + tableName;
        String query = prefix + set;

        if( update )
        {
            query += " WHERE id=?";
        }

        try
        (
            PreparedStatement ps = con.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS )
        )
        {
            // A null title is stored as an empty string, and surrounding whitespace is trimmed.
            ps.setString( 1, contractObject.getTitle() != null ? contractObject.getTitle().trim() : "" );
            ps.setDate( 2, TimeUtils.convertDateToSqlDate( contractObject.getDateFrom() ) );
            ps.setDate( 3, TimeUtils.convertDateToSqlDate( contractObject.getDateTo() ) );
            ps.setInt( 4, contractObject.getContractId() );
            ps.setInt( 5, contractObject.getTypeId() );

            if( update )
            {
                ps.setInt( 6, contractObject.getId() );
            }

            ps.executeUpdate();
            if( !update )
            {
                // The generated key becomes the bean's id, so callers see the new id and
                // updateSortPosition can use it.
                contractObject.setId( ServerUtils.lastInsertId( ps ) );
            }
        }

        if( !update )
        {
            // Runs after the insert because the position is derived from the generated id.
            updateSortPosition( contractObject );
        }
    }

    private void updateSortPosition( ContractObject contractObject )
        throws SQLException
    {
        // Sets pos equal to the id: a new object with id 42 gets pos 42, placing it after rows
        // with smaller positions in pos order.
        String query = "UPDATE " + tableName + " SET pos=? WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractObject.getId() );
            ps.setInt( 2, contractObject.getId() );
            ps.executeUpdate();
        }
    }

    /**
     * Возвращает список объектов для указанного договора, отсортированных по позиции.
     */
    public List<ContractObject> list( int contractId )
        throws BGException
    {
        // The where clause binds contractId to its placeholder and orders by pos, the same order
        // the table view uses.
        return super.list( "cid=?", "pos", new Object[]{contractId} );
    }

    /**
     * Moves an object one step up or down within its contract by swapping pos with the nearest
     * neighbour in that direction.
     */
    public void orderObject(int id, boolean up)
        throws Exception
    {
        String query;

        // Up picks the largest pos below the object's and down the smallest above it; id!=?
        // excludes the object itself, and the strict comparison skips rows with an equal pos.
        if( up )
        {
            query = "SELECT id, pos FROM " + tableName + " WHERE cid=? AND pos<? AND id!=? ORDER BY pos DESC LIMIT 1";
        }
        else
        {
            query = "SELECT id, pos FROM " + tableName + " WHERE cid=? AND pos>? AND id!=? ORDER BY pos ASC LIMIT 1";
        }

        boolean update = false;
        int contrObjectId = 0;
        int contrObjectPos = 0;

        // The object is loaded first for its contract id and current position.
        ContractObject contractObject = get( id );

        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, contractObject.getContractId() );
            ps.setInt( 2,contractObject.getPosition() );
            ps.setInt( 3, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                // No neighbour means the object is already first or last in that direction, so
                // nothing is changed.
                if( rs.next() )
                {
                    contrObjectId = rs.getInt(1);
                    contrObjectPos = rs.getInt(2);
                    update = true;
                }
            }
        }

        if( update )
        {
            // Swap example: object 10 at pos 5 moving up, nearest neighbour id 7 at pos 3; id 7
            // gets pos 5, then id 10 gets pos 3. One statement serves both updates by rebinding
            // its parameters.
            query = "UPDATE " + tableName + " SET pos=? WHERE id=?";
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, contractObject.getPosition() );
                ps.setInt( 2,contrObjectId );
                ps.executeUpdate();

                ps.setInt( 1,contrObjectPos );
                ps.setInt( 2, id );
                ps.executeUpdate();
            }
        }
    }

    /**
     * Builds a text form of one parameter's current value, used as the title in the change log.
     */
    public String getObjectParamTitle( int objectId, int paramId )
        throws Exception
    {
        ContractObject object = get( objectId );
        ObjectParam objectParam = ( new ObjectParamDao(con) ).getParameter( paramId );
        Map<Integer, ParamValue> valuesMap = new ParamValueManager( con ).getObjectParamMap( objectId );
        ParamValue value = valuesMap.get( paramId );
        // Null when the object, the parameter definition or a value for that parameter is missing.
        if( object == null || objectParam == null || value == null )
        {
            return null;
        }

        // Optional.get throws NoSuchElementException when the type id has no matching
        // EntitySpecAttrType, and the casts below rely on the stored value class matching the
        // parameter type.
        switch( EntitySpecAttrType.optEntitySpecAttrType( objectParam.getTypeId() ).get() )
        {
            case TEXT:
                return ((ParamTextValue)value).getValue();
            case BOOLEAN:
                return String.valueOf( ((ParamFlagValue)value).getValue() );
            case ADDRESS:
                return ((ParamAddressValue)value).getAddress();
            case DATE:
                return TimeUtils.formatDate( ((ParamDateValue)value).getValue() );
            case LIST:
                // The stored item id is looked up in the map of all list values; an id absent from
                // that map gives "???".
                Map<Integer, ListValue> listValuesMap = new ListValueManager( con ).getValuesMap();
                ListValue listValue = listValuesMap.get( ((ParamListValue)value).getValue() );
                if( listValue != null )
                {
                    return listValue.getTitle();
                }
                return "???";
            // Any other parameter type yields null.
            default: break;
        }
        return null;
    }

    /**
     * Сохраняет наименование объекта в соответствии с заданными макросами.
     */
    public void saveTitleByMacros( ContractObject object )
        throws Exception
    {
        // Compares with the current title and writes only on a change, so repeated calls with
        // unchanged parameter values issue no update.
        String generateTitle = generateTitle( object );

        if( !object.getTitle().equals( generateTitle ) )
        {
            object.setTitle( generateTitle );
            // The changed title is saved through the inherited update.
            update( object );
        }
    }

    /**
     * Генерирует наименование объекта в соответствии с заданными макросами.
     */
    public String generateTitle( ContractObject object )
        throws Exception
    {
        String title = object.getTitle();
        // The type's name macros drive the title, and a missing type is an error rather than a
        // fallback.
        ObjectType type = new ObjectTypeManager( con ).getType( object.getTypeId() );

        if( type == null )
        {
            throw new BGRuntimeException( "Не найден тип объекта!" );
        }

        String macros = type.getNameMakros();

        // With no macros the existing title comes back unchanged, so saveTitleByMacros then writes
        // nothing.
        if( Utils.isBlankString( macros ) )
        {
            return title;
        }

        // Placeholders look like ${name}, where name holds word characters or colons, e.g. ${type}
        // or ${text:5}; something like ${a-b} is not matched and stays as literal text.
        Pattern pattern = Pattern.compile( "\\$\\{([\\w:]+)\\}" );
        Matcher m = pattern.matcher( macros );
        StringBuffer result = new StringBuffer();
        int end = 0;
        // Text between matches is copied as is and each placeholder is replaced. Example: macros
        // "${type} #${id}" for type title Router and object id 12 give "Router #12".
        while( m.find() )
        {
            int start = m.start();
            result.append( macros.substring( end, start ) );

            result.append( processMacros( m.group(1), type, object ) );

            end = m.end();
        }
        // Copies the tail after the last placeholder, or the whole string when nothing matched.
        result.append( macros.substring( end, macros.length() ) );

        title = result.toString();

        return title;
    }

    /**
     * Resolves one placeholder name; unknown names and missing values both give an empty string.
     */
    private String processMacros( String macros, ObjectType type, ContractObject object )
        throws Exception
    {
        String result = "";
        ParamValueManager valueManager = new ParamValueManager( con );

        if( macros.equals( "type" ) )
        {
            result = type.getTitle();
        }
        else if( macros.equals( "id" ) )
        {
            result = String.valueOf( object.getId() );
        }
        else if( macros.startsWith( "address:" ) )
        {
            // Address values come from ParamValueManager directly rather than through
            // optObjectParameterAddress.
            ParamAddressValue value = valueManager.getAddressParamValue( object.getId(), getParamId( macros ) );
            if( value != null )
            {
                result = value.getAddress();
            }
        }
        else if( macros.startsWith( "date:" ) )
        {
            // Date, text and list values go through the typed opt* lookups, so a parameter stored
            // as another kind yields an empty string.
            result = optObjectParameterDateAsDate( object.getId(), getParamId( macros ) )
                .map( date -> TimeUtils.formatDate( date ) )
                .orElse( result );
        }
        else if( macros.startsWith( "text:" ) )
        {
            result = optObjectParameterTextAsString( object.getId(), getParamId( macros ) )
                .orElse( result );
        }
        else if( macros.startsWith( "list:" ) )
        {
            result = optObjectParameterListAsString( object.getId(), getParamId( macros ) )
                .orElse( result );
        }

        return result;
    }

    /**
     * Takes the part after the first colon as a parameter id, so "text:15" gives 15. No colon, a
     * leading colon or a trailing one such as "text:" give 0; otherwise Utils.parseInt is called
     * with 0 as its default.
     */
    private int getParamId( String text )
    {
        int result = 0;
        int pos = text.indexOf( ':' );
        if( pos > 0 && pos < text.length()-1 )
        {
            result = Utils.parseInt( text.substring( pos+1 ), 0 );
        }

        return result;
    }
}
