/*
 * Exercises the contract tariff service on a test server as an admin: tariff rows and their
 * periods and events, customer plan changes and cancellations, tariff groups, tariff variables,
 * personal tariffs, counters read from a module tree, and the master-data wizard. Static helpers
 * create contracts, plans and groups through admin services. They also turn results into short
 * strings where dates are day offsets from today, so assertions hold whatever the run date. Server
 * state is shared, so each test uses its own title prefixes and filters by them. Settings a test
 * changes are reset in finally blocks, and listeners added to the global EventProcessor are not
 * removed, so each one checks the test's own contract id.
 */
package ru.seltevo.bgbilling.kernel.contract.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.create;
import static ru.seltevo.oss.kernel.directories.address.AddressServiceTest.fault;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.setting;
import static ru.seltevo.bgbilling.kernel.contract.status.ContractStatusServiceTest.date;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffChangeData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam.Mode;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.contract.api.server.ContractTariffMasterDataDefaultHandler;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffMasterDataHandler;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ChangeTariffByTaskEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffUpdateEvent;
import ru.seltevo.bgbilling.kernel.tariff.TariffTreeTest;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffBeforeUpdateEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffTreeNodeMetaData;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

public class ContractTariffServiceTest
{
	/**
	 * Converts a day offset from today into a Date through the status test's date helper; negative
	 * offsets lie in the past, so day( -30 ) is thirty days ago.
	 */
	static Date day( int days )
	{
		return date( LocalDate.now().plusDays( days ) );
	}

	static int contract( String title )
		throws Exception
	{
		// Creates the contract through the admin ContractService and returns its id.
		return create( TestServer.admin( ContractService.class ), title );
	}

	static int plan( String title )
		throws Exception
	{
		// Plans are saved as used; the customer test builds one plan without this flag to show
		// that such a plan is not offered for a change.
		return TestServer.admin( TariffService.class ).tariffPlanUpdate( new TariffPlan().setTitle( title ).setUsed( true ) );
	}

	/**
	 * A tariff group with the given plans, each available in it now.
	 */
	static int group( String title, int transferMode, int daysForward, int... plans )
		throws Exception
	{
		TariffGroup group = new TariffGroup().setTitle( title ).setTransferMode( transferMode ).setDaysForward( daysForward );
		for( int plan : plans )
		{
			group.addPlanList( plan, null, null, null, null );
		}
		return TestServer.admin( TariffService.class ).tariffGroupUpdate( group );
	}

	static ContractTariff tariff( int contractId, int planId, Date from, Date to )
	{
		// A null end gives an open period, which rows() prints with nothing after the two dots.
		return new ContractTariff().setContractId( contractId ).setTariffPlanId( planId ).setPeriod( new Period( from, to ) );
	}

	/** "plan from-to" of each tariff row of the contract, with days counted from today. */
	static List<String> rows( ContractTariffService service, int contractId, boolean hiddenClosed )
		throws Exception
	{
		// The fourth argument selects rows by entity id: 0 returns only rows bound to no entity,
		// so the row with entity 7 in job() is absent here. For example, an open row of plan 12
		// starting thirty days ago prints as "12 -30..".
		return service.contractTariffList( contractId, hiddenClosed, 0, 0 ).stream()
			.map( t -> t.getTariffPlanId() + " " + offset( t.getPeriod().getDateFrom() ) + ".." + offset( t.getPeriod().getDateTo() ) ).toList();
	}

	static String offset( Date date )
	{
		// A null date prints as an empty string so an open end reads "-30..". The count is taken
		// against today's date at call time.
		return date == null ? "" : String.valueOf( ChronoUnit.DAYS.between( LocalDate.now(), TimeUtils.convertDateToLocalDate( date ) ) );
	}

	static List<String> titles( List<? extends IdTitle> items, String prefix )
	{
		// The prefix filter drops items left on the shared server by other tests; an empty prefix
		// keeps every title.
		return items.stream().map( IdTitle::getTitle ).filter( t -> t.startsWith( prefix ) ).toList();
	}

	@Test
	public void job()
		throws Exception
	{
		ContractTariffService service = TestServer.admin( ContractTariffService.class );
		int contract = contract( "CT-job" );
		int basic = plan( "CT-basic" );
		int night = plan( "CT-night" );
		// A thread-safe list, so the listeners can append whatever thread delivers the events.
		List<String> events = new CopyOnWriteArrayList<>();
		// Only this contract's events are recorded, because the listener stays registered and
		// other tests fire the same event types.
		EventProcessor.getInstance().addListener( ( e, ctx ) -> {
			if( e.getContractId() == contract )
			{
				events.add( (e.isAdd() ? "add " : "update ") + e.getContractTariff().getTariffPlanId() );
			}
		}, ContractTariffUpdateEvent.class );
		EventProcessor.getInstance().addListener( ( e, ctx ) -> {
			if( e.getContractId() == contract )
			{
				events.add( "delete " + e.getContractTariffId() );
			}
		}, ContractTariffDeleteEvent.class );

		// The old row ends 31 days ago, the current one is open from 30 days ago, and the third is
		// bound to entity 7.
		int old = service.contractTariffUpdate( tariff( contract, basic, day( -60 ), day( -31 ) ).setComment( "прежний" ) );
		int current = service.contractTariffUpdate( tariff( contract, basic, day( -30 ), null ) );
		int entity = service.contractTariffUpdate( tariff( contract, night, day( -30 ), null ).setEntityId( 7 ) );
		// The entity row is left out by the entity filter 0, and hidden-closed mode drops the row
		// whose end is already past.
		assertEquals( List.of( basic + " -60..-31", basic + " -30.." ), rows( service, contract, false ) );
		assertEquals( List.of( basic + " -30.." ), rows( service, contract, true ) );
		assertEquals( List.of( entity ), service.contractTariffList( contract, false, 0, 7 ).stream().map( ContractTariff::getId ).toList() );

		// Saving a fetched row keeps its id, so the service reports an update carrying the new
		// plan, not an add, and the other row's comment is untouched.
		service.contractTariffUpdate( service.contractTariffGet( current ).setTariffPlanId( night ).setComment( "ночной" ) );
		assertEquals( "ночной", service.contractTariffGet( current ).getComment() );
		assertEquals( "прежний", service.contractTariffGet( old ).getComment() );
		service.contractTariffDelete( old );
		assertEquals( List.of( night + " -30.." ), rows( service, contract, false ) );
		// Three adds, one for each saved row including the entity row, then the update, then the
		// delete event carrying the removed row's id.
		assertEquals( List.of( "add " + basic, "add " + basic, "add " + night, "update " + night, "delete " + old ), events );

		// A period whose end lies before its start is refused, and the unchanged row list shows
		// that nothing was stored.
		assertEquals( "Некорректно указан период!", fault( () -> service.contractTariffUpdate( tariff( contract, basic, day( 5 ), day( 1 ) ) ) ) );
		assertEquals( List.of( night + " -30.." ), rows( service, contract, false ) );
	}

	@Test
	public void closedPeriodAndBeforeUpdate()
		throws Exception
	{
		ContractTariffService service = TestServer.admin( ContractTariffService.class );
		int contract = contract( "CT-closed" );
		int basic = plan( "CT-closed-plan" );
		int id = service.contractTariffUpdate( tariff( contract, basic, day( -20 ), null ) );

		// Sets the closed-period date to ten days ago in dd.MM.yyyy form; the row starts twenty
		// days ago, so its start lies inside the closed period.
		setting( "closed.period.1.date", LocalDate.now().minusDays( 10 ).format( java.time.format.DateTimeFormatter.ofPattern( "dd.MM.yyyy" ) ) );
		try
		{
			// Moving the start from -20 to -15 changes the closed part of the row, so it is
			// refused, and so is deleting a row that reaches into that period.
			assertTrue( fault( () -> service.contractTariffUpdate( service.contractTariffGet( id ).setPeriod( new Period( day( -15 ), null ) ) ) ).startsWith( "Изменение в закрытом периоде" ) );
			assertTrue( fault( () -> service.contractTariffDelete( id ) ).startsWith( "Удаление в закрытом периоде" ) );
			// the end moved after the closed date is allowed
			service.contractTariffUpdate( service.contractTariffGet( id ).setPeriod( new Period( day( -20 ), day( -1 ) ) ) );
		}
		finally
		{
			// Clearing the setting in finally keeps later tests from being blocked by the closed
			// period.
			setting( "closed.period.1.date", null );
		}

		// A before-update listener vetoes the save by setting an error; the service then fails
		// with that text.
		EventProcessor.getInstance().addListener( ( e, ctx ) -> {
			if( e.getContractId() == contract && e.getContractTariff().getTariffPlanId() != basic )
			{
				e.setError( "Только базовый" );
			}
		}, ContractTariffBeforeUpdateEvent.class );
		// The second plan is created inside the lambda, so it is created only when fault runs the
		// call.
		assertEquals( "Только базовый", fault( () -> service.contractTariffUpdate( tariff( contract, plan( "CT-closed-other" ), day( 0 ), null ) ) ) );
		// Only the first row exists, which shows the vetoed row was never stored.
		assertEquals( 1, service.contractTariffList( contract, false, 0, 0 ).size() );
	}

	@Test
	public void customerChangeAndCancel()
		throws Exception
	{
		ContractTariffService service = TestServer.admin( ContractTariffService.class );
		int contract = contract( "CT-customer" );
		int other = contract( "CT-customer-other" );
		int basic = plan( "CT-cust-basic" );
		int fast = plan( "CT-cust-fast" );
		// Saved without the used flag, unlike the plans from plan().
		int unused = TestServer.admin( TariffService.class ).tariffPlanUpdate( new TariffPlan().setTitle( "CT-cust-unused" ) );
		int foreign = plan( "CT-cust-foreign" );
		// Transfer mode 1 with three days forward; the group holds both plans of the change and
		// the unused one.
		int group = group( "CT-cust-group", 1, 3, basic, fast, unused );
		int from = service.contractTariffUpdate( tariff( contract, basic, day( -10 ), null ).setTariffGroupId( group ) );

		// The map is keyed by the row a change would start from; basic is absent as the current
		// plan and the unused plan is absent too, leaving only fast.
		assertEquals( Map.of( from, List.of( fast ) ), service.contractTariffChangeAvailableMap( contract ).getMap() );
		List<Date> dates = service.contractTariffChangeAvailableDateList( contract, group, basic, fast );
		// With three days forward the change may start today, tomorrow or the day after: offsets
		// 0, 1 and 2.
		assertEquals( List.of( "0", "1", "2" ), dates.stream().map( ContractTariffServiceTest::offset ).toList() );
		assertEquals( "Целевой тариф не из указанной группы.", fault( () -> service.contractTariffChangeAvailableDateList( contract, group, basic, foreign ) ) );

		ContractTariffChangeData change = new ContractTariffChangeData().setFromContractTariffId( from ).setTariffGroupId( group ).setToTariffPlanId( fast ).setFromDate( day( 2 ) );
		// A contract may not change a row that belongs to another contract.
		assertEquals( "Недопустимый аргумент", fault( () -> service.contractTariffChangeByCustomer( other, change ) ) );
		// the target is checked against the group of the customer's tariff, not against the one the request names
		int foreignGroup = group( "CT-cust-foreign-group", 1, 3, foreign );
		assertEquals( "Целевой тариф не из указанной группы.", fault( () -> service.contractTariffChangeByCustomer( contract, new ContractTariffChangeData()
			.setFromContractTariffId( from ).setTariffGroupId( foreignGroup ).setToTariffPlanId( foreign ).setFromDate( day( 2 ) ) ) ) );
		// A successful change returns null and splits the row: basic now ends on day 1 and fast
		// starts on day 2.
		assertNull( service.contractTariffChangeByCustomer( contract, change ) );
		assertEquals( List.of( basic + " -10..1", fast + " 2.." ), rows( service, contract, false ) );
		// Index 1 is the new fast row, as the order in the previous assertion shows.
		int to = service.contractTariffList( contract, false, 0, 0 ).get( 1 ).getId();
		// The new row links back to the row it replaced; cancelling relies on this link.
		assertEquals( from, service.contractTariffGet( to ).getReplacedFromContractTariffId() );
		// Only the row created by the change may be cancelled by the customer.
		assertEquals( List.of( "CT-cust-basic false", "CT-cust-fast true" ),
					  service.contractTariffEntryList( contract, null, 0, 0 ).stream().map( e -> e.getTitle() + " " + e.isCanCancel() ).toList() );
		// the replaced row may be replaced once only
		assertEquals( "java.sql.SQLException: Дублирование смены тарифа", fault( () -> service.contractTariffChangeByCustomer( contract, change ) ) );

		// A row of this contract cannot be cancelled on behalf of another contract.
		assertEquals( "Это не ваш тариф", fault( () -> service.contractTariffCancelByCustomer( other, to ) ) );
		// The original row has no replaced-from link, so there is nothing to restore and the
		// cancel fails.
		assertEquals( "Нет информации на что отменять", fault( () -> service.contractTariffCancelByCustomer( contract, from ) ) );
		// Cancelling removes the fast row and reopens the basic row, leaving it open from -10.
		assertNull( service.contractTariffCancelByCustomer( contract, to ) );
		assertEquals( List.of( basic + " -10.." ), rows( service, contract, false ) );

		// a change from the first day of the row replaces the whole row
		int future = service.contractTariffUpdate( tariff( other, basic, day( 5 ), null ).setTariffGroupId( group ) );
		// The row starts on day 5 and the change starts on day 5, so no part of basic is left.
		service.contractTariffChangeByCustomer( other, new ContractTariffChangeData().setFromContractTariffId( future ).setTariffGroupId( group ).setToTariffPlanId( fast ).setFromDate( day( 5 ) ) );
		assertEquals( List.of( fast + " 5.." ), rows( service, other, false ) );

		// a change that has begun is not cancelled
		int third = contract( "CT-customer-third" );
		int started = service.contractTariffUpdate( tariff( third, basic, day( -10 ), null ).setTariffGroupId( group ) );
		// A change starting today makes the new row active at once.
		service.contractTariffChangeByCustomer( third, new ContractTariffChangeData().setFromContractTariffId( started ).setTariffGroupId( group ).setToTariffPlanId( fast ).setFromDate( day( 0 ) ) );
		int today = service.contractTariffList( third, false, 0, 0 ).get( 1 ).getId();
		// The new row starts today, which counts as already started.
		assertEquals( "Тариф уже начал действовать, отмена невозможна", fault( () -> service.contractTariffCancelByCustomer( third, today ) ) );

		// a handler that makes the change itself answers the customer
		EventProcessor.getInstance().addListener( ( e, ctx ) -> {
			// Only this contract's task events are handled; the listener marks the event processed
			// and sets the answer text.
			if( e.getContractId() == contract )
			{
				e.setMessage( "Смена с " + offset( e.getDate() ) + " принята" );
				e.setProcessed( true );
			}
		}, ChangeTariffByTaskEvent.class );
		// The change date is day 2, so the message reads offset 2; the service returns this text
		// and leaves the rows as they were, as the next check shows.
		assertEquals( "Смена с 2 принята", service.contractTariffChangeByCustomer( contract, change ) );
		assertEquals( List.of( basic + " -10.." ), rows( service, contract, false ) );
	}

	@Test
	public void tariffGroups()
		throws Exception
	{
		ContractTariffService service = TestServer.admin( ContractTariffService.class );
		int contract = contract( "CT-groups" );
		int second = contract( "CT-groups-2" );
		int basic = plan( "CT-grp-basic" );
		int fast = plan( "CT-grp-fast" );
		// Transfer mode 3 with sixty days forward; each group holds a single plan.
		int group = group( "CT-grp-group", 3, 60, basic );
		int other = group( "CT-grp-other", 3, 60, fast );

		// A new contract has no tariff group.
		assertNull( service.contractTariffGroupGet( contract ) );
		service.contractTariffGroupSet( contract, group );
		service.contractTariffGroupSet( contract, other );
		// Setting a second group replaces the first instead of adding to it.
		assertEquals( other, service.contractTariffGroupGet( contract ).getTariffGroupId() );

		// The list begins with two special entries before the real groups; the filter keeps them
		// and this test's groups.
		assertEquals( List.of( "<по умолчанию>", "<не установлена>", "CT-grp-group", "CT-grp-other" ), titles( service.contractTariffGroupList( contract ), "" ).stream()
			.filter( t -> t.startsWith( "<" ) || t.startsWith( "CT-grp-" ) ).toList() );
		// With this setting the list starts with the not-set entry and has no default entry.
		setting( "contract.tariff.group", "noSet,all" );
		try
		{
			assertEquals( "<не установлена>", service.contractTariffGroupList( contract ).get( 0 ).getTitle() );
			assertEquals( List.of(), titles( service.contractTariffGroupList( contract ), "<по умолчанию>" ) );
		}
		finally
		{
			setting( "contract.tariff.group", null );
		}

		// plans to choose from: the contract's group (-1), or all (0); the current plan always
		assertEquals( List.of( "CT-grp-fast" ), titles( service.contractTariffListByParam( contract, 0, -1, true, false, -1 ), "CT-grp-" ) );
		assertEquals( List.of( "CT-grp-basic", "CT-grp-fast" ), titles( service.contractTariffListByParam( contract, basic, -1, true, true, -1 ), "CT-grp-" ) );
		assertEquals( List.of( "CT-grp-basic", "CT-grp-fast" ), titles( service.contractTariffListByParam( contract, 0, -1, true, false, 0 ), "CT-grp-" ) );

		// Two rows of different plans on the second contract let the group operation be checked
		// per plan.
		int basicRow = service.contractTariffUpdate( tariff( second, basic, day( 0 ), null ) );
		int fastRow = service.contractTariffUpdate( tariff( second, fast, day( 0 ), null ) );
		// Contracts are given as comma-separated ids; the "tariff" mode sets the group only on
		// rows of the given plan, so the fast row keeps group 0.
		service.groupOperationSetTariffGroup( contract + "," + second, "tariff", basic, group );
		assertEquals( group, service.contractTariffGet( basicRow ).getTariffGroupId() );
		assertEquals( 0, service.contractTariffGet( fastRow ).getTariffGroupId() );
		// The "group" mode sets the contract-level group of every listed contract; the plan
		// argument is 0 here.
		service.groupOperationSetTariffGroup( contract + "," + second, "group", 0, group );
		assertEquals( group, service.contractTariffGroupGet( contract ).getTariffGroupId() );
		assertEquals( group, service.contractTariffGroupGet( second ).getTariffGroupId() );
	}

	@Test
	public void tariffVars()
		throws Exception
	{
		ContractTariffService service = TestServer.admin( ContractTariffService.class );
		TariffService tariffs = TestServer.admin( TariffService.class );
		int contract = contract( "CT-vars" );
		int basic = plan( "CT-vars-plan" );
		// The variable belongs to this plan and has default 10; the variable of the other plan
		// must not appear for this row.
		int speed = tariffs.tariffVarUpdate( new TariffVar().setTitle( "CTV-speed" ).setTariffPlanId( basic ).setType( TariffVarType.NUMBER ).setDefaultValue( "10" ) );
		tariffs.tariffVarUpdate( new TariffVar().setTitle( "CTV-other" ).setTariffPlanId( plan( "CT-vars-other" ) ).setType( TariffVarType.NUMBER ) );
		int row = service.contractTariffUpdate( tariff( contract, basic, day( 0 ), null ) );

		// Before any value is set the row shows the default with a null value.
		assertEquals( List.of( "CTV-speed 10 null" ), vars( service, row ) );
		ContractTariffVar var = service.contractTariffVars( row ).stream().filter( v -> v.getTariffVar().getId() == speed ).findFirst().get();
		service.contractTariffVarUpdate( var.setValue( "20" ) );
		// The second save overwrites the first, so only one value, 30, remains.
		service.contractTariffVarUpdate( var.setValue( "30" ) );
		assertEquals( List.of( "CTV-speed 10 30" ), vars( service, row ) );
		// Deleting the value falls back to the default alone.
		service.contractTariffVarDelete( var );
		assertEquals( List.of( "CTV-speed 10 null" ), vars( service, row ) );
	}

	static List<String> vars( ContractTariffService service, int contractTariffId )
		throws Exception
	{
		// Each entry prints as title, default and value, so "CTV-speed 10 null" means no value of
		// the row's own.
		return service.contractTariffVars( contractTariffId ).stream().filter( v -> v.getTariffVar().getTitle().startsWith( "CTV-" ) )
			.map( v -> v.getTariffVar().getTitle() + " " + v.getTariffVar().getDefaultValue() + " " + v.getValue() ).toList();
	}

	@Test
	public void personalTariffs()
		throws Exception
	{
		ContractTariffService service = TestServer.admin( ContractTariffService.class );
		int contract = contract( "CT-personal" );
		// Creates a personal tariff for the contract starting now and returns its id.
		int id = service.personalTariffUpdate( contract, new PersonalTariff().setContractId( contract ).setTitle( "ПТ-1" ).setDate1( new GregorianCalendar() ) );
		PersonalTariff tariff = service.personalTariffGet( id );
		// Saving a personal tariff gives it its own tariff tree.
		assertTrue( tariff.getTreeId() > 0 );
		service.personalTariffUpdate( contract, tariff.setTitle( "ПТ-2" ) );
		assertEquals( List.of( "ПТ-2" ), titles( service.personalTariffList( contract ), "" ) );
		// The personal tariff shows in the entry list as personal and not cancellable.
		assertEquals( List.of( "ПТ-2 true false" ), service.contractTariffEntryList( contract, new Date(), 0, 0 ).stream()
			.map( e -> e.getTitle() + " " + e.isPersonal() + " " + e.isCanCancel() ).toList() );

		// a tree that another tree inherits from stays, and so does its tariff
		TestServer.sql( "INSERT INTO tariff_tree (parent_tree) VALUES (?)", tariff.getTreeId() );
		assertEquals( "Дерево тарифа используется в других деревьях", fault( () -> service.personalTariffDelete( contract, id ) ) );
		TestServer.sql( "DELETE FROM tariff_tree WHERE parent_tree=?", tariff.getTreeId() );
		// Once the child tree row is removed, the delete succeeds and returns 0.
		assertEquals( 0, service.personalTariffDelete( contract, id ) );
		assertEquals( List.of(), service.personalTariffList( contract ) );
		assertNull( service.personalTariffGet( id ) );
	}

	/**
	 * A node of the tests' module tree (tariff.xml of the tests) that keeps a counter named by its data.
	 */
	public static class Range
		extends TariffTreeNode<Object, Object, Object, Object>
	{
		public Range( int id, ParameterMap parameterMap )
		{
			super( id, parameterMap );
		}

		@Override
		public TariffTreeNodeMetaData getMetaData()
		{
			// The title comes from the node's parameters and defaults to an empty string; the
			// counter titles in countersAndModules are read from here.
			return new TariffTreeNodeMetaData( true, parameterMap.get( "title", "" ) );
		}

		@Override
		protected int executeImpl( Long treeNodeId, Long parentTreeNodeId, Object req, Object context, Object treeContext, Object workerContext )
		{
			return 1;
		}
	}

	@Test
	public void countersAndModules()
		throws Exception
	{
		ContractTariffService service = TestServer.admin( ContractTariffService.class );
		int contract = contract( "CT-counters" );
		int planId = plan( "CT-counters-plan" );
		// Adds module tree 901 built on the plan's tariff tree for the tests' module.
		TestServer.sql( "INSERT INTO module_tariff_tree (id, mid, tree_id, lm) SELECT 901, ?, tree_id, 1 FROM tariff_plan WHERE id=?", TariffTreeTest.module(), planId );
		// A root with two nested range nodes and one cost node; the range data is given once as
		// key-value text and once as JSON, and both yield a title.
		TestServer.sql( "INSERT INTO mtree_node (id, parent_node, mtree_id, type, data, pos) VALUES"
						+ " (9010, 0, 901, 'root', '', 0), (9011, 9010, 901, 'range', 'title&Трафик', 0),"
						+ " (9012, 9011, 901, 'range', '{\"title\":\"Минуты\"}', 0), (9013, 9010, 901, 'cost', 'sid&1%cost&5', 1)" );

		int row = service.contractTariffUpdate( tariff( contract, planId, day( 0 ), null ) );
		// Only the two range nodes become counters; a row without an entity gives contract
		// counters with entity 0.
		assertEquals( List.of( "9011 Трафик CONTRACT 0", "9012 Минуты CONTRACT 0" ), service.contractTariffCounters( row ).stream()
			.map( c -> c.getId() + " " + c.getTitle() + " " + c.getCounterType() + " " + c.getEntityId() ).toList() );
		// A row bound to an entity of the tree's own module gives account counters for that
		// entity.
		int account = service.contractTariffUpdate( tariff( contract, planId, day( 0 ), null ).setEntityModuleId( TariffTreeTest.MODULE ).setEntityId( 3 ) );
		assertEquals( List.of( "ACCOUNT 3", "ACCOUNT 3" ), service.contractTariffCounters( account ).stream().map( c -> c.getCounterType() + " " + c.getEntityId() ).toList() );
		// An entity of another module has no counters from this tree.
		int otherModule = service.contractTariffUpdate( tariff( contract, planId, day( 0 ), null ).setEntityModuleId( 5 ).setEntityId( 3 ) );
		assertEquals( List.of(), service.contractTariffCounters( otherModule ) );

		// The contract starts with no modules.
		assertEquals( List.of(), service.contractTariffModuleList( contract ) );
		// the kernel stands for a module of the contract, as in the program's tariff.xml (contractModuleAdd skips it)
		TestServer.sql( "INSERT INTO contract_module (cid, mid) VALUES (?, 0)", contract );
		// Module 0 is listed under the kernel's title.
		assertEquals( List.of( "Ядро" ), titles( service.contractTariffModuleList( contract ), "" ) );
	}

	/**
	 * A master handler of the tests, set by "contract.tariff.master.class": its own filter list.
	 */
	public static class Handler
		extends ContractTariffMasterDataDefaultHandler
	{
		@Override
		public List<KeyValue> filters( ContractTariffMasterDataParam param, int userId )
		{
			// Replaces the default filter list with one entry.
			return List.of( new KeyValue( "noSelect", "Все" ) );
		}
	}

	@Test
	public void masterData()
		throws Exception
	{
		ContractTariffService service = TestServer.admin( ContractTariffService.class );
		int contract = contract( "CT-master" );
		int basic = plan( "CT-m-basic" );
		int fast = plan( "CT-m-fast" );
		// Plan with filter face 2; it does not appear among the offered plans below.
		TestServer.admin( TariffService.class ).tariffPlanUpdate( new TariffPlan().setTitle( "CT-m-org" ).setUsed( true ).setFilterFace( 2 ) );
		// The group holds only fast; the row gets this group but the contract itself has none.
		int group = group( "CT-m-group", 3, 60, fast );
		int row = service.contractTariffUpdate( tariff( contract, basic, day( -5 ), null ).setComment( "был" ).setTariffGroupId( group ) );
		// One param object is reused and changed by every later call, so later modes still carry
		// the row id and filter set before them.
		ContractTariffMasterDataParam param = new ContractTariffMasterDataParam().setContractId( contract ).setFilterKey( "noSelect" );

		// The default handler offers these three filters.
		assertEquals( List.of( "noSelect", "tariffGroup", "tariffGroupDefault" ), service.contractTariffMasterFilters( param ).stream().map( KeyValue::getKey ).toList() );

		ContractTariffMasterData data = service.contractTariffMasterDataGet( param.setMode( Mode.NEW ) );
		assertEquals( List.of( "CT-m-basic", "CT-m-fast" ), titles( data.getTariffs(), "CT-m-" ) );
		// NEW mode gives an unsaved row, id 0, starting today.
		assertEquals( "0 0..", data.getContractTariff().getId() + " " + offset( data.getContractTariff().getPeriod().getDateFrom() ) + ".." );
		assertEquals( List.of( "<по умолчанию>", "<не установлена>" ), data.getTariffGroups().subList( 0, 2 ).stream().map( IdTitle::getTitle ).toList() );

		data = service.contractTariffMasterDataGet( param.setMode( Mode.EDIT ).setContractTariffId( row ).setFilterKey( "tariffGroup" ) );
		// With the tariffGroup filter the offer is the row's own plan plus the plans of the row's
		// group.
		assertEquals( List.of( "CT-m-basic", "CT-m-fast" ), titles( data.getTariffs(), "" ) );
		assertEquals( "был -5", data.getContractTariff().getComment() + " " + offset( data.getContractTariff().getPeriod().getDateFrom() ) );
		data = service.contractTariffMasterDataGet( param.setMode( Mode.COPY ) );
		// COPY keeps the comment but gives a new unsaved row from today that links to the copied
		// row.
		assertEquals( "0 был 0 " + row, data.getContractTariff().getId() + " " + data.getContractTariff().getComment() + " "
										  + offset( data.getContractTariff().getPeriod().getDateFrom() ) + " " + data.getContractTariff().getReplacedFromContractTariffId() );
		data = service.contractTariffMasterDataGet( param.setMode( Mode.CHANGE ).setFilterKey( "tariffGroupDefault" ) );
		// CHANGE mode starts with an empty comment.
		assertEquals( "", data.getContractTariff().getComment() );
		// the contract has no tariff group: only the row's own plan
		assertEquals( List.of( "CT-m-basic" ), titles( data.getTariffs(), "" ) );

		// Filters now come from the configured handler class.
		setting( "contract.tariff.master.class", Handler.class.getName() );
		try
		{
			assertEquals( List.of( "Все" ), service.contractTariffMasterFilters( param ).stream().map( KeyValue::getValue ).toList() );
			// This test class is not a handler, so loading master data must fail.
			setting( "contract.tariff.master.class", ContractTariffServiceTest.class.getName() );
			// The failure message ends with the name of the handler interface the class must
			// implement.
			assertTrue( fault( () -> service.contractTariffMasterDataGet( param ) ).endsWith( "не является " + ContractTariffMasterDataHandler.class.getName() ) );
		}
		finally
		{
			// Cleared in finally so later tests use the default handler.
			setting( "contract.tariff.master.class", null );
		}
	}
}
