/*
 * Tests the contract object service on a test server: object parameters of five attribute kinds,
 * object types built from parameters with a title pattern, and objects of a contract with their
 * periods, values, history, cloning, order, paging, closed periods, access rights, events and
 * deletion. The helpers parameter, type and date are also used by the client editor test. Because
 * parameter finds its new id by title, each test uses its own title prefix (CO-, CT-, CP-, CV-,
 * CD-). Each test builds its own parameters, types and contract through the admin port and reads
 * the results back through the same service.
 */
package ru.seltevo.bgbilling.kernel.contract.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.create;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;
import static ru.seltevo.oss.kernel.directories.address.AddressServiceTest.titles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.bgsecure.UserServiceTest;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectTypeParameter;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectParameterDTO;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractObjectParameterBeforeUpdateEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ObjectMoveEvent;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.AddressServiceTest;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class ContractObjectServiceTest
{
	/** A new object parameter made through the service; its id. */
	public static int parameter( ContractObjectService service, String title, EntitySpecAttrType type, boolean history )
		throws Exception
	{
		// The new id is found afterwards by title in the full search list, so the title must be
		// unique; findFirst().get() throws if no parameter has it.
		service.objectParamUpdate( new ObjectParameterGroupAttr().setTitle( title ).setType( type.getCode() ).setHistory( history ) );
		return service.objectParamSearch().getList().stream().filter( p -> title.equals( p.getTitle() ) ).findFirst().get().getId();
	}

	/** A new object type with the title pattern and the parameters, made through the service; its id. */
	public static int type( ContractObjectService service, String title, String macros, int... parameterIds )
		throws Exception
	{
		// nameMakros is the title pattern: in objects, "${type} ${text:N}" gives "CO-router SN-2"
		// from the type title and the current value of text parameter N; where null is passed, the
		// tests set titles on the objects themselves.
		ObjectType type = new ObjectType().setNameMakros( macros );
		type.setTitle( title );
		// The id returned by saving the type is needed by the links below.
		int id = service.objectTypeUpdate( type );
		for( int parameterId : parameterIds )
		{
			// true links the parameter to the type; typesAndParameters unlinks with false. Links
			// are added in argument order, which becomes the type's parameter order.
			service.updateLinkParameterWithObjectType( id, parameterId, true );
		}
		return id;
	}

	public static Date date( String date )
	{
		// Parses day.month.year text such as "05.02.2024".
		return TimeUtils.parseDate( date, "dd.MM.yyyy" );
	}

	static List<Integer> ids( List<ContractObject> objects )
	{
		return objects.stream().map( ContractObject::getId ).toList();
	}

	static List<String> history( ContractObjectService service, int contractId, int objectId, int parameterId, EntitySpecAttrType type )
		throws Exception
	{
		// The stored values of one parameter over time, oldest first as the tests expect; a
		// deleted value appears as null.
		return service.objectParameterHistoryList( contractId, objectId, parameterId, type.getCode() ).stream().map( ParameterHistoryEntry::getValue ).toList();
	}

	@Test
	public void objects()
		throws Exception
	{
		ContractObjectService service = TestServer.admin( ContractObjectService.class );
		int serial = parameter( service, "CO-serial", EntitySpecAttrType.TEXT, true );
		int model = parameter( service, "CO-model", EntitySpecAttrType.LIST, false );
		int installed = parameter( service, "CO-installed", EntitySpecAttrType.DATE, false );
		int place = parameter( service, "CO-place", EntitySpecAttrType.ADDRESS, false );
		int rented = parameter( service, "CO-rented", EntitySpecAttrType.BOOLEAN, false );
		ListValue value = new ListValue().setParamId( model );
		value.setTitle( "CO-X200" );
		service.updateListParameterValue( value );
		// The list parameter has just this one value, so the first entry is it; a list value on an
		// object stores this id.
		int x200 = service.getValuesForListParameter( model ).get( 0 ).getId();
		// The title pattern uses the serial's value, so the object's title follows the latest
		// serial.
		int router = type( service, "CO-router", "${type} ${text:" + serial + "}", serial, model, installed, place, rented );
		int contractId = create( TestServer.admin( ContractService.class ), "CO-objects" );
		AddressService addresses = TestServer.admin( AddressService.class );
		// A house built country, city, street, house through the address test's helpers; the
		// address value stores its id.
		int house = addresses.houseUpdate( AddressServiceTest.house( AddressServiceTest.street( addresses,
			AddressServiceTest.city( addresses, AddressServiceTest.country( addresses, "CO-Россия" ), "CO-Тверь" ), "CO-Мира" ), "7" ) );

		// An object without an id is created, and the call returns the new id.
		int first = service.contractObjectUpdate( contractId, new ContractObject().setTypeId( router ).setDateFrom( date( "01.02.2024" ) ).setDateTo( date( "31.12.2024" ) ) );
		service.objectParameterTextUpdate( contractId, new EntityAttrText( first, serial, "SN-1" ) );
		// The serial is set twice: as a history parameter it keeps both values in its history,
		// while only SN-2 is current.
		service.objectParameterTextUpdate( contractId, new EntityAttrText( first, serial, "SN-2" ) );
		service.objectParameterListUpdate( contractId, new EntityAttrList( first, model, x200, null ) );
		service.objectParameterDateUpdate( contractId, new EntityAttrDate( first, installed, date( "05.02.2024" ) ) );
		service.objectParameterAddressUpdate( contractId, new EntityAttrAddress( first, place ).setHouseId( house ).setFlat( "12" ).setTitle( "ул. CO-Мира, д. 7, кв. 12" ) );
		service.objectParameterFlagUpdate( contractId, new EntityAttrBoolean( first, rented, true ) );

		// Values come back in the type's parameter order as display text: the list value by title,
		// the date as dd.MM.yyyy, the flag as "true".
		assertEquals( List.of( "SN-2", "CO-X200", "05.02.2024", "ул. CO-Мира, д. 7, кв. 12", "true" ),
					  service.contractObjectParameters( contractId, first ).stream().map( ContractObjectParameterDTO::getValue ).toList() );
		assertEquals( "CO-router SN-2", service.contractObjectGet( contractId, first ).getTitle() );
		assertEquals( List.of( "SN-1", "SN-2" ), history( service, contractId, first, serial, EntitySpecAttrType.TEXT ) );
		// The address struct resolves the stored house id back to city, street and house titles,
		// plus the flat.
		AddressStruct address = service.objectParameterAddressStructGet( contractId, first, place );
		assertEquals( List.of( "CO-Тверь", "CO-Мира", "7", "12" ), List.of( address.getCity(), address.getStreet(), address.getHouse(), address.getFlat() ) );

		// The clone becomes the second object of the contract; the checks below show it keeps
		// title, period and the list value.
		service.contractObjectClone( contractId, first, true );
		int second = service.contractObjectList( contractId ).get( 1 ).getId();
		ContractObject copy = service.contractObjectGet( contractId, second );
		assertEquals( List.of( "CO-router SN-2", "01.02.2024", "31.12.2024" ),
					  List.of( copy.getTitle(), TimeUtils.formatDate( copy.getDateFrom() ), TimeUtils.formatDate( copy.getDateTo() ) ) );
		assertEquals( x200, ((EntityAttrList)service.objectParameterGet( contractId, second, model )).getValue() );
		// Moving the copy up puts it first in the contract's object order.
		service.contractObjectOrder( contractId, second, true );
		assertEquals( List.of( second, first ), ids( service.contractObjectList( contractId ) ) );

		// An existing object given another type is refused on saving.
		ContractObject retyped = service.contractObjectGet( contractId, first ).setTypeId( type( service, "CO-switch", null ) );
		assertEquals( "Передан неверный тип объекта!", fault( () -> service.contractObjectUpdate( contractId, retyped ) ) );
	}

	@Test
	public void typesAndParameters()
		throws Exception
	{
		ContractObjectService service = TestServer.admin( ContractObjectService.class );
		int a = parameter( service, "CT-a", EntitySpecAttrType.TEXT, false );
		int b = parameter( service, "CT-b", EntitySpecAttrType.LIST, false );
		int c = parameter( service, "CT-c", EntitySpecAttrType.DATE, false );
		// The parameter reads back with its title and kind code.
		ObjectParameterGroupAttr read = service.objectParamGet( b );
		assertEquals( List.of( "CT-b", EntitySpecAttrType.LIST.getCode() ), List.of( read.getTitle(), read.getType() ) );
		// Of the three new parameters, only the LIST one is offered among the list parameters.
		assertEquals( List.of( b ), service.getListParameters().stream().map( IdTitle::getId ).filter( id -> id == a || id == b || id == c ).toList() );

		int type = type( service, "CT-type", "${id}", a, b, c );
		// From a, b, c, moving c up gives a, c, b; a is already first, so moving it up changes
		// nothing.
		service.parameterMoving( type, c, true );
		service.parameterMoving( type, a, true );
		List<ObjectTypeParameter> parameters = service.objectTypeParameterList( type );
		assertEquals( List.of( a, c, b ), parameters.stream().map( ObjectTypeParameter::getParameterId ).toList() );
		// The kind titles are the Russian names of text, date and list.
		assertEquals( List.of( "Текст", "Дата", "Список" ), parameters.stream().map( ObjectTypeParameter::getParameterTypeTitle ).toList() );
		service.updateLinkParameterWithObjectType( type, c, false );
		// Once unlinked, c is offered again for the type, while the still-linked a and b are not.
		assertEquals( List.of( c ), service.getAvailableTypeForObjectType( type ).stream().map( IdTitle::getId ).filter( id -> id == a || id == b || id == c ).toList() );
		service.objectParamDelete( b );
		// Deleting parameter b leaves its link on the type, and the list shows "???" where its
		// title was.
		assertEquals( List.of( "CT-a", "???" ), service.objectTypeParameterList( type ).stream().map( ObjectTypeParameter::getParameterTitle ).toList() );

		// A type without parameters is marked hidden with module list [0] and saved again.
		ObjectType hidden = service.objectTypeGet( type( service, "CT-hidden", null ) ).setHidden( true ).setModuleList( List.of( 0 ) );
		service.objectTypeUpdate( hidden );
		assertEquals( List.of( 0 ), service.objectTypeGet( hidden.getId() ).getModuleList() );
		// objectTypeTitles(false) includes hidden types and objectTypeTitles(true) leaves them
		// out.
		assertEquals( List.of( true, false ), List.of( titles( service.objectTypeTitles( false ) ).contains( "CT-hidden" ),
													   titles( service.objectTypeTitles( true ) ).contains( "CT-hidden" ) ) );
		service.objectTypeDelete( hidden.getId() );
		// A deleted type reads back as null.
		assertNull( service.objectTypeGet( hidden.getId() ) );

		ListValue value = new ListValue().setParamId( c );
		value.setTitle( "CT-one" );
		service.updateListParameterValue( value );
		ListValue stored = service.getValuesForListParameter( c ).get( 0 );
		stored.setTitle( "CT-two" );
		// Saving the stored value again, with its id, renames it rather than adding a second one.
		service.updateListParameterValue( stored );
		assertEquals( List.of( "CT-two" ), titles( service.getValuesForListParameter( c ) ) );
		service.deleteListParameterValue( stored.getId() );
		assertEquals( List.of(), service.getValuesForListParameter( c ) );
	}

	@Test
	public void tableAndPeriods()
		throws Exception
	{
		ContractObjectService service = TestServer.admin( ContractObjectService.class );
		int router = type( service, "CP-router", null );
		int phone = type( service, "CP-phone", null );
		int contractId = create( TestServer.admin( ContractService.class ), "CP-objects" );
		for( String title : List.of( "Router-1", "Router-2", "Phone-1" ) )
		{
			// Two routers and one phone, so the filters below can match by title or by type.
			service.contractObjectUpdate( contractId, new ContractObject().setTypeId( title.startsWith( "Router" ) ? router : phone ).setTitle( title ) );
		}

		// The filter "^Router" matches titles by pattern and -1 leaves the type open; Page(1, 1)
		// returns Router-1 with a record count of 2.
		SearchResult<ContractObject> page = service.contractObjectTable( contractId, "^Router", -1, new Page( 1, 1 ) );
		assertEquals( List.of( List.of( "Router-1" ), 2 ), List.of( titles( page.getList() ), page.getPage().getRecordCount() ) );
		// With no title filter and the phone type, only the phone object is listed.
		assertEquals( List.of( "Phone-1" ), titles( service.contractObjectTable( contractId, null, phone, new Page( 1, 10 ) ).getList() ) );

		// A contract id of 0 is refused before anything is saved.
		assertEquals( "contractId must be > 0", fault( () -> service.contractObjectUpdate( 0, new ContractObject().setTypeId( router ) ) ) );
		ContractObject object = service.contractObjectList( contractId ).get( 0 ).setDateFrom( date( "01.03.2024" ) );
		// The closed period runs to 31.03.2024; finally removes the setting so later tests are
		// unaffected even if an assertion fails.
		PaymentServiceTest.setting( "closed.period.1.date", "31.03.2024" );
		try
		{
			// A period starting 01.03.2024 lies inside the closed period and is refused, while
			// 01.04.2024, after the closing date, is saved.
			assertEquals( "Изменение в закрытом периоде (по 31.03.2024) запрещено", fault( () -> service.contractObjectUpdate( contractId, object ) ) );
			service.contractObjectUpdate( contractId, object.setDateFrom( date( "01.04.2024" ) ) );
		}
		finally
		{
			PaymentServiceTest.setting( "closed.period.1.date", null );
		}
		assertEquals( "01.04.2024", TimeUtils.formatDate( service.contractObjectGet( contractId, object.getId() ).getDateFrom() ) );
	}

	@Test
	public void parameterValueRules()
		throws Exception
	{
		ContractObjectService service = TestServer.admin( ContractObjectService.class );
		int note = parameter( service, "CV-note", EntitySpecAttrType.TEXT, false );
		int place = parameter( service, "CV-place", EntitySpecAttrType.ADDRESS, true );
		int secret = parameter( service, "CV-secret", EntitySpecAttrType.TEXT, false );
		int type = type( service, "CV-type", null, note, place, secret );
		int contractId = create( TestServer.admin( ContractService.class ), "CV-values" );
		int object = service.contractObjectUpdate( contractId, new ContractObject().setTypeId( type ).setTitle( "CV-object" ) );

		// A text value for an ADDRESS parameter fails the type check.
		assertEquals( "Значение не соответствует типу атрибута \"CV-place\"",
					  fault( () -> service.objectParameterTextUpdate( contractId, new EntityAttrText( object, place, "text" ) ) ) );
		assertEquals( "Объект с кодом 999999 не найден", fault( () -> service.objectParameterTextUpdate( contractId, new EntityAttrText( 999999, note, "x" ) ) ) );
		// Object id 0 is refused as an argument.
		assertEquals( "Недопустимый аргумент", fault( () -> service.objectParameterHistoryList( contractId, 0, note, EntitySpecAttrType.TEXT.getCode() ) ) );

		EventListener<ContractObjectParameterBeforeUpdateEvent> refuse = ( event, ctx ) -> event.setError( "Значение занято" );
		// The listener fires only for the note parameter; setting an error on the before-update
		// event refuses the update with that text, and nothing is stored.
		EventProcessor.getInstance().addListener( refuse, ContractObjectParameterBeforeUpdateEvent.class, 0, e -> e.getEntityAttr().getEntitySpecAttrId() == note );
		assertEquals( "Значение занято", fault( () -> service.objectParameterTextUpdate( contractId, new EntityAttrText( object, note, "taken" ) ) ) );
		assertNull( service.objectParameterGet( contractId, object, note ) );

		service.objectParameterAddressUpdate( contractId, new EntityAttrAddress( object, place ).setTitle( "CV-address" ) );
		service.objectParameterAddressDelete( contractId, object, place );
		assertNull( service.objectParameterGet( contractId, object, place ) );
		// The address is a history parameter, so setting and then deleting it leaves two entries:
		// its title, then null for the deletion.
		assertEquals( Arrays.asList( "CV-address", null ), history( service, contractId, object, place, EntitySpecAttrType.ADDRESS ) );
		service.objectParameterHistoryClear( contractId, object, place, EntitySpecAttrType.ADDRESS.getCode() );
		assertEquals( List.of(), history( service, contractId, object, place, EntitySpecAttrType.ADDRESS ) );

		service.objectParameterTextUpdate( contractId, new EntityAttrText( object, secret, "PIN 1234" ) );
		// A permission kit listing secret's id under contract_objects, role 71 built on it, and a
		// user with that role.
		TestServer.sql( "INSERT INTO permission_kit (id, title, contract_objects) VALUES (71, 'Без секретов', ?)", String.valueOf( secret ) );
		TestServer.sql( "INSERT INTO role (id, title, permission_kit_ids) VALUES (71, 'Оператор объектов', '71')" );
		UserServiceTest.user( TestServer.admin( UserService.class ), "CV-operator", "pw", 71, null );
		ContractObjectService operator = TestServer.port( ContractObjectService.class, "CV-operator", "pw" );
		// The operator gets empty text for the unset values and <СКРЫТО> for secret, while the
		// admin below still reads the stored value.
		assertEquals( List.of( "", "", "<СКРЫТО>" ), operator.contractObjectParameters( contractId, object ).stream().map( ContractObjectParameterDTO::getValue ).toList() );
		assertEquals( "PIN 1234", service.contractObjectParameters( contractId, object ).get( 2 ).getValue() );
	}

	@Test
	public void deletion()
		throws Exception
	{
		ContractObjectService service = TestServer.admin( ContractObjectService.class );
		int note = parameter( service, "CD-note", EntitySpecAttrType.TEXT, false );
		int type = type( service, "CD-type", null, note );
		int contractId = create( TestServer.admin( ContractService.class ), "CD-objects" );
		int kept = service.contractObjectUpdate( contractId, new ContractObject().setTypeId( type ).setTitle( "CD-kept" ) );
		int gone = service.contractObjectUpdate( contractId, new ContractObject().setTypeId( type ).setTitle( "CD-gone" ) );
		service.objectParameterTextUpdate( contractId, new EntityAttrText( gone, note, "CD-value" ) );

		// Collects each moved object's id followed by its target contract.
		List<Integer> moved = new ArrayList<>();
		// The listener handles only this contract's move events: it refuses kept by throwing and
		// records any other object.
		EventProcessor.getInstance().addListener( ( event, ctx ) -> {
			if( event.getObjectId() == kept )
			{
				throw new BGMessageException( "Объект используется" );
			}
			moved.add( event.getObjectId() );
			moved.add( event.getToContractId() );
		}, ObjectMoveEvent.class, 0, e -> e.getContractId() == contractId );
		// Deleting raises the move event, and the listener's message reaches the caller while kept
		// stays.
		assertEquals( "Объект используется", fault( () -> service.contractObjectDelete( contractId, kept ) ) );
		service.contractObjectDelete( contractId, gone );

		// The deleted object's move event carries target contract 0.
		assertEquals( List.of( gone, 0 ), moved );
		assertEquals( List.of( kept ), ids( service.contractObjectList( contractId ) ) );
		// The deleted object's parameter value is gone with it.
		assertNull( service.objectParameterGet( contractId, gone, note ) );
	}
}
