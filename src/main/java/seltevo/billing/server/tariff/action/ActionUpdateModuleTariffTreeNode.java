/*
 * Writes a node's data in a module tariff tree from request parameters.
 */
package seltevo.billing.server.tariff.action;

import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

/**
 * Записывает данные data узла id дерева модуля mtree.
 */
public class ActionUpdateModuleTariffTreeNode
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		// Missing parameters become 0 and empty data; a node not found in that tree raises
		// BGMessageException.
		new TariffTreeBuilder( con ).updateNodeData( getIntParameter( "mtree", 0 ), getIntParameter( "id", 0 ), getParameter( "data", "" ) );
	}
}
