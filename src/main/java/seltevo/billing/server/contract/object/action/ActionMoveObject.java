/*
 * Moves object oid from contract cid to contract to_cid after checking that the object belongs to
 * cid and that to_cid exists, then requests an ObjectMoveEvent from the EventProcessor.
 */
package seltevo.billing.server.contract.object.action;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ObjectMoveEvent;
import seltevo.billing.server.ActionBase;

/**
 * Переносит объект oid договора cid в договор to_cid ({@link ObjectDao#moveObject(int, int)}) и
 * сообщает о переносе событием {@link ObjectMoveEvent}.
 */
public class ActionMoveObject
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		int objectId = getIntParameter( "oid", 0 );
		int toContractId = getIntParameter( "to_cid", 0 );
		ObjectDao objectDao = new ObjectDao( con );
		ContractObject object = objectDao.get( objectId );
		// An object of another contract is reported as not found; for example, oid 5 owned by
		// contract 10 fails when cid is 11.
		if( object == null || object.getContractId() != cid )
		{
			throw new BGMessageException( "Объект " + objectId + " договора " + cid + " не найден" );
		}
		if( ContractDao.getContract( con, toContractId ) == null )
		{
			throw new BGMessageException( "Договор " + toContractId + " не найден" );
		}
		// Both checks run before the move, and the event is requested only after moveObject
		// returns without an exception.
		objectDao.moveObject( objectId, toContractId );
		EventProcessor.getInstance().request( new ObjectMoveEvent( userId, cid, objectId, toContractId ) );
	}
}
