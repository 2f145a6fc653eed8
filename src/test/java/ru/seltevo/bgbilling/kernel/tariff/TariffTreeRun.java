package ru.seltevo.bgbilling.kernel.tariff;

import java.sql.Connection;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.AbstractTariffRequest;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.ServiceCost;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffContext;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffModuleTree;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeCache;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TreeContext;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Run on the server by DynamicCodeService.run with the arguments: a tariff plan, then contracts.
 * Loads the tests' module tree of the plan (TariffTreeTest.module) through TariffTreeCache and
 * prints, for each contract, "contract: service=cost,..." of the costs its request collected on the
 * tree.
 */
public class TariffTreeRun
{
	/**
	 * args[0] is the plan and each later argument a contract, printed one line per contract.
	 */
	public static void main( String[] args )
		throws Exception
	{
		Connection con = ServerContext.get().getConnection();
		int treeId = new TariffPlanDao( con ).getTariffPlanTreeId( Integer.parseInt( args[0] ) );
		// The module id and "call" must match what TariffTreeTest.module registers, or no tree of
		// the plan is found.
		TariffModuleTree tree = TariffTreeCache.getInstance().getModuleTree( con, treeId, TariffTreeTest.MODULE, "call" ).get();
		for( int i = 1; i < args.length; i++ )
		{
			// A fresh request and fresh contexts for each contract keep costs from carrying over
			// to the next one.
			AbstractTariffRequest<ServiceCost> request = new AbstractTariffRequest<>( ContractDao.getContract( con, Integer.parseInt( args[i] ) ) );
			tree.getRootNode().execute( null, request, new TariffContext(), new TreeContext(), ThreadContext.get() );
			// Prints e.g. "5: 1=10,3=30", in the order the nodes added their costs; nothing
			// follows the colon when no node matched.
			System.out.println( args[i] + ": " + request.getCosts().stream().map( c -> c.getServiceId() + "=" + c.getCost() ).collect( Collectors.joining( "," ) ) );
		}
	}

	/**
	 * Adds the cost "cost" of the service "sid" of its data to the request.
	 */
	public static class Cost
		extends TariffTreeNode<AbstractTariffRequest<ServiceCost>, TariffContext, TreeContext, ThreadContext>
	{
		public Cost( int id, ParameterMap parameterMap )
		{
			super( id, parameterMap );
		}

		@Override
		protected int executeImpl( Long treeNodeId, Long parentTreeNodeId, AbstractTariffRequest<ServiceCost> req, TariffContext context, TreeContext treeContext,
								   ThreadContext workerContext )
		{
			// A missing sid becomes 0 and a missing cost becomes null.
			req.getCosts().add( new ServiceCost( parameterMap.getInt( "sid", 0 ), parameterMap.getBigDecimal( "cost", null ) ) );
			return 1;
		}
	}
}
