/*
 * Exposes, as a deprecated web service, reading, saving and reordering of contract parameter
 * preferences. Every operation goes through one ContractParameterPrefDao, which is created on
 * first use from getConnection and then reused. Each body runs inside tryReturn or tryCall.
 */
package ru.seltevo.bgbilling.kernel.contract.param.server.service;

import jakarta.jws.WebService;

import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupAttrModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.common.service.ContractParameterServiceOld;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.param.common.service.ContractParameterServiceOld" )
@Deprecated
public class ContractParameterServiceOldImpl
	extends AbstractService
	implements ContractParameterServiceOld
{
	private ContractParameterPrefDao dao = null;

	private ContractParameterPrefDao getPrefDao()
	{
		// Creates the DAO lazily and caches it in the field, so later calls on this instance share
		// one DAO and its connection.
		return Optional.ofNullable( dao ).orElseGet( () -> dao = new ContractParameterPrefDao( getConnection() ) );
	}

	@Override
	public ContractParameterPref getContractParameterPref( int id ) throws BGException
	{
		return tryReturn( () -> getPrefDao().get( id ) );
	}

	@Override
	public List<ContractParameterPref> getContractParameterPrefList( int paramType ) throws BGException
	{
		// Converts the numeric type with ContractParameterPrefType.getType before querying.
		return tryReturn( () -> getPrefDao().getContractParameterPrefList( ContractParameterPrefType.getType( paramType ) ) );
	}

	@Override
	public int updateContractParametersPref( ContractParameterPref paramPref ) throws BGException
	{
		return tryReturn( () ->
		{
			// A record needs a title and a known type. A null record, a null title or TYPE_UNKNOWN
			// is rejected with BGIllegalArgumentException.
			if( paramPref == null || paramPref.getTitle() == null ||
				paramPref.getType() == ContractParameterPrefType.TYPE_UNKNOWN )
				throw new BGIllegalArgumentException();

			if( paramPref.getId() > 0 )
			{
				ContractParameterPref oldPref = getPrefDao().get( paramPref.getId() );
				if( oldPref == null )
					throw new BGMessageException( "Обновление не существующего типа параметра!" );

				// тип существующего параметра не меняется
				paramPref.setType( oldPref.getType() );
			}

			// Both modification events are queued to go out after commit, so listeners learn of
			// the change only once the transaction completes.
			context.publishAfterCommit( new ContractParameterGroupAttrModifiedEvent( userId, null, null ) );
			context.publishAfterCommit( new ContractParameterGroupModifiedEvent( userId, null, null ) );

			getPrefDao().update( paramPref );

			// Returns the id held by paramPref after the DAO update.
			return paramPref.getId();
		} );
	}

	@Override
	public void moveContractParameterPref( int paramPrefId, boolean direction ) throws BGException
	{
		// direction picks which way the preference moves in the sort order.
		tryCall( () -> getPrefDao().moveParam( paramPrefId, direction ) );
	}

	@Override
	public void updateSortPosition( List<ContractParameterPref> list ) throws BGException
	{
		tryCall( () -> getPrefDao().updateSortPosition( list ) );
	}
}
