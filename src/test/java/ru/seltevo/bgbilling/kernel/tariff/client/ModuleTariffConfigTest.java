package ru.seltevo.bgbilling.kernel.tariff.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.seltevo.bgbilling.client.TestClient.click;
import static ru.seltevo.bgbilling.client.TestClient.dialog;
import static ru.seltevo.bgbilling.client.TestClient.doubleClick;
import static ru.seltevo.bgbilling.client.TestClient.edt;
import static ru.seltevo.bgbilling.client.TestClient.find;
import static ru.seltevo.bgbilling.client.TestClient.later;
import static ru.seltevo.bgbilling.client.TestClient.message;
import static ru.seltevo.bgbilling.client.TestClient.waitFor;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.BGClient;
import ru.seltevo.bgbilling.client.TestClient;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

import seltevo.billing.server.ActionServletTest;

/**
 * The tariff tree in the client: the tab opened from the menu loads the kernel's tree of a new plan
 * with the program's config (tariff.xml) and makes it with its root; a contract-face filter is
 * added under the root, double-clicked, set to "ur" and saved, and the tree read back holds it. The
 * root and another tree's nodes are not edited.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
public class ModuleTariffConfigTest
{
	@AfterEach
	void close()
		throws Exception
	{
		// Dialogs a test leaves open are closed, so the next test finds its own dialog by title.
		TestClient.closeDialogs();
	}

	/** Opens the tree tab and in it the plan's tree of the kernel. */
	static TariffTree open( String plan )
		throws Exception
	{
		// Waits until the combo box lists the plan. setData reloads the plans through later, so a
		// plan made just before may not be listed yet.
		TariffTree tab = TestClient.open( TariffTree.TAB_ID, TariffTree.class );
		JTree tree = find( tab, JTree.class, null );
		// the plans are read again: this one is new
		later( tab::setData );
		JComboBox<?> plans = find( tab, JComboBox.class, "plan" );
		JComboBox<?> modules = find( tab, JComboBox.class, "module" );
		waitFor( () -> {
			for( int i = 0; i < plans.getItemCount(); i++ )
			{
				if( plan.equals( ((IdTitle)plans.getItemAt( i )).getTitle() ) )
				{
					plans.setSelectedIndex( i );
					for( int j = 0; j < modules.getItemCount(); j++ )
					{
						// Module id 0 picks the kernel's tree.
						if( ((IdTitle)modules.getItemAt( j )).getId() == 0 )
						{
							modules.setSelectedIndex( j );
						}
					}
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
		// Read on the event thread, because the tree model is Swing state.
		return edt( () -> {
			List<String> result = new ArrayList<>();
			collect( (TariffTreeNode)tree.getModel().getRoot(), result );
			return result;
		} );
	}

	private static void collect( TariffTreeNode node, List<String> result )
		throws Exception
	{
		// Every node's view is taken to be a JLabel; any other view fails with ClassCastException.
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
		int planId = TestServer.admin( TariffService.class ).tariffPlanUpdate( new TariffPlan().setTitle( "MT-plan" ) );
		BGClient client = TestClient.client();
		TariffTree tab = open( "MT-plan" );
		JTree tree = find( tab, JTree.class, null );
		// A new plan's tree holds only its root.
		assertEquals( List.of( "Тариф" ), views( tree ) );

		// the root is not edited; a face filter is added under it
		edt( () -> {
			tree.setSelectionRow( 0 );
			return null;
		} );
		click( client.getContentPane(), "tab.edit" );
		assertEquals( "Узел \"Тариф\" не редактируется", message() );
		click( client.getContentPane(), "tab.new" );
		// The added node is row 1, under the root at row 0. JTree.getRowBounds returns null until
		// that row exists, so waitFor keeps retrying.
		Rectangle row = waitFor( () -> edt( () -> {
			tree.setSelectionRow( 1 );
			return tree.getRowBounds( 1 );
		} ) );
		// The 5-pixel offset keeps the double click inside the row.
		doubleClick( tree, row.x + 5, row.y + 5 );
		JDialog editor = dialog( "Узел: Лицо договора" );
		edt( () -> {
			for( JRadioButton button : TestClient.findAll( editor, JRadioButton.class, null ) )
			{
				// Exactly one button ends up selected, the one labelled "юридическое"; all others
				// are cleared.
				button.setSelected( "юридическое".equals( button.getText() ) );
			}
			return null;
		} );
		click( editor, "ok" );
		waitFor( () -> !editor.isShowing() );

		// the tree read back
		Element data = ActionServletTest.ok( "tariff", "ModuleTariffTree", "tpid", String.valueOf( planId ), "mid", "0" );
		// Sorted, so the XML order of items does not matter. The root has empty data, hence the
		// trailing space in "root ".
		assertEquals( List.of( "face {\"faceType\":\"ur\"}", "root " ), XMLUtils.selectElements( data, "/data/mtree/item" ).stream()
			.map( item -> item.getAttribute( "type" ) + " " + item.getAttribute( "data" ) ).sorted().toList() );

		// a node is written only in its own module tree
		String face = XMLUtils.selectText( data, "/data/mtree/item[@type='face']/@id" );
		// One more than this tree's id is a module tree that does not hold the face node.
		int other = Integer.parseInt( XMLUtils.selectText( data, "/data/mtree/@id" ) ) + 1;
		assertEquals( "Узел " + face + " не найден в дереве модуля " + other,
					  ActionServletTest.error( "tariff", "UpdateModuleTariffTreeNode", "mtree", String.valueOf( other ), "id", face, "data", "{}" ) );
	}
}
