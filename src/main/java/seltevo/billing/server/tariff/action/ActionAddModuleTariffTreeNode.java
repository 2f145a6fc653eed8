package seltevo.billing.server.tariff.action;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

/**
 * Новый узел типа type последним потомком узла parent (0 - корень) дерева модуля mtree; в ответе -
 * элемент node с кодом узла.
 */
public class ActionAddModuleTariffTreeNode
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		int mtree = getIntParameter( "mtree", 0 );
		String type = getParameter( "type" );
		// A missing or non-positive mtree, or a blank type, is rejected before any write. parent
		// defaults to 0, the root.
		if( mtree <= 0 || Utils.isBlankString( type ) )
		{
			throw new BGIllegalArgumentException();
		}
		int id = new TariffTreeBuilder( con ).addNode( mtree, getIntParameter( "parent", 0 ), type );
		createElement( rootNode, "node" ).setAttribute( "id", String.valueOf( id ) );
	}
}
