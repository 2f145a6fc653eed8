package ru.seltevo.bgbilling.kernel.tariff.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.seltevo.bgbilling.client.TestClient.click;
import static ru.seltevo.bgbilling.client.TestClient.dialog;
import static ru.seltevo.bgbilling.client.TestClient.edt;
import static ru.seltevo.bgbilling.client.TestClient.find;
import static ru.seltevo.bgbilling.client.TestClient.later;
import static ru.seltevo.bgbilling.client.TestClient.message;
import static ru.seltevo.bgbilling.client.TestClient.waitFor;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.create;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.TestClient;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.tariff.TariffTreeRun;
import ru.seltevo.bgbilling.kernel.tariff.TariffTreeTest;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.IdTitle;

import seltevo.billing.server.ActionServletTest;

/**
 * The tariff tree in the client: the tab opened from the menu loads the kernel's tree of a plan
 * with its config (tariff.xml of the tests: the client's node classes), shows the contract-face
 * filters by their face and edits one; the server's tree then costs by the new face. A plan
 * without the module's tree gets one with its root; the root and another tree's nodes are not
 * edited.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ModuleTariffConfigTest
{
	@AfterEach
	void close()
		throws Exception
	{
		TestClient.closeDialogs();
	}

	/** Opens the tree tab and in it the plan's tree of the kernel. */
	static TariffTree open( String plan )
		throws Exception
	{
		TariffTree tab = TestClient.open( TariffTree.TAB_ID, TariffTree.class );
		JTree tree = find( tab, JTree.class, null );
		// the plans are read again: this one is new
		later( tab::setData );
		JComboBox<?> plans = find( tab, JComboBox.class, "plan" );
		waitFor( () -> {
			for( int i = 0; i < plans.getItemCount(); i++ )
			{
				if( plan.equals( ((IdTitle)plans.getItemAt( i )).getTitle() ) )
				{
					plans.setSelectedIndex( i );
					find( tab, JComboBox.class, "module" ).setSelectedIndex( 0 );
					((DefaultTreeModel)tree.getModel()).setRoot( null );
					return true;
				}
			}
			return false;
		} );
		click( tab, "open" );
		waitFor( () -> tree.getModel().getRoot() != null );
		return tab;
	}

	/** The tree's nodes, depth first, as "view text". */
	static List<String> views( JTree tree )
		throws Exception
	{
		return edt( () -> {
			List<String> result = new ArrayList<>();
			collect( (TariffTreeNode)tree.getModel().getRoot(), result );
			return result;
		} );
	}

	private static void collect( TariffTreeNode node, List<String> result )
		throws Exception
	{
		result.add( ((JLabel)node.getView()).getText() );
		for( int i = 0; i < node.getChildCount(); i++ )
		{
			collect( (TariffTreeNode)node.getChildAt( i ), result );
		}
	}

	@Test
	public void faceFilter()
		throws Exception
	{
		int planId = TariffTreeTest.plan( "MT-plan", 811 );
		ContractService contracts = TestServer.admin( ContractService.class );
		int person = create( contracts, "MT-person" );
		contracts.contractFaceUpdate( person, ContractFace.FIZIC );
		assertEquals( List.of( person + ": 1=10" ), TariffTreeTest.run( TariffTreeRun.class, planId, person ) );

		BGClient client = TestClient.client();
		TariffTree tab = open( "MT-plan" );
		JTree tree = find( tab, JTree.class, null );
		assertEquals( List.of( "Тариф", "Лицо договора: физическое", "Стоимость: sid&1%cost&10", "Лицо договора: юридическое", "Стоимость: sid&2%cost&20",
							   "Лицо договора: юридическое", "Стоимость: {\"sid\":\"3\",\"cost\":\"30\"}" ), views( tree ) );

		// the first filter becomes one for an organisation
		edt( () -> {
			tree.setSelectionPath( new TreePath( new Object[] { tree.getModel().getRoot(), ((TariffTreeNode)tree.getModel().getRoot()).getChildAt( 0 ) } ) );
			return null;
		} );
		click( client.getContentPane(), "tab.edit" );
		JDialog editor = dialog( "Узел: Лицо договора" );
		edt( () -> {
			for( JRadioButton button : TestClient.findAll( editor, JRadioButton.class, null ) )
			{
				button.setSelected( "юридическое".equals( button.getText() ) );
			}
			return null;
		} );
		click( editor, "ok" );
		waitFor( () -> !editor.isShowing() );

		assertEquals( "Лицо договора: юридическое", views( tree ).get( 1 ) );
		assertEquals( List.of( "{\"faceType\":\"ur\"}" ), ActionServletTest.rows( "SELECT data FROM mtree_node WHERE id=?", 8111 ) );
		assertEquals( List.of( person + ": " ), TariffTreeTest.run( TariffTreeRun.class, planId, person ) );
	}

	@Test
	public void newTreeAndRefusals()
		throws Exception
	{
		int planId = TestServer.admin( TariffService.class ).tariffPlanUpdate( new TariffPlan().setTitle( "MT-empty" ) );
		BGClient client = TestClient.client();
		TariffTree tab = open( "MT-empty" );
		JTree tree = find( tab, JTree.class, null );
		assertEquals( List.of( "Тариф" ), views( tree ) );
		assertEquals( List.of( "root" ), ActionServletTest.rows( "SELECT n.type FROM mtree_node n JOIN module_tariff_tree m ON m.id=n.mtree_id"
																 + " JOIN tariff_plan p ON p.tree_id=m.tree_id WHERE p.id=? AND m.mid=0", planId ) );

		// the root is not edited
		edt( () -> {
			tree.setSelectionRow( 0 );
			return null;
		} );
		click( client.getContentPane(), "tab.edit" );
		assertEquals( "Узел \"Тариф\" не редактируется", message() );

		// a node is written only in its own module tree
		assertEquals( "Узел 8111 не найден в дереве модуля 1", ActionServletTest.error( "tariff", "UpdateModuleTariffTreeNode", "mtree", "1", "id", "8111", "data", "{}" ) );
	}
}
