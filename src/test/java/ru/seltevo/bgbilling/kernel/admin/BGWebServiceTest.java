/*
 * Drives the web menu, component list and limit handler parts of the admin web service on a shared
 * test server. The menus test creates two menus, assigns them to contracts, then checks per-menu
 * contract counts, each contract's choice list, the stored menu XML and the rules for deleting a
 * menu. The menuItems test checks the kernel and module menu items, then renames or hides items
 * through settings and reads the resulting component list. The limit test reads handler parameters
 * that settings fill in. Each setting a test changes is reset to null in a finally block, so later
 * tests see defaults.
 */
package ru.seltevo.bgbilling.kernel.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.create;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.setting;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenuModuleItem;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.BGWebLimitDefaultHandler;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.BGHandlerParameter;

public class BGWebServiceTest
{
	@Test
	public void menus()
		throws Exception
	{
		BGWebService service = TestServer.admin( BGWebService.class );
		ContractService contracts = TestServer.admin( ContractService.class );
		// Both menus are saved with the default flag, but the asserts below show that only the
		// later one keeps it, so saving a new default clears the earlier one.
		int basic = service.webMenuInfoUpdate( new WebMenuItem().setTitle( "W-базовое" ).setDefault( true ) ).getId();
		int full = service.webMenuInfoUpdate( new WebMenuItem().setTitle( "W-полное" ).setDefault( true ) ).getId();
		assertFalse( service.webMenuInfoGet( basic ).isDefault() );
		assertTrue( service.webMenuInfoGet( full ).isDefault() );

		int first = create( contracts, "W-1" );
		int second = create( contracts, "W-2" );
		int third = create( contracts, "W-3" );
		int none = create( contracts, "W-4" );
		// The first contract is given basic here and full two lines later, so the counts show
		// whether a second assignment replaces the first or adds to it.
		service.setWebMenuIdForContract( basic, first );
		assertTrue( service.setWebMenuIdForContracts( full, List.of( second, third ) ) );
		service.setWebMenuIdForContract( full, first );
		// Only menus whose title starts with "W-" are kept, so menus left by other tests do not
		// affect the counts. Collectors.toMap throws on duplicate keys, so these titles must stay
		// unique.
		Map<String, Integer> counts = service.webMenuList( false ).stream().filter( m -> m.getTitle().startsWith( "W-" ) )
			.collect( Collectors.toMap( WebMenuItem::getTitle, WebMenuItem::getCount ) );
		// Basic ends with 0 contracts because the first contract moved to full, which holds all
		// three: first, second and third.
		assertEquals( Map.of( "W-базовое", 0, "W-полное", 3 ), counts );

		List<WebMenuItem> choice = service.webMenuContractList( first );
		// The first entry of a contract's choice list is the pseudo-menu -1, and it is unselected
		// when the contract has its own menu.
		assertEquals( "-1 По умолчанию false", choice.get( 0 ).getId() + " " + choice.get( 0 ).getTitle() + " " + choice.get( 0 ).isSelected() );
		assertEquals( List.of( full ), choice.stream().filter( WebMenuItem::isSelected ).map( WebMenuItem::getId ).toList() );
		// A contract with no menu assigned has only the -1 entry selected.
		assertEquals( List.of( -1 ), service.webMenuContractList( none ).stream().filter( WebMenuItem::isSelected ).map( WebMenuItem::getId ).toList() );

		service.webMenuDataUpdate( full, "<menu><item id=\"1\"/></menu>" );
		assertEquals( "<menu><item id=\"1\"/></menu>", service.webMenuDataGet( full ) );
		// Deleting a menu that contracts still use is refused, and the message carries the menu id
		// and the contract count (3). fault returns that message.
		assertEquals( "Удаление запрещено. Web-меню (id=" + full + ") используется в договорах [3 дог.]", fault( () -> service.webMenuDataDelete( full ) ) );
		// Basic has no contracts left, so it can be deleted, and reading it afterwards yields
		// null.
		service.webMenuDataDelete( basic );
		assertNull( service.webMenuInfoGet( basic ) );
	}

	@Test
	public void menuItems()
		throws Exception
	{
		BGWebService service = TestServer.admin( BGWebService.class );
		// Each string is moduleId, moduleName, moduleTitle, title and action, in the order items
		// joins them. Kernel items report module name "contract" while module items report
		// "kernel", both with id 0.
		assertEquals( List.of( "0 contract Ядро Договоры ru.seltevo.bgbilling.kernel.contract.basic.server.action.web.ActionContracts",
							   "0 contract Ядро Уведомления ru.seltevo.bgbilling.kernel.contract.basic.server.action.web.ActionNotification" ),
					  items( service.webMenuKernelItems() ) );
		assertEquals( List.of( "0 kernel Ядро Договоры ru.seltevo.bgbilling.kernel.contract.basic.server.action.web.ActionContracts",
							   "0 kernel Ядро Уведомления ru.seltevo.bgbilling.kernel.contract.basic.server.action.web.ActionNotification" ),
					  items( service.webMenuModuleItems() ) );
		assertEquals( "Договоры клиента", service.webMenuModuleItems()[0].getDescription() );

		// The first setting gives item 1 a new title. The value "none" on the second setting hides
		// item 2, which leaves one item in the kernel component.
		setting( "web.menuItem1", "Мои договоры" );
		setting( "web.menuItem2", "none" );
		try
		{
			// The kernel is expected as the first component in the list.
			JSONObject kernel = service.getComponentList().getJSONObject( 0 );
			assertEquals( "kernel Ядро", kernel.getString( "moduleName" ) + " " + kernel.getString( "moduleTitle" ) );
			JSONArray items = kernel.getJSONArray( "items" );
			assertEquals( 1, items.length() );
			assertEquals( "1 Мои договоры", items.getJSONObject( 0 ).getInt( "id" ) + " " + items.getJSONObject( 0 ).getString( "title" ) );
		}
		finally
		{
			setting( "web.menuItem1", null );
			setting( "web.menuItem2", null );
		}
	}

	static List<String> items( WebMenuModuleItem[] items )
	{
		// The fields are joined with single spaces, so a title that contains spaces cannot be
		// split back into fields. The strings are only compared whole.
		return Arrays.stream( items ).map( i -> i.getModuleId() + " " + i.getModuleName() + " " + i.getModuleTitle() + " " + i.getTitle() + " " + i.getAction() ).toList();
	}

	@Test
	public void limitHandlersAndAuthModes()
		throws Exception
	{
		BGWebService service = TestServer.admin( BGWebService.class );
		// Handlers are keyed by the full class name of the built-in default handler.
		String handler = BGWebLimitDefaultHandler.class.getName();
		assertEquals( List.of( handler + " Обработчик по умолчанию (встроенный)" ),
					  service.webLimitHandlers().stream().map( h -> h.getKey() + " " + h.getValue() ).toList() );

		setting( "limit.delay.msg", "Подождите" );
		// The "2" in the key is the limit group that webLimitHandlerGroupParameters is asked for
		// below.
		setting( "contract.limit.2.maxdays", "5" );
		try
		{
			Map<String, String> general = values( service.webLimitHandlerGeneralParameters( handler ) );
			assertEquals( "Подождите", general.get( "limit.delay.msg" ) );
			// A parameter that has no setting is still listed, with a null value. For that reason
			// values builds a HashMap.
			assertTrue( general.containsKey( "limit.max.nopayed.msg" ) );
			assertNull( general.get( "limit.max.nopayed.msg" ) );

			List<BGHandlerParameter> group = service.webLimitHandlerGroupParameters( handler, "2" );
			// Group 2 of the default handler exposes 11 parameters.
			assertEquals( 11, group.size() );
			BGHandlerParameter maxDays = group.stream().filter( p -> p.getKey().equals( "contract.limit.2.maxdays" ) ).findFirst().get();
			// maxdays is typed INT and takes its value "5" from the setting.
			assertEquals( "INT 5", maxDays.getType() + " " + maxDays.getValue() );
		}
		finally
		{
			setting( "limit.delay.msg", null );
			setting( "contract.limit.2.maxdays", null );
		}

		// An empty name or a space as the handler name yields an empty list rather than an error.
		// A class name that cannot be loaded throws BGException.
		assertEquals( List.of(), service.webLimitHandlerGeneralParameters( "" ) );
		assertEquals( List.of(), service.webLimitHandlerGroupParameters( " ", "2" ) );
		assertEquals( "Обработчик x.NoHandler не доступен", assertThrows( BGException.class, () -> service.webLimitHandlerGeneralParameters( "x.NoHandler" ) ).getMessage() );
		assertThrows( BGException.class, () -> service.webLimitHandlerGroupParameters( "x.NoHandler", "2" ) );

		assertEquals( List.of(), service.webAuthModeList() );
	}

	static Map<String, String> values( List<BGHandlerParameter> parameters )
	{
		// HashMap accepts the null values that unset parameters carry, which Map.of or
		// Collectors.toMap would reject. If a key repeats, its later value wins.
		Map<String, String> result = new java.util.HashMap<>();
		parameters.forEach( p -> result.put( p.getKey(), p.getValue() ) );
		return result;
	}
}
