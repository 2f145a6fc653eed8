package seltevo.billing.server.tariff.action;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.server.tariff.TariffTreeBuilder;
import seltevo.billing.server.tariff.action.base.ActionBase;

/**
 * Дерево модуля mid тарифного плана tpid для редактора дерева: в ответе - описание дерева модуля
 * (содержимое его tariff.xml: tree с типами узлов, directory) и элемент mtree с кодом дерева модуля
 * и его узлами (item). Дерево модуля, которого у плана ещё нет, создаётся пустым.
 */
public class ActionModuleTariffTree
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		BGModule module = ModuleCache.getInstance().getModule( mid );
		// An unknown module is reported before anything is written to the response.
		if( module == null )
		{
			throw new BGMessageException( "Модуль " + mid + " не найден" );
		}

		TariffTreeBuilder builder = new TariffTreeBuilder( con );
		Document config;
		try( InputStream in = builder.getModuleTariffConfigIS( module.getName() ) )
		{
			// A null stream means the module has no tariff tree. The stream is closed once it is
			// parsed.
			if( in == null )
			{
				throw new BGMessageException( "У модуля \"" + module.getTitle() + "\" нет дерева тарифа" );
			}
			config = XMLUtils.parseDocument( new InputSource( in ) );
		}
		// The children of the config's root are copied, not the root itself. importNode is needed
		// because they belong to another Document, and true brings their subtrees along.
		for( Node node = config.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling() )
		{
			rootNode.appendChild( rootNode.getOwnerDocument().importNode( node, true ) );
		}

		int treeId;
		try( TariffPlanDao tariffPlanDao = new TariffPlanDao( con ) )
		{
			treeId = tariffPlanDao.getTariffPlanTreeId( getIntParameter( "tpid", 0 ) );
		}
		// tpid defaults to 0. A tree id of 0 or less is treated as a plan that was not found.
		if( treeId <= 0 )
		{
			throw new BGMessageException( "Тарифный план не найден" );
		}
		// Called only to create an empty module tree when the plan has none yet. The id is not
		// kept here, because getModuleTree writes it into mtree itself.
		builder.getModuleTreeId( treeId, mid );
		builder.getModuleTree( treeId, mid, createElement( rootNode, "mtree" ) );
	}
}
