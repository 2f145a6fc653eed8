/*
 * Calls TariffService as the admin on the test server to check plans, plan filters, groups, tariff
 * variables and their values, variable list items and labels, reading each write back through the
 * service. Each test prefixes its titles and compares only titles with that prefix, sorted,
 * because other rows may exist on the shared server. The listener tests register handlers on the
 * EventProcessor singleton, either to record events the service raises or to answer its queries.
 */
package ru.seltevo.bgbilling.kernel.tariff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.CrossComponentQueryEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlanSearchParameters;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.bgbilling.kernel.tariff.common.event.TariffVarModifiedEvent;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class TariffServiceTest
{
	/**
	 * The titles are sorted, so assertions don't depend on the order the server returns; an empty
	 * prefix keeps every title.
	 */
	static List<String> titles( List<? extends IdTitle> items, String prefix )
	{
		return items.stream().map( IdTitle::getTitle ).filter( t -> t.startsWith( prefix ) ).sorted().toList();
	}

	/**
	 * Passes null for the other two arguments and returns all matching titles, sorted.
	 */
	static List<String> search( TariffService service, TariffPlanSearchParameters parameters )
		throws Exception
	{
		return titles( service.searchTariffPlans( parameters, null, null ).getList(), "" );
	}

	@Test
	public void plans()
		throws Exception
	{
		TariffService service = TestServer.admin( TariffService.class );
		// basic gets a comment and a label filter to read back; old is created only to be deleted.
		int basic = service.tariffPlanUpdate( new TariffPlan().setTitle( "TP-Базовый" ).setUsed( true ).setComment( "первый" ).setFilterContractLabelIds( List.of( 3, 4 ) ) );
		int night = service.tariffPlanUpdate( new TariffPlan().setTitle( "TP-Ночной(2)" ) );
		int old = service.tariffPlanUpdate( new TariffPlan().setTitle( "TP-Старый" ).setUsed( true ) );

		TariffPlan plan = service.tariffPlanGet( basic );
		assertEquals( "первый", plan.getComment() );
		assertEquals( List.of( 3, 4 ), plan.getFilterContractLabelIds() );
		// With no web title set, the plan read back has its title as its web title.
		assertEquals( "TP-Базовый", plan.getTitleWeb() );
		// Here the web title is set separately, and the read-back keeps it rather than the new
		// title.
		service.tariffPlanUpdate( plan.setTitle( "TP-Базовый 2" ).setTitleWeb( "Базовый" ).setUseTitleInWeb( false ) );
		assertEquals( "Базовый", service.tariffPlanGet( basic ).getTitleWeb() );
		service.tariffPlanDelete( old );
		// A deleted plan reads back as null rather than throwing.
		assertNull( service.tariffPlanGet( old ) );

		assertEquals( List.of( "TP-Базовый 2", "TP-Ночной(2)" ), titles( service.tariffPlanTitles(), "TP-" ) );
		assertEquals( List.of( "TP-Базовый 2", "TP-Ночной(2)" ), titles( service.tariffPlanList( List.of(), -1, null ), "TP-" ) );
		// The id of the deleted plan is skipped, so only night's title comes back.
		assertEquals( List.of( "TP-Ночной(2)" ), titles( service.tariffPlanTitlesByIds( List.of( night, old ) ), "" ) );

		// A page of one gives one row, while the record count still reports both matches. The
		// lowercase mask still finds the titles that start with "TP-".
		SearchResult<TariffPlan> page = service.searchTariffPlans( new TariffPlanSearchParameters().setTitleMask( "^tp-" ), null, new Page( 1, 1 ) );
		assertEquals( 1, page.getList().size() );
		assertEquals( 2, page.getPage().getRecordCount() );
		// setShowActual(1) leaves TP-Базовый 2, the only remaining plan created with used set.
		assertEquals( List.of( "TP-Базовый 2" ), search( service, new TariffPlanSearchParameters().setTitleMask( "^TP-" ).setShowActual( 1 ) ) );
		// not a regular expression: searched as a substring
		assertEquals( List.of( "TP-Ночной(2)" ), search( service, new TariffPlanSearchParameters().setTitleMask( "ночной(" ) ) );
		// A null plan surfaces as a BGException whose message carries the inner
		// NullPointerException's text.
		assertEquals( "java.lang.NullPointerException: TariffPlan is null!!!", assertThrows( BGException.class, () -> service.tariffPlanUpdate( null ) ).getMessage() );
	}

	@Test
	public void planFilter()
		throws Exception
	{
		TariffService service = TestServer.admin( TariffService.class );
		// The five plans cover no filter, face 1, face 2, label 7, and a contract title mask using
		// % as its wildcard.
		service.tariffPlanUpdate( new TariffPlan().setTitle( "TF-any" ) );
		service.tariffPlanUpdate( new TariffPlan().setTitle( "TF-person" ).setFilterFace( 1 ) );
		service.tariffPlanUpdate( new TariffPlan().setTitle( "TF-org" ).setFilterFace( 2 ) );
		service.tariffPlanUpdate( new TariffPlan().setTitle( "TF-label" ).setFilterContractLabelIds( List.of( 7 ) ) );
		service.tariffPlanUpdate( new TariffPlan().setTitle( "TF-mask" ).setFilterMask( "Д-%" ) );

		// With face 0, no labels and the title Д-1, the unfiltered plan, the mask plan and the
		// face-1 plan pass; the face-2 plan and the label plan don't.
		assertEquals( List.of( "TF-any", "TF-mask", "TF-person" ), titles( service.tariffPlanList( List.of(), 0, "Д-1" ), "TF-" ) );
		// With labels 5 and 7, face 1 and the title Ю-1, the label plan and the face-2 plan pass,
		// while the mask plan and the face-1 plan don't.
		assertEquals( List.of( "TF-any", "TF-label", "TF-org" ), titles( service.tariffPlanList( List.of( 5, 7 ), 1, "Ю-1" ), "TF-" ) );
		// With -1 and an empty title all five plans come back, including the label plan that the
		// first query left out with the same empty label list.
		assertEquals( List.of( "TF-any", "TF-label", "TF-mask", "TF-org", "TF-person" ), titles( service.tariffPlanList( List.of(), -1, "" ), "TF-" ) );
	}

	@Test
	public void groups()
		throws Exception
	{
		TariffService service = TestServer.admin( TariffService.class );
		int plan = service.tariffPlanUpdate( new TariffPlan().setTitle( "TG-plan" ) );
		TariffGroup group = new TariffGroup().setTitle( "TG-group" ).setDaysForward( 3 );
		// Adds the plan to the group with three null fields and a comment, and the group read back
		// lists the plan by title.
		group.addPlanList( plan, null, null, null, "с планом" );
		int id = service.tariffGroupUpdate( group );

		TariffGroup read = service.tariffGroupGet( id );
		assertEquals( 3, read.getDaysForward() );
		assertEquals( List.of( "TG-plan" ), titles( read.getPlanList(), "" ) );
		assertEquals( List.of( "TG-group" ), titles( service.tariffGroupList(), "TG-" ) );
		// Updating the group read back keeps its id, so the new title shows for the same group.
		service.tariffGroupUpdate( read.setTitle( "TG-group 2" ) );
		assertEquals( List.of( "TG-group 2" ), titles( service.tariffGroupTitles(), "TG-" ) );
		service.tariffGroupDelete( id );
		assertNull( service.tariffGroupGet( id ) );
	}

	@Test
	public void varsAndValues()
		throws Exception
	{
		// Collects the variable ids from each TariffVarModifiedEvent; a concurrent list keeps
		// additions made from any thread visible to the test.
		List<Integer> modified = new CopyOnWriteArrayList<>();
		EventProcessor.getInstance().addListener( ( e, ctx ) -> modified.add( e.getTariffVarId() ), TariffVarModifiedEvent.class );
		TariffService service = TestServer.admin( TariffService.class );
		int plan = service.tariffPlanUpdate( new TariffPlan().setTitle( "TV-plan" ) );
		int speed = service.tariffVarUpdate( new TariffVar().setTitle( "TV-speed" ).setTariffPlanId( plan ).setType( TariffVarType.NUMBER ).setDefaultValue( "10" ) );
		service.tariffVarUpdate( new TariffVar().setTitle( "TV-name" ).setTariffPlanId( plan ).setType( TariffVarType.STRING ) );
		// speed and name belong to the plan; other has no plan, so it never appears in the plan's
		// variable lists.
		service.tariffVarUpdate( new TariffVar().setTitle( "TV-other" ).setType( TariffVarType.NUMBER ) );

		assertEquals( List.of( "TV-speed" ), titles( service.tariffVars( TariffVarType.NUMBER, List.of( plan ) ), "" ) );
		// A null type returns every variable of the plan, while NUMBER above leaves only speed.
		assertEquals( List.of( "TV-name", "TV-speed" ), titles( service.tariffVars( null, List.of( plan ) ), "" ) );
		assertEquals( TariffVarType.NUMBER, service.tariffVarGet( speed ).getType() );

		// Key a is written twice and the second write replaces its value, so three keys remain.
		for( String[] value : new String[][] { { "a", "1" }, { "b", "2" }, { "c", "3" }, { "a", "5" } } )
		{
			service.tariffVarValueSet( new TariffVarValue().setTariffVarId( speed ).setKey( value[0] ).setValue( value[1] ) );
		}
		// The first page of two holds a=5 and b=2, and the record count is 3.
		SearchResult<TariffVarValue> values = service.tariffVarValues( speed, new Page( 1, 2 ) );
		assertEquals( List.of( "a=5", "b=2" ), values.getList().stream().map( v -> v.getKey() + "=" + v.getValue() ).toList() );
		assertEquals( 3, values.getPage().getRecordCount() );
		// Deleting by variable and key returns the number of rows removed, here 1.
		assertEquals( 1, service.tariffVarValueDelete( new TariffVarValue().setTariffVarId( speed ).setKey( "b" ) ) );

		// Deleting the variable also removes its remaining values, and by then a modified event
		// with its id has been recorded.
		assertEquals( 1, service.tariffVarDelete( speed ) );
		assertNull( service.tariffVarGet( speed ) );
		assertEquals( List.of(), service.tariffVarValues( speed, new Page( 1, 2 ) ).getList() );
		assertTrue( modified.contains( speed ) );
	}

	@Test
	public void varListItems()
		throws Exception
	{
		// Answers the cross-component query only for module 17 and the query
		// tariffVarListOptionItems, putting two items under the key inet.
		EventProcessor.getInstance().addListener( ( e, ctx ) -> {
			if( "tariffVarListOptionItems".equals( e.getQueryName() ) && e.getModuleId() == 17 )
			{
				e.setResult( "inet", List.of( new IdTitle( 1, "Опция 1" ), new IdTitle( 2, "Опция 2" ) ) );
			}
		}, CrossComponentQueryEvent.class );
		TariffService service = TestServer.admin( TariffService.class );
		// inet_option on module 17 gets the listener's items; the number type, or another module,
		// gets an empty list.
		assertEquals( List.of( "Опция 1", "Опция 2" ), titles( service.tariffVarListItems( 17, "inet_option" ), "" ) );
		assertEquals( List.of(), service.tariffVarListItems( 17, "number" ) );
		assertEquals( List.of(), service.tariffVarListItems( 18, "inet_option" ) );
	}

	@Test
	public void labels()
		throws Exception
	{
		TariffService service = TestServer.admin( TariffService.class );
		// city is a child of home; business is a root item.
		int home = service.updateTariffLabelTreeItem( new TariffLabelItem().setTitle( "TL-Дом" ) );
		int city = service.updateTariffLabelTreeItem( new TariffLabelItem().setTitle( "TL-Город" ).setParentId( home ) );
		int business = service.updateTariffLabelTreeItem( new TariffLabelItem().setTitle( "TL-Бизнес" ) );
		int plan = service.tariffPlanUpdate( new TariffPlan().setTitle( "TL-plan" ) );
		int plan2 = service.tariffPlanUpdate( new TariffPlan().setTitle( "TL-plan2" ) );
		// Sets the plan's labels to city and business; plan2 gets city alone.
		service.setTariffLabelTreeItemList( plan, List.of( new TariffLabelItem().setId( city ), new TariffLabelItem().setId( business ) ) );
		service.setTariffLabelTreeItemList( plan2, List.of( new TariffLabelItem().setId( city ) ) );

		assertEquals( Set.of( city, business ), service.getTariffLabelIds( plan ) );
		// Each item shows its title, its parent id (0 for a root) and whether the plan has it
		// selected. home is not selected, because only its child is.
		assertEquals( List.of( "TL-Бизнес 0 true", "TL-Город " + home + " true", "TL-Дом 0 false" ), service.getTariffLabelTreeItemList( plan ).stream()
			.filter( i -> i.getTitle().startsWith( "TL-" ) ).map( i -> i.getTitle() + " " + i.getParentId() + " " + i.isSelected() ).toList() );
		// Both plans carry city, so both are listed under it.
		assertEquals( List.of( "TL-plan", "TL-plan2" ), titles( service.getTariffListByLabelId( city ), "" ) );
		assertEquals( List.of( "TL-plan" ), search( service, new TariffPlanSearchParameters().setLabelIds( List.of( business ) ) ) );

		// Removing business drops it from the plan's labels and from the lookup of plans by label.
		service.removeTariffLabelTreeItem( business );
		assertEquals( Set.of( city ), service.getTariffLabelIds( plan ) );
		assertEquals( List.of(), service.getTariffListByLabelId( business ) );
		// Asked for plan 0, the tree lists the remaining items, and business is no longer among
		// them.
		assertEquals( List.of( "TL-Город", "TL-Дом" ), titles( service.getTariffLabelTreeItemList( 0 ), "TL-" ) );
	}
}
