package seltevo.billing.server.contract.action;

import java.util.stream.Collectors;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import seltevo.billing.server.contract.action.base.ActionBase;

/**
 * Шаблоны копирования параметров договора - группы параметров: в списке list элементы item с
 * названием группы (title) и кодами её параметров через запятую (pids).
 */
public class ActionGetContractParameterCopyPatternList
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		Element list = createElement( rootNode, "list" );
		// справочник групп читает группы вместе с их параметрами
		for( ContractParameterGroup group : context.getDirectory( ContractParameterGroup.class, 0 ).directoryItems() )
		{
			Element item = addListItem( list, group.getId(), group.getTitle() );
			// Parameter codes are joined in the group's attribute order, e.g. parameters 3 and 7
			// give "3,7". A group without parameters gets an empty pids attribute.
			item.setAttribute( "pids", group.getAttributeList().stream().map( attr -> String.valueOf( attr.getId() ) )
				.collect( Collectors.joining( "," ) ) );
		}
	}
}
