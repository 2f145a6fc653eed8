/*
 * Drives the administrators' directory actions over HTTP with the ActionServletTest helpers and
 * checks both the XML answers and the database rows they leave behind. Each test creates items
 * with UpdateDirectoryItem, finds their ids by title straight from the tables, then reads them
 * back through ListDirectory, GetChargeTypes or DirectoryList. The tests share the server's
 * database, so every title starts with "DA-" and the assertions look only for these titles or ids
 * rather than for whole lists.
 */
package seltevo.billing.server.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltevo.billing.server.ActionServletTest.error;
import static seltevo.billing.server.ActionServletTest.ok;
import static seltevo.billing.server.ActionServletTest.values;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.ChargeServiceTest;
import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.test.TestServer;

/**
 * The directory actions of the administrators: ListDirectory, UpdateDirectoryItem and
 * DeleteDirectoryItem over the directory of the "mode" parameter, GetChargeTypes and DirectoryList.
 */
public class DirectoryActionsTest
{
	/**
	 * The table name is spliced into the SQL, while the title is bound as a parameter. The id
	 * comes from the first column of the first row; if no row has the title, get(0) throws, and if
	 * several do, the query sets no order, so which id comes back is unspecified.
	 */
	static int id( String table, String title )
		throws Exception
	{
		return ((Number)TestServer.query( "SELECT id FROM " + table + " WHERE title=?", title ).get( 0 ).get( 0 )).intValue();
	}

	/**
	 * Creates an item through the action, which must answer ok, and returns its new id as a
	 * string. The table comes from the mode: 0 is contract_charge_types, 1 is
	 * contract_payment_types, and any other mode falls to address_country. So add("0", "X", "uid",
	 * "0") posts mode=0&id=new&title=X&uid=0 and reads the id back from contract_charge_types.
	 */
	static String add( String mode, String title, String... parameters )
		throws Exception
	{
		// Six slots hold the fixed pairs mode, id and title; the caller's pairs follow them
		// unchanged.
		String[] all = new String[parameters.length + 6];
		System.arraycopy( new String[] { "mode", mode, "id", "new", "title", title }, 0, all, 0, 6 );
		System.arraycopy( parameters, 0, all, 6, parameters.length );
		ok( "admin", "UpdateDirectoryItem", all );
		return String.valueOf( id( mode.equals( "0" ) ? "contract_charge_types" : mode.equals( "1" ) ? "contract_payment_types" : "address_country", title ) );
	}

	@Test
	public void typeTrees()
		throws Exception
	{
		// type 1 makes a folder, and uid is the parent; parent 0 puts it at the top, which is why
		// the listing below finds it as a direct child of "directory".
		String folder = add( "0", "DA-папка", "type", "1", "uid", "0" );
		String fee = add( "0", "DA-абонплата", "uid", folder, "edit", "1" );
		String folder2 = add( "0", "DA-папка 2", "type", "1", "uid", "0" );
		String sub = add( "0", "DA-подпапка", "type", "1", "uid", folder2 );
		// This charge type is made through ChargeService rather than the action; the listing below
		// shows that it is not in the mode 0 tree.
		ChargeServiceTest.chargeType( TestServer.admin( ChargeService.class ), "DA-возврат", 0, true );

		// a node of mode 0 or 1 needs a parent
		ok( "admin", "UpdateDirectoryItem", "mode", "0", "id", "new", "title", "DA-без родителя" );
		// The action still answers ok here, so only the missing row shows that it was refused.
		assertTrue( TestServer.query( "SELECT id FROM contract_charge_types WHERE title='DA-без родителя'" ).isEmpty() );

		Element data = ok( "admin", "ListDirectory", "mode", "0" );
		assertEquals( List.of( "DA-абонплата" ), values( data, "directory/item[@id=" + folder + "]/item", "title" ) );
		assertEquals( List.of( "1" ), values( data, "//item[@id=" + fee + "]", "edit" ) );
		assertEquals( List.of(), values( data, "//item[@title='DA-возврат']", "id" ) );

		// This rename omits "edit", and the second listing shows edit back at 0, so every update
		// rewrites that flag.
		ok( "admin", "UpdateDirectoryItem", "mode", "0", "id", fee, "title", "DA-абонплата 2" );
		// For a move, "id" is the target folder and "ids" is a comma list of the items to move.
		// This call puts the fee and the first folder into folder2.
		ok( "admin", "UpdateDirectoryItem", "mode", "0", "title", "", "update", "move", "id", folder2, "ids", fee + "," + folder );
		// a folder does not move into its own subfolder, nor anything into a non-folder
		ok( "admin", "UpdateDirectoryItem", "mode", "0", "title", "", "update", "move", "id", sub, "ids", folder2 );
		// Both refused moves still answer ok; the listing after them shows that the subfolder
		// stays in folder2 and nothing goes under the fee.
		ok( "admin", "UpdateDirectoryItem", "mode", "0", "title", "", "update", "move", "id", fee, "ids", sub );

		data = ok( "admin", "ListDirectory", "mode", "0" );
		assertEquals( List.of( "DA-абонплата 2", "DA-папка", "DA-подпапка" ), values( data, "directory/item[@id=" + folder2 + "]/item", "title" ) );
		assertEquals( List.of( "0" ), values( data, "//item[@id=" + fee + "]", "edit" ) );

		// payment types: the tree of mode 1, the types without groups of mode 9
		String payments = add( "1", "DA-платежи", "type", "1", "uid", "0" );
		add( "1", "DA-касса", "uid", payments );
		assertEquals( List.of( "DA-касса" ), values( ok( "admin", "ListDirectory", "mode", "1" ), "directory/item[@id=" + payments + "]/item", "title" ) );
		// Mode 9 is a flat list, so the payment type appears at the top level and its group does
		// not appear at all.
		List<String> types = values( ok( "admin", "ListDirectory", "mode", "9" ), "directory/item", "title" );
		assertTrue( types.contains( "DA-касса" ) && !types.contains( "DA-платежи" ), types.toString() );

		// An existing id sent without a title is refused with the invalid-argument error.
		assertEquals( "Недопустимый аргумент", error( "admin", "UpdateDirectoryItem", "mode", "0", "id", fee ) );
		// An unknown mode is reported with its number in the error text.
		assertEquals( "Table not found, mode=99", error( "admin", "UpdateDirectoryItem", "mode", "99", "id", "new", "title", "x" ) );
	}

	@Test
	public void plainDirectory()
		throws Exception
	{
		// add maps mode 2 to address_country, so these ids are countries.
		String country = add( "2", "DA-Страна" );
		String other = add( "2", "DA-Другая" );
		ok( "admin", "UpdateDirectoryItem", "mode", "2", "id", country, "title", "DA-Страна 2" );
		List<String> titles = values( ok( "admin", "ListDirectory", "mode", "2" ), "directory/item", "title" );
		assertTrue( titles.containsAll( List.of( "DA-Другая", "DA-Страна 2" ) ), titles.toString() );

		ok( "admin", "DeleteDirectoryItem", "mode", "2", "id", other );
		titles = values( ok( "admin", "ListDirectory", "mode", "2" ), "directory/item", "title" );
		assertTrue( titles.contains( "DA-Страна 2" ) && !titles.contains( "DA-Другая" ), titles.toString() );

		// Deleting without an id gives the same invalid-argument error as a bad update.
		assertEquals( "Недопустимый аргумент", error( "admin", "DeleteDirectoryItem", "mode", "2" ) );
		// scripts (mode 15) take a new row as the other directories do
		ok( "admin", "UpdateDirectoryItem", "mode", "15", "id", "new", "title", "DA-скрипт" );
		assertTrue( values( ok( "admin", "ListDirectory", "mode", "15" ), "directory/item", "title" ).contains( "DA-скрипт" ) );
		// Removes the script row again, since other tests list every script.
		ok( "admin", "DeleteDirectoryItem", "mode", "15", "id", String.valueOf( id( "script", "DA-скрипт" ) ) );
		// a mode without a table lists nothing
		assertEquals( 0, ok( "admin", "ListDirectory", "mode", "10" ).getElementsByTagName( "item" ).getLength() );
	}

	@Test
	public void parameterGroups()
		throws Exception
	{
		// The group is created under mode 4, but add would look it up in address_country, so id is
		// called with the group table directly.
		ok( "admin", "UpdateDirectoryItem", "mode", "4", "id", "new", "title", "DA-группа" );
		int group = id( "contract_parameter_group_name", "DA-группа" );
		ok( "admin", "UpdateDirectoryItem", "mode", "4", "id", String.valueOf( group ), "title", "DA-группа 2" );
		// The rename updates the same row and does not create a new one, so the id found by the
		// new title equals the old one.
		assertEquals( group, id( "contract_parameter_group_name", "DA-группа 2" ) );

		ContractService contracts = TestServer.admin( ContractService.class );
		int contract = PaymentServiceTest.contract( "DA-группа" );
		contracts.contractParameterGroupSet( contract, group );
		// The same group id is deleted through mode 3, and the deletion is refused while one
		// contract still uses the group; the count appears in brackets.
		assertEquals( "Удаление не возможно, группа используется в договорах (1)",
					  error( "admin", "DeleteDirectoryItem", "mode", "3", "id", String.valueOf( group ) ) );

		// Group 0 takes the group off the contract, after which the deletion goes through and
		// removes the row.
		contracts.contractParameterGroupSet( contract, 0 );
		ok( "admin", "DeleteDirectoryItem", "mode", "3", "id", String.valueOf( group ) );
		assertTrue( TestServer.query( "SELECT id FROM contract_parameter_group_name WHERE id=?", group ).isEmpty() );
	}

	@Test
	public void chargeTypeLists()
		throws Exception
	{
		String fee = add( "0", "DA-услуги", "uid", "0" );
		// edit 1 marks this type as one the flag filter selects, while the fee above has no edit
		// flag.
		String fixed = add( "0", "DA-неизменяемый", "uid", "0", "edit", "1" );

		List<String> all = values( ok( "admin", "GetChargeTypes" ), "chargeTypes/el", "id" );
		assertTrue( all.containsAll( List.of( fee, fixed ) ), all.toString() );
		// With flag 1, GetChargeTypes lists only the types saved with edit 1.
		List<String> unedited = values( ok( "admin", "GetChargeTypes", "flag", "1" ), "chargeTypes/el", "id" );
		assertTrue( unedited.contains( fixed ) && !unedited.contains( fee ), unedited.toString() );

		// DirectoryList of unedit_contract_charge_types returns as many items as GetChargeTypes
		// with flag 1.
		assertEquals( unedited.size(), values( ok( "admin", "DirectoryList", "dir", "unedit_contract_charge_types" ), "list/item", "id" ).size() );
		assertTrue( values( ok( "admin", "DirectoryList", "dir", "contract_charge_types" ), "list/item", "title" ).contains( "DA-услуги" ) );
		String payment = add( "1", "DA-банк", "uid", "0" );
		assertTrue( values( ok( "admin", "DirectoryList", "dir", "contract_payment_types" ), "list/item", "id" ).contains( payment ) );
		// An unknown directory still answers ok, just with no items.
		assertEquals( 0, ok( "admin", "DirectoryList", "dir", "unknown" ).getElementsByTagName( "item" ).getLength() );
	}
}
