package ru.seltevo.bgbilling.kernel.tariff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.create;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage.RunMessageType;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessorTest;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlanSearchParameters;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.IdTitle;

public class TariffTreeTest
{
	/** The tests' module: the call module, with the tests' tariff tree config (tariff.xml). */
	public static final int MODULE = 800;

	/**
	 * The tests' module, registered once.
	 */
	public static synchronized int module()
		throws Exception
	{
		// The method is synchronized and checks first, so tests running at the same time register
		// the module only once.
		if( TestServer.query( "SELECT id FROM module WHERE id=?", MODULE ).isEmpty() )
		{
			RadiusProcessorTest.module( MODULE, "call", "seltevo.billing.server.call" );
		}
		return MODULE;
	}

	/**
	 * Runs the class on the server through DynamicCodeService.run and returns the lines it printed;
	 * an error it printed fails the test.
	 */
	public static List<String> run( Class<?> runner, Object... args )
		throws Exception
	{
		List<RunMessage> messages = TestServer.admin( DynamicCodeService.class )
			.run( runner.getName(), Arrays.stream( args ).map( String::valueOf ).toArray( String[]::new ) );
		// Comparing with an empty list shows every error text in the failure.
		assertEquals( List.of(), messages.stream().filter( m -> m.getType() == RunMessageType.ERR ).map( RunMessage::getText ).toList() );
		// One message can hold several lines, so each is split into separate entries.
		return messages.stream().filter( m -> m.getType() == RunMessageType.OUT ).flatMap( m -> m.getText().lines() ).toList();
	}

	/**
	 * A plan with the tests' module tree 'mtree': a root with three contract-face filters, for a
	 * person, for an organisation and one without its face type (a person's by default), each over
	 * a cost node.
	 */
	public static int plan( String title, int mtree )
		throws Exception
	{
		int planId = TestServer.admin( TariffService.class ).tariffPlanUpdate( new TariffPlan().setTitle( title ) );
		TestServer.sql( "INSERT INTO module_tariff_tree (id, mid, tree_id, lm) SELECT ?, ?, tree_id, 1 FROM tariff_plan WHERE id=?", mtree, module(), planId );
		// Node ids run from mtree * 10 to mtree * 10 + 6, e.g. 8010 to 8016 for 801. Each plan
		// needs its own mtree so these don't collide.
		int node = mtree * 10;
		// The cost data comes in two forms, "sid&1%cost&10" and JSON, and both must yield sid and
		// cost. The face node '{}' counts as a person's.
		TestServer.sql( "INSERT INTO mtree_node (id, parent_node, mtree_id, type, data, pos) VALUES"
						+ " (?, 0, ?, 'root', '', 0),"
						+ " (?, ?, ?, 'face', '{\"faceType\":\"fiz\"}', 1), (?, ?, ?, 'cost', 'sid&1%cost&10', 0),"
						+ " (?, ?, ?, 'face', '{\"faceType\":\"ur\"}', 2), (?, ?, ?, 'cost', 'sid&2%cost&20', 0),"
						+ " (?, ?, ?, 'face', '{}', 3), (?, ?, ?, 'cost', '{\"sid\":\"3\",\"cost\":\"30\"}', 0)",
						node, mtree,
						node + 1, node, mtree, node + 2, node + 1, mtree,
						node + 3, node, mtree, node + 4, node + 3, mtree,
						node + 5, node, mtree, node + 6, node + 5, mtree );
		return planId;
	}

	@Test
	public void faceFilter()
		throws Exception
	{
		ContractService contracts = TestServer.admin( ContractService.class );
		int planId = plan( "TT-plan", 801 );
		int person = create( contracts, "TT-person" );
		int organisation = create( contracts, "TT-organisation" );
		contracts.contractFaceUpdate( person, ContractFace.FIZIC );
		contracts.contractFaceUpdate( organisation, ContractFace.JURIDIC );

		// The person gets both the person branch and the branch without a face type; the
		// organisation gets only its own branch.
		assertEquals( List.of( person + ": 1=10,3=30", organisation + ": 2=20" ), run( TariffTreeRun.class, planId, person, organisation ) );
	}

	@Test
	public void modules()
		throws Exception
	{
		TariffService service = TestServer.admin( TariffService.class );
		plan( "TM-tree", 802 );
		service.tariffPlanUpdate( new TariffPlan().setTitle( "TM-empty" ) );
		// the kernel by the program's config, the call modules by the tests' one (RadiusProcessorTest adds its own)
		assertEquals( List.of( MODULE + " call", "0 Ядро" ), service.tariffModulesList().stream().map( m -> m.getId() + " " + m.getTitle() )
			.filter( m -> !m.matches( "90\\d call" ) ).toList() );
		assertEquals( List.of( "TM-tree" ), service.searchTariffPlans( new TariffPlanSearchParameters().setModuleIds( List.of( MODULE ) ), null, null ).getList().stream()
			.map( IdTitle::getTitle ).filter( t -> t.startsWith( "TM-" ) ).toList() );
	}
}
