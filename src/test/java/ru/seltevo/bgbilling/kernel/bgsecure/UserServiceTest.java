/*
 * Exercises UserService as admin and as the users it creates, checking each change by reading it
 * back or by logging in as the user. user() creates users, and rights come from permission_kit and
 * role rows inserted through TestServer.sql; their effect shows in the sections that
 * contractInfoGet returns. Menu restrictions are read back from JSON through hidden(), right
 * groups are walked with child(), and the query log is checked after a user's own calls. The
 * setting changed for contract parameters is put back in a finally block.
 */
package ru.seltevo.bgbilling.kernel.bgsecure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.create;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.BGSQueryLogParam;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.GroupRight;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserRightRule;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogEntry;
import ru.seltevo.bgbilling.kernel.contract.api.ContractParameterServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class UserServiceTest
{
	/** A new user made through the service; its id. */
	public static int user( UserService service, String login, String password, int roleId, List<Integer> groups )
		throws Exception
	{
		service.updateUser( new User().setId( -1 ).setLogin( login ).setName( "Имя " + login ).setDescription( "" )
			.setEmail( login + "@example.org" ).setPswd( password ).setRoleId( roleId ), groups );
		// The id is that of the first user found by the login, so no other user's login may be
		// found ahead of it.
		return service.findUsers( "login", login, -1, 0, null, 0 ).getList().get( 0 ).getId();
	}

	static List<String> logins( SearchResult<User> result )
	{
		return result.getList().stream().map( User::getLogin ).toList();
	}

	@Test
	public void users()
		throws Exception
	{
		UserService service = TestServer.admin( UserService.class );
		int anna = user( service, "UA-anna", "anna-pw", 0, List.of( 7, 8 ) );
		user( service, "UA-boris", "boris-pw", 0, List.of( 8 ) );
		int vera = user( service, "UA-vera", "vera-pw", 0, null );
		// Status 1 blocks the user; the search by status 1 below returns only this user.
		User blocked = service.getUser( vera ).setStatus( 1 );
		service.updateUser( blocked, null );

		Page page = new Page( 1, 2 );
		// Page 1 of size 2 over the three UA- users returns the first two, and the page counts all
		// three records.
		SearchResult<User> found = service.findUsers( "login", "UA-", -1, 0, page, 0 );
		assertEquals( List.of( "UA-anna", "UA-boris" ), logins( found ) );
		assertEquals( 3, found.getPage().getRecordCount() );
		// The fourth argument filters by group: 8 gives anna and boris, and 7 with the name
		// fragment UA-a gives anna, whose name Имя UA-anna holds it.
		assertEquals( List.of( "UA-anna", "UA-boris" ), logins( service.findUsers( "login", "UA-", -1, 8, null, 0 ) ) );
		assertEquals( List.of( "UA-anna" ), logins( service.findUsers( "name", "UA-a", -1, 7, null, 0 ) ) );
		// A status of -1 returns users of any status, and 1 returns only the blocked one.
		assertEquals( List.of( "UA-vera" ), logins( service.findUsers( "login", "UA-", 1, 0, null, 0 ) ) );

		int contractId = create( TestServer.admin( ContractService.class ), "UA-contract" );
		User user = service.getUser( anna );
		assertEquals( List.of( 7, 8 ), user.getGroups() );
		assertEquals( "UA-anna@example.org", user.getEmail() );
		assertNull( user.getContractTitle() );
		// The groups passed replace the stored 7 and 8, and the contract id links the contract
		// whose title is then shown, in findUsers results too.
		service.updateUser( user.setName( "Анна" ).setContractCid( contractId ).setPswd( null ), List.of( 9 ) );
		user = service.getUser( anna );
		assertEquals( "Анна", user.getName() );
		assertEquals( List.of( 9 ), user.getGroups() );
		assertEquals( "UA-contract", user.getContractTitle() );
		assertEquals( "UA-contract", service.findUsers( "login", "UA-anna", -1, 0, null, 0 ).getList().get( 0 ).getContractTitle() );
		assertEquals( "Анна", service.userInfoGet( anna ).getName() );
		assertTrue( service.userInfoList().stream().map( IdTitle::getTitle ).toList().containsAll( List.of( "UA-anna", "UA-boris", "UA-vera" ) ) );
		// the password was kept: the user logs in with it
		assertEquals( "UA-anna@example.org", TestServer.port( UserService.class, "UA-anna", "anna-pw" ).getCurrentUserEmail() );

		// A duplicate login is refused, and the message names the login.
		assertEquals( "Пользователь \"UA-boris\" - уже существует!",
					  fault( () -> service.updateUser( new User().setId( -1 ).setLogin( "UA-boris" ).setName( "" ).setDescription( "" ), null ) ) );
		// Leaving the description unset, rather than empty, makes the argument invalid.
		assertEquals( "Недопустимый аргумент", fault( () -> service.updateUser( new User().setId( -1 ).setLogin( "UA-gleb" ).setName( "" ), null ) ) );

		// After deletion the user is gone from the list, getUser throws, and logging in fails.
		service.deleteUser( vera );
		assertFalse( service.listUsers().stream().map( User::getLogin ).toList().contains( "UA-vera" ) );
		assertThrows( BGException.class, () -> service.getUser( vera ) );
		assertThrows( Exception.class, () -> TestServer.port( UserService.class, "UA-vera", "vera-pw" ).getCurrentUserEmail() );
	}

	@Test
	public void rights()
		throws Exception
	{
		UserService service = TestServer.admin( UserService.class );
		// The role refers to the kit by id; the cashier gets role 61, while the other user gets
		// role 0.
		TestServer.sql( "INSERT INTO permission_kit (id, title, bgs_action_ids) VALUES (61, 'Баланс', '0_3')" );
		TestServer.sql( "INSERT INTO role (id, title, permission_kit_ids) VALUES (61, 'Кассир', '61')" );
		int cashier = user( service, "U-cashier", "pw", 61, null );
		int nobody = user( service, "U-nobody", "pw", 0, null );

		// Role 61 yields the one action of its kit, role 0 yields none, and user 1 has four.
		assertEquals( List.of( "Баланс договора" ), service.loadUserActions( cashier ).stream().map( a -> a.title ).toList() );
		assertEquals( List.of(), service.loadUserActions( nobody ) );
		assertEquals( 4, service.loadUserActions( 1 ).size() );

		int contractId = create( TestServer.admin( ContractService.class ), "U-rights" );
		// Each right opens a section of the contract info: the admin sees both, the cashier only
		// balance, and the user without rights neither.
		assertEquals( Set.of( "balance", "script" ), sections( TestServer.admin( ContractService.class ), contractId ) );
		assertEquals( Set.of( "balance" ), sections( TestServer.port( ContractService.class, "U-cashier", "pw" ), contractId ) );
		assertEquals( Set.of(), sections( TestServer.port( ContractService.class, "U-nobody", "pw" ), contractId ) );
	}

	/** The sections of the contract's info that need a right. */
	static Set<String> sections( ContractService service, int contractId )
		throws Exception
	{
		JSONObject info = service.contractInfoGet( contractId ).getJSONObject( "info" );
		// Only the two keys that need a right are checked, so other keys in info do not affect the
		// result.
		return Set.of( "balance", "script" ).stream().filter( info::has ).collect( Collectors.toSet() );
	}

	@Test
	public void menuRestrictions()
		throws Exception
	{
		UserService service = TestServer.admin( UserService.class );
		int userId = user( service, "U-menu", "pw", 0, null );
		JSONArray menu = new JSONObject( service.userMenuRestriction( userId ) ).getJSONArray( "menu" );
		// A new user sees the default menu of seven entries with none hidden, and pref comes
		// first.
		assertEquals( 7, menu.length() );
		assertEquals( "pref Настройки false", menu.getJSONObject( 0 ).getString( "id" ) + " " + menu.getJSONObject( 0 ).getString( "title" ) + " "
											  + menu.getJSONObject( 0 ).getBoolean( "hidden" ) );

		service.userMenuRestrictionSet( userId, List.of( "user", "contract" ) );
		assertEquals( Set.of( "user", "contract" ), hidden( service.userMenuRestriction( userId ) ) );
		// Each set replaces the previous one: after this call user is shown again and help is
		// hidden.
		service.userMenuRestrictionSet( userId, List.of( "contract", "help" ) );
		assertEquals( Set.of( "contract", "help" ), hidden( service.userMenuRestriction( userId ) ) );
		service.groupMenuRestrictionSet( 5, List.of( "pref" ) );
		assertEquals( Set.of( "pref" ), hidden( service.groupMenuRestriction( 5 ) ) );
		// A group with no restriction set hides nothing.
		assertEquals( Set.of(), hidden( service.groupMenuRestriction( 6 ) ) );

		// Negative ids are refused with messages that name the missing parameter.
		assertEquals( "Не задан параметр userId", fault( () -> service.userMenuRestriction( -2 ) ) );
		assertEquals( "Не задан параметр groupId", fault( () -> service.groupMenuRestriction( -1 ) ) );
		assertEquals( "Не задан параметр groupId или menuIds==null", fault( () -> service.groupMenuRestrictionSet( -1, List.of( "pref" ) ) ) );
	}

	static Set<String> hidden( String json )
	{
		JSONArray menu = new JSONObject( json ).getJSONArray( "menu" );
		// Collects the ids of entries flagged hidden into a set, so the tests compare them
		// regardless of order.
		return java.util.stream.IntStream.range( 0, menu.length() ).mapToObj( menu::getJSONObject )
			.filter( item -> item.getBoolean( "hidden" ) ).map( item -> item.getString( "id" ) ).collect( Collectors.toSet() );
	}

	@Test
	public void userMenus()
		throws Exception
	{
		UserService service = TestServer.admin( UserService.class );
		String defaultMenu = Files.readString( Path.of( "data", "menu.xml" ) );
		// The default menu data is the data/menu.xml file exactly as stored.
		assertEquals( defaultMenu, service.userMenuDataDefault() );

		int menuId = service.userMenuUpdate( new MenuItem().setTitle( "U-оператор" ) ).getId();
		assertTrue( menuId > 0 );
		// A new menu starts with the default data until its own data is set.
		assertEquals( defaultMenu, service.userMenuDataGet( menuId ) );
		service.userMenuDataUpdate( menuId, "<menubar/>" );
		// Renaming the menu keeps its data.
		service.userMenuUpdate( new MenuItem().setId( menuId ).setTitle( "U-оператор 2" ) );
		assertEquals( "<menubar/>", service.userMenuDataGet( menuId ) );

		TestServer.sql( "INSERT INTO role (id, title, menu_id) VALUES (62, 'С меню', ?)", menuId );
		List<MenuItem> menus = service.userMenuList( true );
		// With true the list starts with the default menu under id -1; with false that entry is
		// left out, and the one role using the new menu gives it a role count of 1.
		assertEquals( "-1 По умолчанию", menus.get( 0 ).getId() + " " + menus.get( 0 ).getTitle() );
		MenuItem menu = menus.stream().filter( m -> m.getId() == menuId ).findFirst().get();
		assertEquals( "U-оператор 2 1", menu.getTitle() + " " + menu.getRoleCount() );
		assertFalse( service.userMenuList( false ).stream().anyMatch( m -> m.getId() == -1 ) );

		service.userMenuDelete( menuId );
		assertFalse( service.userMenuList( false ).stream().anyMatch( m -> m.getId() == menuId ) );
		// Deleting the menu also drops its data, which then reads back as null.
		assertNull( service.userMenuDataGet( menuId ) );
	}

	@Test
	public void rightGroupsAndRules()
		throws Exception
	{
		TestServer.sql( "INSERT INTO bgs_group_right (id, parent_id, module_id, title) VALUES (70, 0, 0, 'U-Договоры'), (71, 70, 0, 'U-Параметры'), (72, 0, 99, 'U-Чужой')" );
		UserService service = TestServer.admin( UserService.class );
		GroupRight tree = service.groupRightTree();
		assertEquals( "Группы прав", tree.getTitle() );
		GroupRight contracts = child( tree, "U-Договоры" );
		// Module 0 is shown as kernel, while module 99 gets no module name.
		assertEquals( "kernel", contracts.getModule() );
		assertEquals( List.of( "U-Параметры" ), contracts.getChildren().stream().map( GroupRight::getTitle ).toList() );
		assertNull( child( tree, "U-Чужой" ).getModule() );

		// A rule without an id is created and comes back with one; updating the same object then
		// renames it.
		UserRightRule rule = service.updateUserRightRule( new UserRightRule().setRightGroupId( 71 ).setTitle( "U-чтение" ).setGroupIds( List.of( 1, 2 ) ).setUserIds( List.of( 5 ) ) );
		assertTrue( rule.getId() > 0 );
		service.updateUserRightRule( rule.setTitle( "U-чтение и запись" ) );
		service.updateUserRightRule( new UserRightRule().setRightGroupId( 71 ).setTitle( "U-архив" ) );
		List<UserRightRule> rules = service.getUserRightRules( 71 );
		// Rules are listed by title with their group and user ids; group 70 gets none of its
		// child's rules.
		assertEquals( List.of( "U-архив", "U-чтение и запись" ), rules.stream().map( IdTitle::getTitle ).toList() );
		assertEquals( List.of( 1, 2 ), rules.get( 1 ).getGroupIds() );
		assertEquals( List.of( 5 ), rules.get( 1 ).getUserIds() );
		assertEquals( List.of(), service.getUserRightRules( 70 ) );
	}

	static GroupRight child( GroupRight node, String title )
	{
		return node.getChildren().stream().filter( c -> c.getTitle().equals( title ) ).findFirst().get();
	}

	@Test
	public void actionLog()
		throws Exception
	{
		UserService admin = TestServer.admin( UserService.class );
		int userId = user( admin, "U-logger", "pw", 0, null );
		UserService service = TestServer.port( UserService.class, "U-logger", "pw" );
		// The user's own calls: two that succeed and a getUser of -5 that fails.
		service.listUsers();
		service.userInfoGet( userId );
		assertThrows( BGException.class, () -> service.getUser( -5 ) );

		// Start of today in the system zone; a period from today to today finds the entries made
		// today.
		Date today = Date.from( LocalDate.now().atStartOfDay( ZoneId.systemDefault() ).toInstant() );
		Page page = new Page( 1, 10 );
		SearchResult<BGSQueryLogEntry> log = admin.bgsQueryLog( new BGSQueryLogParam().setUserId( userId ), new Period( today, today ), page );
		// The failed call leaves no entry, and the newest entry comes first.
		assertEquals( List.of( "UserServiceImpl.userInfoGet", "UserServiceImpl.listUsers" ), log.getList().stream().map( BGSQueryLogEntry::getAction ).toList() );
		BGSQueryLogEntry entry = log.getList().get( 0 );
		// The query holds the call's arguments, here the user id in brackets, and the module is
		// the kernel's.
		assertEquals( "[" + userId + "]", entry.getQuery() );
		assertEquals( "Имя U-logger Ядро", entry.getUserName() + " " + entry.getModuleTitle() );
		assertEquals( 2, log.getPage().getRecordCount() );
		// The action filter matches part of the name, so list finds only listUsers, with no period
		// or page.
		assertEquals( 1, admin.bgsQueryLog( new BGSQueryLogParam().setUserId( userId ).setAction( "list" ), null, null ).getList().size() );
		// Two days ahead, past today's entries, so nothing is found.
		Date tomorrow = new Date( today.getTime() + 86_400_000L * 2 );
		assertEquals( List.of(), admin.bgsQueryLog( new BGSQueryLogParam().setUserId( userId ), new Period( tomorrow, null ), null ).getList() );
	}

	@Test
	public void contractParameterRights()
		throws Exception
	{
		int parameterId = ContractParameterServiceTest.parameter( "U-паспорт", EntitySpecAttrType.TEXT );
		// The default read groups come from this setting, and finally puts it back to null so
		// other tests see none.
		PaymentServiceTest.setting( "contract.parameter.rule.read.group", "1,2" );
		try
		{
			JSONObject json = TestServer.admin( UserService.class ).contractParameters( 1 );
			assertEquals( "1,2", json.getString( "groupDefaultRead" ) );
			assertEquals( "", json.getString( "userDefaultWrite" ) );
			JSONArray parameters = json.getJSONArray( "contractParameters" );
			// The row is found by id, because parameters made by other tests are listed too.
			JSONObject row = java.util.stream.IntStream.range( 0, parameters.length() ).mapToObj( parameters::getJSONObject )
				.filter( p -> p.getString( "id" ).equals( String.valueOf( parameterId ) ) ).findFirst().get();
			assertEquals( "Текст U-паспорт true", row.getString( "type" ) + " " + row.getString( "title" ) + " " + row.getBoolean( "history" ) );
		}
		finally
		{
			PaymentServiceTest.setting( "contract.parameter.rule.read.group", null );
		}
	}
}
