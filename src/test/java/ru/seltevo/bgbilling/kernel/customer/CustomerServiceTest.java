/*
 * Tests the customer service on the test server, with customers created from contracts and then
 * changed through parameters, contacts, banks, employees and accounts. The tests cover how
 * contracts are linked and unlinked, how the search finds customers by INN and passport, how
 * parameter history is kept, how deletion sends events, and how settings define the property list.
 * The contract helper makes a contract that starts now, and filter builds the key and value pair
 * that searchCustomerList takes. All tests share one server and its settings, so assertions filter
 * or compare only the data each test creates.
 */
package ru.seltevo.bgbilling.kernel.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.setting;

import java.time.LocalDateTime;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerPropertyParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer.CustomerType;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerEmployee;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.bgbilling.kernel.customer.server.event.CustomerChangedEvent;
import ru.seltevo.bgbilling.kernel.customer.server.event.CustomerCreatedEvent;
import ru.seltevo.bgbilling.kernel.customer.server.event.CustomerDeletedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.Page;

public class CustomerServiceTest
{
	static int contract( String title )
		throws Exception
	{
		// Returns the id of a new contract titled as given, with its start date set to now.
		return TestServer.admin( ContractService.class ).contractCreate( new ContractCreateData().setTitle( title ).setDateFrom( new Date() ) );
	}

	static KeyValue filter( String key, String value )
	{
		// The key is a customer parameter path such as "/customer/name", and the value is the text
		// to match.
		KeyValue filter = new KeyValue();
		filter.setKey( key );
		filter.setValue( value );
		return filter;
	}

	@Test
	public void customers()
		throws Exception
	{
		CustomerService service = TestServer.admin( CustomerService.class );
		ContractService contracts = TestServer.admin( ContractService.class );
		int c1 = contract( "CU-1" );
		int c2 = contract( "CU-2" );
		// Making c2 juridic gives its customer personType "u" in the parameter JSON checked below.
		contracts.contractFaceUpdate( c2, ContractFace.JURIDIC );

		int fiz = service.customerNewSet( c1 );
		int jur = service.customerNewSet( c2 );
		// Asking again for a contract that already has a customer returns the same id, and a
		// contract that does not exist gives 0.
		assertEquals( fiz, service.customerNewSet( c1 ) );
		assertEquals( 0, service.customerNewSet( 999999 ) );

		service.customerParameterUpdate( jur, "/customer/name", "ООО Ромашка" );
		service.customerParameterUpdate( jur, "/customer/inn", "7701234567" );
		// Contacts are sent as a JSON array of objects with uuid, name and value, and banks as an
		// array of objects with a value.
		service.customerContactUpdate( jur, CustomerContactType.EMAIL, "[{\"uuid\":\"e1\",\"name\":\"офис\",\"value\":\"office@example.org\"}]" );
		service.customerBankUpdate( jur, "[{\"value\":\"БИК 044525225\"}]" );
		service.customerEmployeeUpdate( jur, new CustomerEmployee().setFio( "Петров" ).setPost( "директор" ) );

		// customerParameterGet takes a contract id, not a customer id, and returns the linked
		// customer's data as JSON. For a contract that does not exist it returns "{}".
		JSONObject data = new JSONObject( service.customerParameterGet( c2 ) );
		assertEquals( "u", data.getString( "personType" ) );
		assertEquals( jur, data.getInt( "customerId" ) );
		assertEquals( "ООО Ромашка", data.getJSONObject( "customer" ).getString( "name" ) );
		assertEquals( "БИК 044525225", data.getJSONObject( "customer" ).getJSONArray( "banks" ).getJSONObject( 0 ).getString( "value" ) );
		assertEquals( "{}", service.customerParameterGet( 999999 ) );
		assertEquals( List.of( "office@example.org" ), service.customerEmails( 0, c2 ) );
		assertEquals( List.of( "директор" ), service.customerEmployeeList( jur ).stream().map( CustomerEmployee::getPost ).toList() );

		// Adding with 0 lets the service choose the number. The account list then starts with
		// account 0 and is followed by the new account.
		CustomerAccount account = service.customerAccountAdd( jur, 0 );
		service.customerAccountSet( jur, c2, account.getAccount() );
		assertEquals( jur, service.customerByAccount( account.getAccount() ).getId() );
		List<CustomerAccount> accounts = service.customerAccounts( jur );
		assertEquals( List.of( 0L, account.getAccount() ), accounts.stream().map( CustomerAccount::getAccount ).toList() );

		int c3 = contract( "CU-3" );
		service.customerLinkSet( c3, jur );
		// The moment one second ahead includes c3, whose link was made just now, and contracts
		// come back in link order, c2 then c3.
		assertEquals( List.of( c2, c3 ), service.customerContracts( jur, LocalDateTime.now().plusSeconds( 1 ) ).stream().map( CustomerContract::getContractId ).toList() );
		// The first unlink returns true; a second unlink of the same contract finds nothing to
		// close and returns false.
		assertTrue( service.customerUnlinkContract( c3, LocalDateTime.now() ) );
		assertFalse( service.customerUnlinkContract( c3, LocalDateTime.now() ) );

		// Spaces around the query are ignored, but the INN must match in full: the partial "77012"
		// finds nothing. The name filter below matches the part "Ромаш" of "ООО Ромашка".
		JSONArray found = new JSONArray( service.customerSearch( CustomerType.JUR_CUSTOMER, " 7701234567 " ) );
		assertEquals( jur, found.getJSONObject( 0 ).getInt( "id" ) );
		assertEquals( "[]", service.customerSearch( CustomerType.JUR_CUSTOMER, "77012" ) );
		assertEquals( List.of( jur ), service.searchCustomerList( CustomerType.JUR_CUSTOMER, List.of( filter( "/customer/name", "Ромаш" ) ), new Page( 1, 10 ), null )
											 .getList().stream().map( Customer::getId ).toList() );
		assertEquals( "ООО Ромашка", new JSONArray( service.customerParameterHistory( jur, "/customer/name", 0 ) ).getJSONObject( 0 ).getString( "value" ) );

		// Once c3 is unlinked it has no customer, so the email list for it is empty.
		assertEquals( List.of(), service.customerEmails( 0, c3 ) );
	}

	@Test
	public void searchByDocument()
		throws Exception
	{
		CustomerService service = TestServer.admin( CustomerService.class );
		int first = service.customerNewSet( contract( "CS-1" ) );
		int second = service.customerNewSet( contract( "CS-2" ) );
		// Both customers share last name, birthday and passport number; only the series differs,
		// and only the first has an INN.
		for( int id : new int[] { first, second } )
		{
			service.customerParameterUpdate( id, "/customer/last_name", "Сидоров" );
			service.customerParameterUpdate( id, "/customer/birthday", "1980-05-01" );
			service.customerParameterUpdate( id, "/customer/documents/passport_rf/number", "654321" );
		}
		service.customerParameterUpdate( first, "/customer/documents/passport_rf/series", "4510" );
		service.customerParameterUpdate( second, "/customer/documents/passport_rf/series", "4600" );
		service.customerParameterUpdate( first, "/customer/inn", "770123456789" );

		// The number alone matches both customers, while series and number together, with or
		// without a space, pick out one.
		assertEquals( 2, new JSONArray( service.customerSearch( CustomerType.FIZ_CUSTOMER, "654321" ) ).length() );
		JSONObject found = new JSONArray( service.customerSearch( CustomerType.FIZ_CUSTOMER, "4510 654321" ) ).getJSONObject( 0 );
		assertEquals( first, found.getInt( "id" ) );
		assertEquals( "Сидоров", found.getString( "title" ) );
		// The stored birthday "1980-05-01" is returned as "01.05.1980", and the passport as
		// series, space, number.
		assertEquals( "01.05.1980", found.getString( "birthday" ) );
		assertEquals( "4510 654321", found.getString( "passport" ) );
		assertEquals( 1, new JSONArray( service.customerSearch( CustomerType.FIZ_CUSTOMER, "4600654321" ) ).length() );
		assertEquals( first, new JSONArray( service.customerSearch( CustomerType.FIZ_CUSTOMER, "770123456789" ) ).getJSONObject( 0 ).getInt( "id" ) );
		// A physical customer's INN is not found in a juridic search, and a query of only spaces
		// returns "[]".
		assertEquals( "[]", service.customerSearch( CustomerType.JUR_CUSTOMER, "770123456789" ) );
		assertEquals( "[]", service.customerSearch( CustomerType.FIZ_CUSTOMER, "  " ) );
	}

	@Test
	public void historyKeepsChangesOnly()
		throws Exception
	{
		CustomerService service = TestServer.admin( CustomerService.class );
		int id = service.customerNewSet( contract( "CH-1" ) );
		service.customerParameterUpdate( id, "customer/name", "Альфа" );
		service.customerParameterUpdate( id, "/customer/name", "Альфа" );
		service.customerParameterUpdate( id, "/customer/name", "Бета" );
		JSONArray history = new JSONArray( service.customerParameterHistory( id, "/customer/name", 0 ) );
		// After these three updates the name history holds two entries, while a call with 1 as the
		// last argument returns only one.
		assertEquals( 2, history.length() );
		assertEquals( 1, new JSONArray( service.customerParameterHistory( id, "/customer/name", 1 ) ).length() );
		// Search matches the current name only, so the old value "Альфа" no longer finds the
		// customer.
		assertEquals( List.of( id ), service.searchCustomerList( CustomerType.FIZ_CUSTOMER, List.of( filter( "/customer/name", "Бета" ) ), new Page( 1, 10 ), null )
											.getList().stream().map( Customer::getId ).toList() );
		assertTrue( service.searchCustomerList( CustomerType.FIZ_CUSTOMER, List.of( filter( "/customer/name", "Альфа" ) ), new Page( 1, 10 ), null ).getList().isEmpty() );

		service.customerParameterUpdate( id, "/customer/name", "" );
		// Setting an empty value removes the name key from the customer JSON; it is read through
		// the customer's first contract, since customerParameterGet takes a contract id.
		assertFalse( new JSONObject( service.customerParameterGet( service.customerContracts( id, null ).get( 0 ).getContractId() ) )
			.getJSONObject( "customer" ).has( "name" ) );
		service.customerContactUpdate( id, CustomerContactType.PHONE, "[{\"uuid\":\"p1\",\"name\":\"дом\",\"value\":\"123\"}]" );
		// Contact fields are recorded in the history under their own path, here the phone
		// contact's name.
		assertEquals( "дом", new JSONArray( service.customerParameterHistory( id, "/customer/contact/phone/name", 0 ) ).getJSONObject( 0 ).getString( "value" ) );
	}

	@Test
	public void deleteAndEvents()
		throws Exception
	{
		// The list is thread-safe, so listeners can add to it from whichever thread delivers
		// events.
		List<String> events = new CopyOnWriteArrayList<>();
		EventProcessor processor = EventProcessor.getInstance();
		processor.addListener( ( e, ctx ) -> events.add( "created " + e.getCustomerId() ), CustomerCreatedEvent.class );
		processor.addListener( ( e, ctx ) -> events.add( "changed " + e.getCustomerId() + e.getFieldKey() + "=" + e.getFieldValue() ), CustomerChangedEvent.class );
		processor.addListener( ( e, ctx ) -> events.add( "deleted " + e.getCustomerId() ), CustomerDeletedEvent.class );
		CustomerService service = TestServer.admin( CustomerService.class );
		int contractId = contract( "CD-1" );
		int id = service.customerNewSet( contractId );
		service.customerParameterUpdate( id, "/customer/name", "Гамма" );

		// A customer with a linked contract cannot be deleted; the fault says contracts are linked
		// to it.
		assertEquals( "К клиенту привязанны договора", fault( () -> service.customerDelete( id ) ) );
		assertTrue( service.customerUnlinkContract( contractId, LocalDateTime.now().minusSeconds( 1 ) ) );
		service.customerDelete( id );
		// After deletion, looking up a new account of that id still returns a customer, but with
		// no type, and its name history is empty.
		assertNull( service.customerByAccount( service.customerAccountAdd( id, 0 ).getAccount() ).getCustomerType() );
		assertEquals( "[]", service.customerParameterHistory( id, "/customer/name", 0 ) );

		// Listeners are registered on the shared processor and also receive events from other
		// tests, so only this customer's events are kept; they arrive in the order created,
		// changed, deleted.
		assertEquals( List.of( "created " + id, "changed " + id + "/customer/name=Гамма", "deleted " + id ),
					  events.stream().filter( e -> e.startsWith( "created " + id ) || e.contains( " " + id + "/" ) || e.startsWith( "deleted " + id ) ).toList() );
	}

	@Test
	public void accounts()
		throws Exception
	{
		CustomerService service = TestServer.admin( CustomerService.class );
		int contractId = contract( "CA-1" );
		int id = service.customerNewSet( contractId );
		long account = service.customerAccountAdd( id, 0 ).getAccount();
		service.customerAccountSet( id, contractId, account );
		// Only links opened before the current second are counted.
		Thread.sleep( 1000 );
		// Index 1 is the new account, since index 0 is account 0; its one linked contract is
		// counted.
		assertEquals( 1, service.customerAccounts( id ).get( 1 ).getContractCount() );
		// Deleting an account that still has a linked contract fails, and the message gives the
		// count, here "(1 дог.)".
		assertTrue( assertThrows( BGException.class, () -> service.customerAccountDelete( id, account ) ).getMessage().contains( "есть привязанные договора (1 дог.)" ) );

		int other = service.customerNewSet( contract( "CA-2" ) );
		// An account number given explicitly is kept as given.
		long explicit = service.customerAccountAdd( other, 900000 ).getAccount();
		assertEquals( 900000, explicit );
		service.customerAccountDelete( other, explicit );
		assertEquals( List.of( 0L ), service.customerAccounts( other ).stream().map( CustomerAccount::getAccount ).toList() );
		// Once deleted, the number can be added to another customer, and lookups by that number
		// then return the new owner.
		assertEquals( explicit, service.customerAccountAdd( id, explicit ).getAccount() );
		assertEquals( id, service.customerByAccount( explicit ).getId() );
	}

	@Test
	public void relinkUpdatesComments()
		throws Exception
	{
		CustomerService service = TestServer.admin( CustomerService.class );
		ContractService contracts = TestServer.admin( ContractService.class );
		// Pattern 50 fills in the name of the customer linked to the contract, so a contract's
		// comment depends on its customer.
		TestServer.sql( "INSERT INTO contract_comment_patterns (id, title, pat) VALUES (50, 'Клиент', 'клиент ${client:/customer/name}')" );
		int contractId = contract( "CL-1" );
		contracts.contractTitleAndCommentUpdate( contractId, null, null, 50 );
		int first = service.customerNewSet( contractId );
		int second = service.customerNewSet( contract( "CL-2" ) );
		service.customerParameterUpdate( second, "/customer/name", "Дельта" );
		service.customerParameterUpdate( first, "/customer/name", "Эпсилон" );
		// Updating the linked customer's name recomputes the contract comment.
		assertEquals( "клиент Эпсилон", contracts.contractGet( contractId ).getComment() );

		// Relinking the contract to the second customer recomputes the comment from that
		// customer's name.
		service.customerLinkSet( contractId, second );
		assertEquals( "клиент Дельта", contracts.contractGet( contractId ).getComment() );
		assertTrue( service.customerContracts( first, LocalDateTime.now() ).isEmpty() );
		// The first customer has no contract now, but asking with null still lists the contract it
		// had before.
		assertEquals( List.of( contractId ), service.customerContracts( first, null ).stream().map( CustomerContract::getContractId ).toList() );
		assertEquals( second, new JSONObject( service.customerParameterGet( contractId ) ).getInt( "customerId" ) );
	}

	@Test
	public void propertiesFollowSettings()
		throws Exception
	{
		CustomerService service = TestServer.admin( CustomerService.class );
		int id = service.customerNewSet( contract( "CP-1" ) );
		// The value is stored before any setting names this key.
		service.customerParameterUpdate( id, "/customer/properties/vip", "1" );
		setting( "customer.properties.keys", "code, vip" );
		setting( "customer.properties.vip.type", "bool" );
		setting( "customer.properties.vip.title", "Важный" );
		// Keys come from a comma list with the spaces around each key removed. "code" has no type
		// or title setting, so it gets type string, its key as title and an empty value. "vip"
		// gets its type and title from the settings and its stored value "1".
		assertEquals( List.of( "code string code ", "vip bool Важный 1" ), service.customerPropertyParams( id ).stream()
			.map( p -> p.getKey() + " " + p.getType() + " " + p.getTitle() + " " + p.getValue() ).toList() );
	}
}
