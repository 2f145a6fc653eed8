package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.server.utils.ObjectUtils;

/**
 * Параметры объектов договора (таблица object_param) как {@link ObjectParam}: чтение и запись
 * через {@link ObjectParameterGroupAttrDao}, который переводит тип параметра в код
 * EntitySpecAttrType и обратно.
 */
public class ObjectParamDao
{
	private final Connection con;

	public ObjectParamDao( Connection con )
	{
		this.con = con;
	}

	/**
	 * Все параметры объектов по коду параметра.
	 */
	public Map<Integer, ObjectParam> getParamMap()
		throws BGException
	{
		// Each call runs getParamList, so every parameter is read again.
		Map<Integer, ObjectParam> result = new HashMap<>();
		for( ObjectParam param : getParamList() )
		{
			result.put( param.getId(), param );
		}
		return result;
	}

	/**
	 * Все параметры объектов в порядке кодов.
	 */
	public List<ObjectParam> getParamList()
		throws BGException
	{
		// Stream.toList returns an unmodifiable list, so callers cannot add to it or remove from
		// it.
		return new ObjectParameterGroupAttrDao( con ).list( null, "id" ).stream()
			.map( ObjectUtils::convertContractObjectParamToObjectParam )
			.toList();
	}

	/**
	 * Параметры объектов типа typeId (код EntitySpecAttrType) в порядке кодов.
	 */
	public List<ObjectParam> getParamList( int typeId )
		throws BGException
	{
		// Reads all parameters and filters them in memory. An unknown typeId gives an empty list.
		return getParamList().stream().filter( param -> param.getTypeId() == typeId ).toList();
	}

	/**
	 * Параметр по коду или null.
	 */
	public ObjectParam getParameter( int id )
		throws BGException
	{
		// A null returned by the DAO passes through the conversion as null.
		return ObjectUtils.convertContractObjectParamToObjectParam( new ObjectParameterGroupAttrDao( con ).get( id ) );
	}

	/**
	 * Записывает параметр; новый (код 0) получает код.
	 */
	public void updateParam( ObjectParam param )
		throws BGException
	{
		ObjectParameterGroupAttr attr = ObjectUtils.convertObjectParamToContractObjectParam( param );
		new ObjectParameterGroupAttrDao( con ).update( attr );
		// The conversion built a new object, so the generated code has to be copied back to the
		// caller's param.
		param.setId( attr.getId() );
	}

	public void deleteParam( int id )
		throws Exception
	{
		new ObjectParameterGroupAttrDao( con ).delete( id );
	}
}
