/*
 * Two static converters that copy the same five fields (code, title, type code, comment, history
 * flag) between ObjectParam and ObjectParameterGroupAttr; ObjectParamDao uses them to turn the
 * rows it reads and writes into its own type.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.utils;

import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;

/**
 * Переходы между двумя видами параметра объектов: {@link ObjectParam} и
 * {@link ObjectParameterGroupAttr}; null переходит в null.
 */
public class ObjectUtils
{
	/**
	 * Builds the result with chained setters; a field added to either class has to be added to
	 * both converters, or it is lost on the way through.
	 */
	public static ObjectParameterGroupAttr convertObjectParamToContractObjectParam( ObjectParam param )
	{
		if( param == null )
		{
			return null;
		}
		return new ObjectParameterGroupAttr()
			.setId( param.getId() )
			.setTitle( param.getTitle() )
			.setType( param.getTypeId() )
			.setComment( param.getComment() )
			.setHistory( param.isHistory() );
	}

	/**
	 * The type code is carried over unchanged, from getType to setTypeId.
	 */
	public static ObjectParam convertContractObjectParamToObjectParam( ObjectParameterGroupAttr attr )
	{
		if( attr == null )
		{
			return null;
		}
		ObjectParam result = new ObjectParam();
		result.setId( attr.getId() );
		result.setTitle( attr.getTitle() );
		result.setTypeId( attr.getType() );
		result.setComment( attr.getComment() );
		result.setHistory( attr.isHistory() );
		return result;
	}
}
