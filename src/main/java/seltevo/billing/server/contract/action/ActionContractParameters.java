/*
 * Builds the XML answer for a contract's parameter panel: the contract's parameter group id,
 * optionally the list of parameter groups, and the parameters with their current values as text.
 * Parameter definitions come from the group attribute DAO; values come from
 * ContractParameterManager in one call for all listed ids.
 */
package seltevo.billing.server.contract.action;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.common.Utils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

/**
 * Параметры договора cid для панели параметров: группа параметров договора (condel, атрибут pgid),
 * с list=1 - группы параметров (groups, первая - 0 "Без группы"), и параметры (parameters:
 * parameter с pid, pt - типом, title и value - значением текстом) группы договора, с all=1 - все
 * параметры.
 */
public class ActionContractParameters
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		// A missing contract ends the action with a message before any element is added.
		Contract contract = ContractDao.getContract( con, cid );
		if( contract == null )
		{
			throw new BGMessageException( "Договор " + cid + " не найден" );
		}
		createElement( rootNode, "condel" ).setAttribute( "pgid", String.valueOf( contract.getParamGroupId() ) );

		if( getBooleanParameter( "list", false ) )
		{
			Element groups = createElement( rootNode, "groups" );
			// The first entry is the pseudo-group 0, followed by the groups of the
			// ContractParameterGroup directory in the order it lists them.
			addListItem( groups, 0, "Без группы" );
			for( ContractParameterGroup group : context.getDirectory( ContractParameterGroup.class, 0 ).directoryItems() )
			{
				addListItem( groups, group.getId(), group.getTitle() );
			}
		}

		List<ContractParameterGroupAttr> attrs;
		try( ContractParameterGroupAttrDao groupAttrDao = new ContractParameterGroupAttrDao( con ) )
		{
			// With all=1 the DAO gets 0 in place of the contract's group id.
			attrs = groupAttrDao.list( getBooleanParameter( "all", false ) ? 0 : contract.getParamGroupId() );
		}
		Map<Integer, String> values;
		try( ContractParameterManager parameterManager = new ContractParameterManager( con ) )
		{
			// One lookup covers every listed parameter id and returns the values keyed by id.
			values = parameterManager.getValuesForPids( Utils.toIdList( attrs ), cid );
		}
		Element parameters = createElement( rootNode, "parameters" );
		for( ContractParameterGroupAttr attr : attrs )
		{
			Element parameter = createElement( parameters, "parameter" );
			parameter.setAttribute( "pid", String.valueOf( attr.getId() ) );
			parameter.setAttribute( "pt", String.valueOf( attr.getType() ) );
			parameter.setAttribute( "title", attr.getTitle() );
			// A parameter with no stored value gets an empty string; for example, pid 12 missing
			// from values yields value="".
			parameter.setAttribute( "value", values.getOrDefault( attr.getId(), "" ) );
		}
	}
}
