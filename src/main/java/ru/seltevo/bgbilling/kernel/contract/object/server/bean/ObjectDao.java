/*
 * Reads, moves, inserts and updates contract objects kept in the "object" table, and writes an
 * object's parameter values out as XML rows. Both list queries map each row through getFromRS and
 * keep the order of the pos column. On insert, updateImpl runs a second statement that sets pos to
 * the new id, so each new object sorts after the objects created before it. addObjectParams is
 * static and takes its own connection. It joins list titles, parameter definitions, the parameters
 * assigned to the object type and the object's stored values.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import seltevo.billing.server.contract.object.bean.ListValueManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParamType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamAddressValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamDateValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamFlagValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamTextValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamValue;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class ObjectDao
	extends AbstractIdDao<ContractObject>
{
	public ObjectDao( Connection con )
	{
		// "object" is the table name that every query in this class builds on through tableName.
		super( con, "object" );
	}

	/**
	 * Returns the contract's objects whose period covers the current moment, ordered by pos. A
	 * missing date1 counts as open at the start and a missing date2 as open at the end. An object
	 * whose date2 equals NOW() is already excluded.
	 */
	public List<ContractObject> getActiveObjectList( int contractId ) throws SQLException
	{
		List<ContractObject> result = new ArrayList<ContractObject>();

		String query = "SELECT * FROM " + this.tableName + " WHERE cid=? AND ( date1<=NOW() OR date1 IS NULL ) AND ( isNULL(date2) OR date2 > NOW() ) ORDER BY pos";
		try (PreparedStatement ps = this.con.prepareStatement( query ))
		{
			ps.setInt( 1, contractId );
			try (ResultSet rs = ps.executeQuery())
			{
				while( rs.next() )
					result.add( getFromRS( rs ) );
			}
		}

		return result;
	}

	/**
	 * Returns the contract's own objects together with those of its super contract, which is found
	 * through contract.scid. An scid of 0 or -1 means the contract has no super contract. With
	 * showAll false, the same period filter as getActiveObjectList is applied.
	 */
	public List<ContractObject> getSuperObjectList( int contractId, boolean showAll ) throws SQLException
	{
		List<ContractObject> result = new ArrayList<ContractObject>();

		String query = null;
		if( showAll )
			query = "SELECT o.* FROM " + this.tableName + " o, contract c WHERE (o.cid=c.id OR (o.cid=c.scid AND c.scid!=0 AND c.scid!=-1) ) AND c.id=? ORDER BY o.pos";
		else
			query = "SELECT o.* FROM " + this.tableName + " o, contract c WHERE (o.cid=c.id OR (o.cid=c.scid AND c.scid!=0 AND c.scid!=-1)) AND c.id=? AND (o.date1<=NOW() OR o.date1 IS NULL) AND (isNULL(o.date2) OR o.date2 > NOW()) ORDER BY o.pos";

		try (PreparedStatement ps = this.con.prepareStatement( query ))
		{
			ps.setInt( 1, contractId );
			try (ResultSet rs = ps.executeQuery())
			{
				while( rs.next() )
					result.add( getFromRS( rs ) );
			}
		}

		return result;
	}

	/**
	 * Reassigns the object to contract cidTo. Only cid changes, so the object keeps its dates,
	 * type and position.
	 */
	public void moveObject( int id, int cidTo ) throws SQLException
	{
		String query = "UPDATE " + this.tableName + " SET cid=? WHERE id=?";
		try (PreparedStatement ps = this.con.prepareStatement( query ))
		{
			int index = 1;
			ps.setInt( index++, cidTo );
			ps.setInt( index++, id );
			ps.executeUpdate();
		}
	}

	/**
	 * Writes one "row" element per parameter of the type, taking them in the order returned by
	 * getTypeParamList. A row is written only if the parameter definition exists and the object
	 * has a value for it. Any failure from the loaders, the casts or the XML writer is rethrown as
	 * BGException.
	 */
	public static void addObjectParams( Connection con, int objectId, XMLStreamWriter table, ObjectType type ) throws XMLStreamException, BGException
	{
		try
		{
			Map<Integer, ListValue> listValuesMap = (new ListValueManager( con )).getValuesMap();
			Map<Integer, ObjectParam> paramMap = (new ObjectParamDao( con )).getParamMap();
			List<ObjectParamType> typeParamList = (new ObjectParamTypeDao( con )).getTypeParamList( type.getId() );
			Map<Integer, ParamValue> valuesMap = (new ParamValueManager( con )).getObjectParamMap( objectId );

			for( ObjectParamType typeParam : typeParamList )
			{
				ObjectParam objectParam = paramMap.get( typeParam.getParamId() );
				if( objectParam == null )
					continue;

				ParamValue value = valuesMap.get( objectParam.getId() );
				if( value != null )
				{
					table.writeStartElement( "row" );
					table.writeAttribute( "param_id", String.valueOf( objectParam.getId() ) );
					table.writeAttribute( "type_id", String.valueOf( objectParam.getTypeId() ) );
					table.writeAttribute( "title", objectParam.getTitle() );

					// The value attribute depends on the attribute type. For a type outside these
					// five cases the row has no value attribute.
					switch( EntitySpecAttrType.optEntitySpecAttrType( objectParam.getTypeId() ).get() )
					{
						case TEXT:
							table.writeAttribute( "value", ((ParamTextValue) value).getValue() );
							break;
						case BOOLEAN:
							table.writeAttribute( "value", String.valueOf( ((ParamFlagValue) value).getValue() ) );
							break;
						case ADDRESS:
							table.writeAttribute( "value", ((ParamAddressValue) value).getAddress() );
							break;
						case DATE:
							table.writeAttribute( "value", TimeUtils.formatDate( ((ParamDateValue) value).getValue() ) );
							break;
						case LIST:
							// A list parameter stores the id of a list value, and that id is
							// resolved to its title. An id with no entry in the map is written as
							// "???".
							ListValue listValue = listValuesMap.get( ((ParamListValue) value).getValue() );
							if( listValue != null )
							{
								table.writeAttribute( "value", listValue.getTitle() );
							} else
							{
								table.writeAttribute( "value", "???" );
							}
							break;
					}
					table.writeEndElement();
				}
			}
		} catch( Exception ex )
		{
			throw new BGException( ex );
		}
	}

	@Override
	protected ContractObject getFromRS( ResultSet rs ) throws SQLException
	{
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

	/**
	 * A positive id means an update, in which only title and the two dates change. Otherwise a row
	 * is inserted with cid and type_id as well, using the MySQL-style INSERT ... SET form.
	 */
	@Override
	protected void updateImpl( ContractObject contractObject ) throws SQLException
	{
		boolean update = contractObject.getId() > 0;
		String query = ( update ? "UPDATE " : "INSERT INTO ") + this.tableName + " SET title=?, date1=?, date2=?" + (update ? " WHERE id=?" : ", cid=?, type_id=?");
		try (PreparedStatement ps = this.con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ))
		{
			int index = 1;
			ps.setString( index++, contractObject.getTitle() );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( contractObject.getDateFrom() ) );
			ps.setDate( index++, TimeUtils.convertDateToSqlDate( contractObject.getDateTo() ) );
			if( !update )
			{
				ps.setInt( index++, contractObject.getContractId() );
				ps.setInt( index++, contractObject.getTypeId() );
			}

			// index now points one past the last bound placeholder and is passed on to
			// executeUpdate.
			executeUpdate( contractObject, index, ps );
		}

		// New rows start with pos equal to their id, taken from contractObject after
		// executeUpdate. For example, an insert that gets id 57 also gets pos 57, so it comes
		// after any object with a lower pos.
		if( !update )
		{
			query = "UPDATE " + this.tableName + " SET pos=? WHERE id=?";
			try (PreparedStatement ps = this.con.prepareStatement( query ))
			{
				ps.setInt( 1, contractObject.getId() );
				ps.setInt( 2, contractObject.getId() );
				ps.executeUpdate();
			}
		}
	}
}
