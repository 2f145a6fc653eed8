/*
 * Action that clears the stored change history of one contract parameter for contract cid, after
 * checking that the user may write that parameter.
 */
package seltevo.billing.server.contract.action;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

/**
 * Очищает историю изменений параметра pid договора cid; пользователь должен иметь право изменять
 * параметр.
 */
public class ActionClearParameterHistory
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		// A missing pid gives 0, which then goes through the permission check like any other id.
		int parameterId = getIntParameter( "pid", 0 );
		if( !PermissionOfRoles.checkWriteContractParameter( parameterId, userId ) )
		{
			throw new BGMessageException( "Нет права изменять параметр " + parameterId );
		}
		// The manager is closed when the call returns, whether or not clearing succeeds.
		try( ContractParameterManager parameterManager = new ContractParameterManager( con ) )
		{
			parameterManager.clearParameterHistory( cid, parameterId );
		}
	}
}
