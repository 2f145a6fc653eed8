/*
 * Tests the contract parameter API through ContractParameterService, ContractService and the older
 * ContractParameterServiceOld. The tests cover parameter definitions, parameter groups, list and
 * multi-list items, ordering, one stored value of each attribute type, history, copying between
 * contracts, and the old preference calls. The public static helpers parameter and find are shared
 * with other test classes, and ContractServiceTest uses parameter. Each test makes its own
 * parameters with a distinct title prefix and checks only the ids it created, so it does not
 * depend on what the database already holds. parameter always switches history on, which the
 * history check in values depends on.
 */
package ru.seltevo.bgbilling.kernel.contract.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.create;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterHistoryData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.common.service.ContractParameterServiceOld;
import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrContract;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class ContractParameterServiceTest
{
	/** A new contract parameter of the type, made through the service. */
	public static int parameter( String title, EntitySpecAttrType type )
		throws Exception
	{
		// The type is sent as its numeric code, and history is switched on before the save; the
		// service's return value, the new parameter id, is the helper's result.
		ContractParameterGroupAttr attr = new ContractParameterGroupAttr();
		attr.setTitle( title );
		attr.setType( type.getCode() );
		return TestServer.admin( ContractParameterService.class ).contractParameterGroupAttrUpdate( attr.setHistory( true ) );
	}

	/**
	 * Fills in the title, the owning parameter id and the in-use flag, then returns the same
	 * object so it can be built inline; the type parameter keeps the subclass, so multi-list items
	 * pass straight into the multi-list calls.
	 */
	static <T extends ContractParameterListItem> T item( T item, int parameterId, String title )
	{
		item.setTitle( title );
		item.setParameterId( parameterId );
		item.setInUse( true );
		return item;
	}

	@Test
	public void definitions()
		throws Exception
	{
		ContractParameterService service = TestServer.admin( ContractParameterService.class );
		int text = parameter( "PD-text", EntitySpecAttrType.TEXT );
		int list = parameter( "PD-list", EntitySpecAttrType.LIST );
		int multi = parameter( "PD-multi", EntitySpecAttrType.MULTILIST );
		// The type code must survive the round trip unchanged.
		assertEquals( EntitySpecAttrType.LIST.getCode(), service.contractParameterGroupAttrGet( list ).getType() );
		assertTrue( service.contractParameterGroupAttrGet( text ).isHistory() );

		int group = service.contractParameterGroupUpdate( new ContractParameterGroup().setTitle( "PD-group" ) );
		// Only text and list are linked. multi stays outside the group, which is why it can be
		// deleted at the end of the test while deleting text is refused.
		service.contractParameterGroupUpdateLink( group, Set.of( text, list ) );
		assertEquals( Set.of( text, list ), Set.copyOf( service.contractParameterGroupGet( group ).getAttributeList().stream().map( IdTitle::getId ).toList() ) );
		// The JSON call returns a whole array as a string, and find picks this group's element by
		// id. parameterIds is a comma-joined string: for example, "3,4" is split and parsed into
		// the set {3, 4}, so the order of ids is not relied on.
		JSONObject json = find( new JSONArray( service.contractParameterGroupJson() ), group );
		assertEquals( "PD-group", json.getString( "title" ) );
		assertEquals( Set.of( text, list ), Set.copyOf( List.of( json.getString( "parameterIds" ).split( "," ) ).stream().map( Integer::valueOf ).toList() ) );

		// Items are added as PD-b, then PD-a, and listings are compared as sets, so no order is
		// assumed; a keeps PD-b's id for the deletion below.
		int a = service.contractParameterListItemUpdate( list, item( new ContractParameterListItem(), list, "PD-b" ) );
		service.contractParameterListItemUpdate( list, item( new ContractParameterListItem(), list, "PD-a" ) );
		assertEquals( Set.of( "PD-a", "PD-b" ), Set.copyOf( service.contractParameterListItems( list ).stream().map( IdTitle::getTitle ).toList() ) );
		int m = service.contractParameterMultiListItemUpdate( multi, item( new ContractParameterMultiListItem(), multi, "PD-m1" ) );
		// The multi list holds only the one item, so get(0) is m. Saving the loaded bean carries
		// its id, so the call renames the item instead of adding one, as the one-element result
		// shows.
		ContractParameterMultiListItem loaded = service.contractParameterMultiListItemList( multi ).get( 0 );
		loaded.setTitle( "PD-m2" );
		service.contractParameterMultiListItemUpdate( multi, loaded );
		assertEquals( List.of( "PD-m2" ), service.contractParameterMultiListItems( multi ).stream().map( IdTitle::getTitle ).toList() );
		service.contractParameterMultiListItemDelete( multi, m );
		service.contractParameterListItemDelete( list, a );
		assertEquals( List.of( "PD-a" ), service.contractParameterListItems( list ).stream().map( IdTitle::getTitle ).toList() );

		// the order follows the positions given; a new parameter goes last
		ContractParameterGroupAttr first = service.contractParameterGroupAttrGet( text ).setOrder( 1000 );
		// Only the text parameter is sent with a new position, 1000, and the full list read
		// afterwards must end with it.
		service.contractParameterGroupAttrOrderSet( List.of( first ) );
		List<ContractParameterGroupAttr> all = service.contractParameterGroupAttrList();
		assertEquals( text, all.get( all.size() - 1 ).getId() );

		// text belongs to the group, so deleting it is refused with this fault string.
		assertEquals( "Удаление невозможно, параметр используется в группе параметров.", fault( () -> service.contractParameterGroupAttrDelete( text ) ) );
		// Assigning the group to one contract must raise its contracts count in the JSON to 1 and
		// then block deleting the group.
		int contractId = create( TestServer.admin( ContractService.class ), "PD-contract" );
		TestServer.admin( ContractService.class ).contractParameterGroupSet( contractId, group );
		assertEquals( 1, find( new JSONArray( service.contractParameterGroupJson() ), group ).getInt( "contracts" ) );
		assertEquals( "Удаление невозможно, группа используется в договорах.", fault( () -> service.contractParameterGroupDelete( group ) ) );
		// multi was never linked to a group, so its deletion goes through.
		service.contractParameterGroupAttrDelete( multi );

		// The setting is server-wide, so the finally block clears it to null even when the
		// assertion fails.
		PaymentServiceTest.setting( "phones.formats", "+7 (###) ###-##-##" );
		try
		{
			assertEquals( "+7 (###) ###-##-##", service.paramPhoneFormats() );
		}
		finally
		{
			PaymentServiceTest.setting( "phones.formats", null );
		}
	}

	@Test
	public void values()
		throws Exception
	{
		ContractService service = TestServer.admin( ContractService.class );
		ContractParameterService parameters = TestServer.admin( ContractParameterService.class );
		// Two contracts are needed: other is the target of the contract-type value and the
		// destination of the copies below.
		int contractId = create( service, "PV-values" );
		int other = create( service, "PV-other" );
		int text = parameter( "PV-text", EntitySpecAttrType.TEXT );
		int date = parameter( "PV-date", EntitySpecAttrType.DATE );
		int flag = parameter( "PV-flag", EntitySpecAttrType.BOOLEAN );
		int phone = parameter( "PV-phone", EntitySpecAttrType.PHONE );
		int email = parameter( "PV-email", EntitySpecAttrType.EMAIL );
		int list = parameter( "PV-list", EntitySpecAttrType.LIST );
		int multi = parameter( "PV-multi", EntitySpecAttrType.MULTILIST );
		int address = parameter( "PV-address", EntitySpecAttrType.ADDRESS );
		int contract = parameter( "PV-contract", EntitySpecAttrType.CONTRACT );
		int listItem = parameters.contractParameterListItemUpdate( list, item( new ContractParameterListItem(), list, "PV-item" ) );
		int multi1 = parameters.contractParameterMultiListItemUpdate( multi, item( new ContractParameterMultiListItem(), multi, "PV-m1" ) );
		int multi2 = parameters.contractParameterMultiListItemUpdate( multi, item( new ContractParameterMultiListItem(), multi, "PV-m2" ) );
		// The address value refers to house 501, so the row is inserted straight into the table
		// first.
		TestServer.sql( "INSERT INTO address_house (id, street_id) VALUES (501, 1)" );

		// A fixed instant, later compared only by whole day.
		Date day = new Date( 1700000000000L );
		// Two writes to the same text parameter: the current value must be the second, and the
		// history must keep both.
		service.contractParameterTextUpdate( contractId, new EntityAttrText( contractId, text, "first" ) );
		service.contractParameterTextUpdate( contractId, new EntityAttrText( contractId, text, "second" ) );
		service.contractParameterDateUpdate( contractId, new EntityAttrDate( contractId, date, day ) );
		service.contractParameterBooleanUpdate( contractId, new EntityAttrBoolean( contractId, flag, true ) );
		EntityAttrPhone phones = new EntityAttrPhone( contractId, phone );
		phones.setContactList( List.of( new EntityAttrPhone.PhoneItem( "79001234567", "mobile" ) ) );
		service.contractParameterPhoneUpdate( contractId, phones );
		EntityAttrEmail emails = new EntityAttrEmail( contractId, email );
		emails.setContactList( List.of( new EntityAttrEmail.EmailItem( "pv@example.com", "work" ) ) );
		service.contractParameterEmailUpdate( contractId, emails );
		// A list value stores the item id; the title is read back resolved to "PV-item".
		service.contractParameterListUpdate( contractId, new EntityAttrList( contractId, list, listItem, null ) );
		EntityAttrMultiList multiValue = new EntityAttrMultiList();
		multiValue.setEntitySpecAttrId( multi );
		// The multi-list value is built with setters and carries both item ids; it is read back as
		// a set, so order is not relied on.
		multiValue.setValues( List.of( multi1, multi2 ) );
		service.contractParameterMultiListUpdate( contractId, multiValue );
		service.contractParameterAddressUpdate( contractId, new EntityAttrAddress( contractId, address ).setHouseId( 501 ).setFlat( "7" ).setTitle( "ул. Садовая, 1, кв. 7" ) );
		service.contractParameterContractUpdate( contractId, new EntityAttrContract( contractId, contract, other, null ) );

		assertEquals( "second", ((EntityAttrText)service.contractParameterGet( contractId, text )).getValue() );
		// Dividing epoch milliseconds by 86400000 counts whole days, so storage may drop or change
		// the time of day as long as the day number matches.
		assertEquals( day.getTime() / 86400000L, ((EntityAttrDate)service.contractParameterGet( contractId, date )).getValue().getTime() / 86400000L );
		assertTrue( ((EntityAttrBoolean)service.contractParameterGet( contractId, flag )).getValue() );
		assertEquals( "79001234567", ((EntityAttrPhone)service.contractParameterGet( contractId, phone )).getContactList().get( 0 ).getPhone() );
		assertEquals( "pv@example.com", ((EntityAttrEmail)service.contractParameterGet( contractId, email )).getContactList().get( 0 ).getAddress() );
		assertEquals( "PV-item", ((EntityAttrList)service.contractParameterGet( contractId, list )).getTitle() );
		assertEquals( Set.of( multi1, multi2 ), Set.copyOf( ((EntityAttrMultiList)service.contractParameterGet( contractId, multi )).getValues() ) );
		assertEquals( 501, ((EntityAttrAddress)service.contractParameterGet( contractId, address )).getHouseId() );
		assertEquals( other, ((EntityAttrContract)service.contractParameterGet( contractId, contract )).getValue() );
		// a value that a contract holds is not deleted
		assertEquals( "Нельзя удалить данное значение, т.к. оно используется.",
					  assertThrows( BGException.class, () -> parameters.contractParameterListItemDelete( list, listItem ) ).getMessage() );
		assertEquals( "Нельзя удалить данное значение, т.к. оно используется.",
					  assertThrows( BGException.class, () -> parameters.contractParameterMultiListItemDelete( multi, multi1 ) ).getMessage() );
		// The history call returns the values oldest first: "first", then "second".
		assertEquals( List.of( "first", "second" ), service.contractParameterHistoryList( contractId, text, 1 ).stream().map( ContractParameterHistoryData::getValue ).toList() );

		int group = parameters.contractParameterGroupUpdate( new ContractParameterGroup().setTitle( "PV-group" ) );
		parameters.contractParameterGroupUpdateLink( group, Set.of( text, flag ) );
		// Setting the group is visible afterwards as the contract's paramGroupId.
		service.contractParameterGroupSet( contractId, group );
		assertEquals( group, service.contractGet( contractId ).getParamGroupId() );

		// other already has a text value. Copying with a null mode keeps "kept" but adds flag,
		// which other lacked, while "replace" overwrites the text with the source's "second".
		service.contractParameterTextUpdate( other, new EntityAttrText( other, text, "kept" ) );
		service.contractParametersCopy( contractId, other, List.of( text, flag ), null );
		assertEquals( "kept", ((EntityAttrText)service.contractParameterGet( other, text )).getValue() );
		assertTrue( ((EntityAttrBoolean)service.contractParameterGet( other, flag )).getValue() );
		service.contractParametersCopy( contractId, other, List.of( text ), "replace" );
		assertEquals( "second", ((EntityAttrText)service.contractParameterGet( other, text )).getValue() );

		// A date value aimed at the text parameter id must be refused; only the presence of a
		// fault is checked, not its text.
		assertTrue( fault( () -> service.contractParameterDateUpdate( contractId, new EntityAttrDate( contractId, text, day ) ) ) != null );
	}

	/** The element of the JSON array whose id is id, or null. */
	public static JSONObject find( JSONArray array, int id )
	{
		// A linear scan that returns the first element with a matching id. org.json's getInt
		// throws if an element has no numeric id.
		for( int i = 0; i < array.length(); i++ )
		{
			if( array.getJSONObject( i ).getInt( "id" ) == id )
			{
				return array.getJSONObject( i );
			}
		}
		return null;
	}

	@Test
	public void oldService()
		throws Exception
	{
		ContractParameterServiceOld service = TestServer.admin( ContractParameterServiceOld.class );
		ContractParameterPref pref = new ContractParameterPref();
		pref.setTitle( "PO-first" );
		pref.setType( ContractParameterPrefType.TYPE_DATE );
		// The same bean is sent again with a new title and the read flag set. The returned id is
		// never written back into it, and the list check expects two separate preferences.
		int first = service.updateContractParametersPref( pref );
		pref.setTitle( "PO-second" );
		pref.setRead( true );
		int second = service.updateContractParametersPref( pref );
		List<Integer> dates = service.getContractParameterPrefList( ContractParameterPrefType.TYPE_DATE.getId() ).stream().map( IdTitle::getId ).toList();
		// Only the last two date preferences are compared, so preferences already in the database
		// do not matter.
		assertEquals( List.of( first, second ), dates.subList( dates.size() - 2, dates.size() ) );

		// Moving second up swaps the two, so second now comes just before first.
		service.moveContractParameterPref( second, true );
		dates = service.getContractParameterPrefList( ContractParameterPrefType.TYPE_DATE.getId() ).stream().map( IdTitle::getId ).toList();
		assertEquals( List.of( second, first ), dates.subList( dates.size() - 2, dates.size() ) );
		assertTrue( service.getContractParameterPref( second ).isRead() );

		// an edit keeps the stored type
		ContractParameterPref edited = service.getContractParameterPref( first );
		// The type is changed to text, but afterwards only the title is expected to change.
		edited.setType( ContractParameterPrefType.TYPE_TEXT );
		edited.setTitle( "PO-renamed" );
		service.updateContractParametersPref( edited );
		assertEquals( ContractParameterPrefType.TYPE_DATE, service.getContractParameterPref( first ).getType() );

		// An unknown type is refused with the generic invalid-argument fault.
		pref.setType( ContractParameterPrefType.TYPE_UNKNOWN );
		assertEquals( "Недопустимый аргумент", fault( () -> service.updateContractParametersPref( pref ) ) );
		// An id with no stored preference cannot be updated, and the service reports that as a
		// fault.
		edited.setId( 99999 );
		assertEquals( "Обновление не существующего типа параметра!", fault( () -> service.updateContractParametersPref( edited ) ) );
	}
}
