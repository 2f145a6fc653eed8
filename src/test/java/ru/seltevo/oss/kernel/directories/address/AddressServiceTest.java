/*
 * Tests the address directory of the admin AddressService and the address deletions of
 * DirectoryService over SOAP, with a few checks made through AddressManager on a direct JDBC
 * connection. Each test builds its own country, city, street and houses under a title prefix of
 * its own, such as AD- or AP-, because every test works in the one database made for the run. The
 * static helpers create entities, always with the prefixes г. and ул., and return their ids. fault
 * turns a failing call into the text the client sees. Tests that change settings reset them in
 * finally.
 */
package ru.seltevo.oss.kernel.directories.address;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.create;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.setting;

import jakarta.xml.ws.soap.SOAPFaultException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import seltevo.billing.server.admin.bean.AddressHouse;
import seltevo.billing.server.admin.bean.AddressManager;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.ContractParameterServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityData;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityParam;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseCoordinates;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseData;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

public class AddressServiceTest
{
	/** The message of the fault of the call, as the client gets it. */
	public static String fault( Executable call )
	{
		// assertThrows fails the test if the call returns normally.
		Exception e = assertThrows( Exception.class, call );
		// A SOAP fault carries the server's message as its fault string; any other exception gives
		// its own message.
		return e instanceof SOAPFaultException soap ? soap.getFault().getFaultString() : e.getMessage();
	}

	public static int country( AddressService service, String title )
		throws Exception
	{
		Country country = new Country();
		country.setTitle( title );
		return service.countryUpdate( country );
	}

	public static int city( AddressService service, int countryId, String title )
		throws Exception
	{
		// City titles get the prefix г.; addressFormat later puts it in front of the city name in
		// full addresses.
		return service.cityUpdate( new City().setCountryId( countryId ).setTitlePrefix( "г." ).setTitle( title ) );
	}

	public static int street( AddressService service, int cityId, String title )
		throws Exception
	{
		return service.streetUpdate( new Street().setCityId( cityId ).setTitlePrefix( "ул." ).setTitle( title ) );
	}

	public static House house( int streetId, String houseAndFrac )
	{
		// Only the street id is set; its title is left null.
		return new House().setStreet( new IdTitle( streetId, null ) ).setHouseAndFrac( houseAndFrac );
	}

	public static List<String> titles( List<? extends IdTitle> items )
	{
		return items.stream().map( IdTitle::getTitle ).toList();
	}

	static List<String> houses( List<House> houses )
	{
		return houses.stream().map( House::getHouseFrac ).toList();
	}

	@Test
	public void directory()
		throws Exception
	{
		AddressService service = TestServer.admin( AddressService.class );
		int russia = country( service, "AD-Россия" );
		int moscow = city( service, russia, "AD-Москва" );
		// A second country with a city starting with AD-М, so the search below spans two
		// countries.
		city( service, country( service, "AD-Беларусь" ), "AD-Минск" );
		int area = service.areaUpdate( new Area().setCityId( moscow ).setTitle( "Центральный" ).setTitleSuffix( "р-н" ) );
		int quarter = service.quarterUpdate( new Quarter().setCityId( moscow ).setTitle( "Первый" ) );
		int sadovaya = street( service, moscow, "Садовая" );
		int lesnaya = street( service, moscow, "Лесная" );
		int house = service.houseUpdate( house( sadovaya, "12а" ).setArea( new IdTitle( area, null ) ).setQuarter( new IdTitle( quarter, null ) ).setPostIndex( "123456" ) );
		int small = service.houseUpdate( house( lesnaya, "3" ) );

		City city = service.cityGet( moscow );
		assertEquals( "г.", city.getTitlePrefix() );
		assertEquals( "AD-Россия", city.getCountry().getTitle() );
		House read = service.houseGet( house );
		// The house read back carries the titles of its street, area and quarter, although only
		// their ids were given.
		assertEquals( List.of( "Садовая", "Центральный", "Первый", "123456" ), List.of( read.getStreet().getTitle(), read.getArea().getTitle(), read.getQuarter().getTitle(), read.getPostIndex() ) );
		// The city id comes with the house even though only the street was set.
		assertEquals( moscow, read.getCityId() );

		// Country 0 searches every country, so the prefix AD-М finds both cities, in title order.
		assertEquals( List.of( "AD-Минск", "AD-Москва" ), titles( service.searchCityList( 0, "AD-М", null, null ).getList() ) );
		assertEquals( List.of( "AD-Москва" ), titles( service.cityList( russia ) ) );
		// The titles are matched on their ending, "ая"; the page asked for holds one street,
		// Лесная, while the record count reports both matches.
		SearchResult<Street> streets = service.searchStreetList( moscow, "ая", "end", new Page( 1, 1 ) );
		assertEquals( List.of( "Лесная" ), titles( streets.getList() ) );
		assertEquals( 2, streets.getPage().getRecordCount() );
		// Searching by a street prefix together with a city prefix finds Садовая in AD-Москва.
		assertEquals( List.of( "Садовая" ), titles( service.streetSearch( 0, "Сад", "AD-Мос", null ) ) );
		assertEquals( List.of( "Центральный" ), titles( service.areaList( moscow ) ) );
		assertEquals( List.of( "Первый" ), titles( service.searchQuarterList( moscow, null, null, null ).getList() ) );
		// Listing by city gives house 3 on Лесная before 12а on Садовая.
		assertEquals( List.of( "3", "12а" ), houses( service.houseList( moscow, 0, 0, 0, 0, null, null ) ) );
		// Filtering by area together with house number 12 and fraction а finds just that house.
		assertEquals( List.of( "12а" ), houses( service.houseList( 0, area, 0, 0, 12, "а", null ) ) );

		service.streetUpdate( service.streetGet( lesnaya ).setTitle( "Лесная-2" ) );
		// After the rename, Лесная-2 sorts before Садовая.
		assertEquals( List.of( "Лесная-2", "Садовая" ), titles( service.streetList( moscow ) ) );

		// A street that still has houses cannot be deleted; the fault says to delete the houses
		// first.
		assertTrue( fault( () -> service.addressEntityDataDelete( AddressEntityType.STREET, lesnaya ) ).endsWith( "есть дома, использующие этот параметр. Удалите сначала их." ) );
		service.houseDelete( small );
		// Once its only house is gone, the street can be deleted, and reading it afterwards gives
		// null.
		service.addressEntityDataDelete( AddressEntityType.STREET, lesnaya );
		assertNull( service.streetGet( lesnaya ) );
		assertEquals( List.of( "12а" ), houses( service.houseList( moscow, 0, 0, 0, 0, null, null ) ) );
	}

	@Test
	public void postIndex()
		throws Exception
	{
		AddressService service = TestServer.admin( AddressService.class );
		int street = street( service, city( service, country( service, "AP-Страна" ), "AP-Город" ), "Почтовая" );
		// With no index on the street and no ranges, there is no post index.
		assertNull( service.postIndexGet( street, "40", 0, null ) );

		// boxIndexRange holds index:houses pairs separated by semicolons. Houses are given as
		// ranges, single numbers or a number with a fraction, and * stands for any house. House 3
		// falls in 1-5 of 12345 as well as in 1-85, and the answer is 462630. House 86 misses 1-85
		// and falls to 462624's *.
		service.extraParamsUpdate( AddressEntityType.STREET, street, List.of( new KeyValue( "boxIndexRange", "12345:1-5;462630:1-85,2001,12a;462624:*" ) ) );
		assertEquals( "462630", service.postIndexGet( street, "3", 0, null ) );
		// The house can be given as a number and fraction, 12 and a, which match the 12a entry.
		assertEquals( "462630", service.postIndexGet( street, null, 12, "a" ) );
		assertEquals( "462624", service.postIndexGet( street, "86", 0, null ) );
		// A house text that is not a number gets no index, even with * present.
		assertNull( service.postIndexGet( street, "корпус 2", 0, null ) );
		assertNull( service.postIndexGet( -1, "3", 0, null ) );
		// houseIndexGet answers an empty string here, not null and not 462630.
		assertEquals( "", service.houseIndexGet( street, "3", 0, null ) );

		TestServer.sql( "UPDATE address_street SET p_index=? WHERE id=?", "101000", street );
		// Once the street has its own index, that index is returned instead of the ranges: house
		// 86 gives 101000, not 462624.
		assertEquals( "101000", service.postIndexGet( street, "86", 0, null ) );
		assertEquals( "101000", service.houseIndexGet( street, "86", 0, null ) );
	}

	@Test
	public void extraParameters()
		throws Exception
	{
		AddressService service = TestServer.admin( AddressService.class );
		int street = street( service, city( service, country( service, "AX-Страна" ), "AX-Город" ), "Параметров" );
		int house = service.houseUpdate( house( street, "7" ) );
		// Only floorRange and color are listed for houses, and color is given the title Цвет.
		setting( "address.house", "floorRange,color" );
		setting( "address.house.color.title", "Цвет" );
		try
		{
			// entranceRange is saved as well, although address.house does not list it.
			service.extraParamsUpdate( AddressEntityType.HOUSE, house, List.of( new KeyValue( "floorRange", "1-9" ), new KeyValue( "color", "красный" ), new KeyValue( "entranceRange", "1-4" ) ) );
			HouseData data = service.houseDataGet( house );
			assertEquals( "1-9", data.getFloorRange() );
			// houseDataGet puts floorRange in its own field and lists color under its title, Цвет;
			// entranceRange is not in the list.
			assertEquals( List.of( "Цвет=красный" ), data.getParams().stream().map( p -> p.getKey() + "=" + p.getValue() ).toList() );

			AddressEntityData entity = service.addressEntityDataGet( AddressEntityType.HOUSE, house );
			assertEquals( "7", entity.getTitle() );
			// addressEntityDataGet gives all three values by their ids, in the order they were
			// saved.
			assertEquals( List.of( "floorRange=1-9", "color=красный", "entranceRange=1-4" ),
						  entity.getConfigParams().stream().map( p -> p.getId() + "=" + p.getValue() ).toList() );

			service.extraParamsUpdate( AddressEntityType.HOUSE, house, List.of( new KeyValue( "color", "" ) ) );
			// An empty value is kept as an empty string, and color is still the only listed
			// parameter.
			assertEquals( "", service.houseDataGet( house ).getParams().get( 0 ).getValue() );
			// House id 0 is rejected as an invalid argument.
			assertEquals( "Недопустимый аргумент", fault( () -> service.extraParamsUpdate( AddressEntityType.HOUSE, 0, List.of() ) ) );
		}
		finally
		{
			setting( "address.house", null );
			setting( "address.house.color.title", null );
		}
	}

	@Test
	public void entityData()
		throws Exception
	{
		AddressService service = TestServer.admin( AddressService.class );
		DirectoryService directories = TestServer.admin( DirectoryService.class );
		int country = country( service, "AE-Страна" );
		// The directory version of City is taken before the change so that the increase can be
		// checked.
		long version = directories.getVersion( City.class, 0 );
		service.addressEntityDataUpdate( new AddressEntityData().setAddressEntityType( AddressEntityType.CITY ).setParentId( country ).setTitlePrefix( "г." ).setTitle( "AE-Тверь" ) );
		// Creating a city through addressEntityDataUpdate raises the City directory version.
		assertTrue( directories.getVersion( City.class, 0 ) > version );
		List<IdTitle> cities = service.addressEntityItems( AddressEntityType.CITY, country );
		assertEquals( List.of( "AE-Тверь" ), titles( cities ) );
		int city = cities.get( 0 ).getId();
		AddressEntityData cityData = service.addressEntityDataGet( AddressEntityType.CITY, city );
		// The empty suffix reads back as "", not null.
		assertEquals( List.of( "г.", "AE-Тверь", "" ), List.of( cityData.getTitlePrefix(), cityData.getTitle(), cityData.getTitleSuffix() ) );
		// The data read back carries the city's id, so saving it again renames that city.
		service.addressEntityDataUpdate( cityData.setTitle( "AE-Тверь-2" ) );
		assertEquals( "AE-Тверь-2", service.cityGet( city ).getTitle() );

		service.addressEntityDataUpdate( new AddressEntityData().setAddressEntityType( AddressEntityType.STREET ).setParentId( city ).setTitle( "Вокзальная" ) );
		int street = service.addressEntityItems( AddressEntityType.STREET, city ).get( 0 ).getId();
		// A house is created from the street id and the title 5/1; the postIndex entity parameter
		// becomes the house's post index.
		service.addressEntityDataUpdate( new AddressEntityData().setAddressEntityType( AddressEntityType.HOUSE ).setParentId( street ).setTitle( "5/1" )
											 .addEntityParameter( "postIndex", "170000" ).addEntityParameter( "latitude", "56.85" ).addEntityParameter( "longitude", "35.9" ) );
		House house = service.houseList( 0, 0, street, 0, 0, null, null ).get( 0 );
		assertEquals( List.of( "5/1", "170000" ), List.of( house.getHouseFrac(), house.getPostIndex() ) );
		AddressEntityData houseData = service.addressEntityDataGet( AddressEntityType.HOUSE, house.getId() );
		assertEquals( List.of( "170000", "56.85", "35.9" ), List.of( houseData.getEntityParameter( "postIndex" ), houseData.getEntityParameter( "latitude" ), houseData.getEntityParameter( "longitude" ) ) );
		// With address.house unset, the house's config parameters hold only entranceRange.
		assertEquals( List.of( "entranceRange" ), houseData.getConfigParams().stream().map( AddressEntityParam::getId ).toList() );

		// A city that still has streets cannot be deleted.
		assertTrue( fault( () -> service.addressEntityDataDelete( AddressEntityType.CITY, city ) ).endsWith( "есть улицы, использующие этот параметр. Удалите сначала их." ) );
		service.houseDelete( house.getId() );
		// Deleting from the bottom up, house then street then city, leaves the country with no
		// cities.
		service.addressEntityDataDelete( AddressEntityType.STREET, street );
		service.addressEntityDataDelete( AddressEntityType.CITY, city );
		assertTrue( service.addressEntityItems( AddressEntityType.CITY, country ).isEmpty() );
	}

	@Test
	public void coordinates()
		throws Exception
	{
		AddressService service = TestServer.admin( AddressService.class );
		int street = street( service, city( service, country( service, "AC-Страна" ), "AC-Город" ), "Координат" );
		int house = service.houseUpdate( house( street, "1" ) );
		int other = service.houseUpdate( house( street, "2" ) );
		service.saveCoordinates( new HouseCoordinates( house, 55.75, 37.61 ) );
		// Saving coordinates for the same house again replaces the first pair: 55.76, 37.62 is
		// read back.
		service.saveCoordinates( new HouseCoordinates( house, 55.76, 37.62 ) );
		HouseCoordinates coordinates = service.searchCoordinatesByHouseId( house );
		assertEquals( List.of( 55.76, 37.62 ), List.of( coordinates.getLatitude(), coordinates.getLongitude() ) );
		// A house with no saved coordinates gives null.
		assertNull( service.getCoordinatesByHouse( other ) );

		assertEquals( "Не указан id дома для сохранения координат", fault( () -> service.saveCoordinates( new HouseCoordinates( 0, 55.0, 37.0 ) ) ) );
		// A latitude of 0 counts as a missing coordinate.
		assertEquals( "Не корректно указаны или отсутствуют координаты для houseId=" + other, fault( () -> service.saveCoordinates( new HouseCoordinates( other, 0, 37.0 ) ) ) );
		assertFalse( service.checkGarPluginInstalled() );
		// Without the GAR plugin, the search faults for a house that has no saved coordinates,
		// while house 1, which has them, was found above.
		assertEquals( "Не установлен плагин ГАР", fault( () -> service.searchCoordinatesByHouseId( other ) ) );
	}

	@Test
	public void importLists()
		throws Exception
	{
		AddressService service = TestServer.admin( AddressService.class );
		int country = country( service, "AI-Страна" );
		// addressImport takes the type's code, the parent id and one title per line.
		service.addressImport( AddressEntityType.CITY.getCode(), country, "AI-Город\n" );
		int city = service.cityList( country ).get( 0 ).getId();
		// The empty line is skipped and the second Новая is not added again, so the city gets two
		// streets.
		service.addressImport( AddressEntityType.STREET.getCode(), city, "Новая\n\nСтарая\nНовая\n" );
		// A last line without a trailing newline is imported too.
		service.addressImport( AddressEntityType.AREA.getCode(), city, "Заречный" );
		assertEquals( List.of( "Новая", "Старая" ), titles( service.streetList( city ) ) );
		assertEquals( List.of( "Заречный" ), titles( service.areaList( city ) ) );

		// The first street in title order is Новая.
		int street = service.streetList( city ).get( 0 ).getId();
		// The repeated house 1 is added once.
		service.addressImport( AddressEntityType.HOUSE.getCode(), street, "1\n2а\n1\n" );
		service.addressImport( 99, street, "3" );
		// An unknown type code 99 or a parent id of 0 adds no houses.
		service.addressImport( AddressEntityType.HOUSE.getCode(), 0, "4" );
		assertEquals( List.of( "1", "2а" ), houses( service.houseList( 0, 0, street, 0, 0, null, null ) ) );
	}

	@Test
	public void formats()
		throws Exception
	{
		AddressService service = TestServer.admin( AddressService.class );
		ContractService contracts = TestServer.admin( ContractService.class );
		int city = city( service, country( service, "AF-Страна" ), "AF-Москва" );
		int street = street( service, city, "Садовая" );
		if( street == city )
		{
			// the houses of a street are found by the street id alone, not by a city with its id
			street = street( service, city, "Садовая" );
		}
		int house = service.houseUpdate( house( street, "12а" ).setPostIndex( "123456" ) );
		int parameter = ContractParameterServiceTest.parameter( "AF-address", EntitySpecAttrType.ADDRESS );
		// The keys are cp<id> for a contract parameter, op<id> for an object parameter, short for
		// a named format, and cp999999 for another contract parameter.
		setting( "addrs.format.list", "cp" + parameter + ";op" + parameter + ";short;cp999999" );
		// ${...} takes a field; square brackets hold an optional part that is left out when its
		// field is empty, so flat 7 gives -7 and an empty comment drops the parentheses.
		setting( "addrs.format.short", "${street}, ${house}[-${flat}][ (${comment})]" );
		try
		{
			EntityAttrAddress attr = new EntityAttrAddress( 0, parameter ).setHouseId( house ).setFlat( "7" );
			// For a contract parameter, the result is the full address under 0, then the cp entry
			// for this parameter, then short; the op entry and cp999999 are left out.
			assertEquals( List.of( "0=123456, г. AF-Москва, ул. Садовая, д. 12а, кв. 7", "cp" + parameter + "=123456, г. AF-Москва, ул. Садовая, д. 12а, кв. 7", "short=ул. Садовая, 12а-7" ),
						  service.addressFormat( attr, EntityType.CONTRACT_PARAMETER ).stream().map( kv -> kv.getKey() + "=" + kv.getValue() ).toList() );
			// For an object parameter, the op entry takes the place of the cp entry.
			assertEquals( List.of( "0", "op" + parameter, "short" ),
						  service.addressFormat( attr, EntityType.OBJECT_PARAMETER ).stream().map( KeyValue::getKey ).toList() );

			int contractId = create( contracts, "AF-contract" );
			// The stored address chooses the short format through its format key.
			contracts.contractParameterAddressUpdate( contractId, new EntityAttrAddress( contractId, parameter ).setHouseId( house ).setFlat( "7" ).setFormatKey( "short" ) );
			// Its title is built with that format: street, house and -flat.
			assertEquals( "ул. Садовая, 12а-7", ((EntityAttrAddress)contracts.contractParameterGet( contractId, parameter )).getTitle() );

			// a change of the street rebuilds the titles of the addresses in its houses
			AddressEntityData data = service.addressEntityDataGet( AddressEntityType.STREET, street );
			service.addressEntityDataUpdate( data.setTitle( "Садовая-Кудринская" ) );
			// The stored title now carries the new street name, although the address itself was
			// not saved again.
			assertEquals( "ул. Садовая-Кудринская, 12а-7", ((EntityAttrAddress)contracts.contractParameterGet( contractId, parameter )).getTitle() );

			try( Connection con = DriverManager.getConnection( System.getProperty( "db.url" ), "billing", "billing" ) )
			{
				// Read through AddressManager on a plain connection, house 12а splits into number
				// 12 and fraction а, and the index comes from the house.
				AddressStruct address = new AddressManager( con ).getAddress( contractId, parameter );
				assertEquals( List.of( "AF-Москва", "Садовая-Кудринская", "12", "а", "7", "123456" ),
							  List.of( address.getCity(), address.getStreet(), address.getHouse(), address.getFrac(), address.getFlat(), address.getIndex() ) );
			}
		}
		finally
		{
			setting( "addrs.format.list", null );
			setting( "addrs.format.short", null );
		}
	}

	@Test
	public void houseSearch()
		throws Exception
	{
		AddressService service = TestServer.admin( AddressService.class );
		int city = city( service, country( service, "AH-Страна" ), "AH-Город" );
		int street = street( service, city, "Поисковая" );
		int area = service.areaUpdate( new Area().setCityId( city ).setTitle( "Северный" ) );
		// Only 12а is placed in the area Северный.
		service.houseUpdate( house( street, "12а" ).setArea( new IdTitle( area, null ) ) );
		service.houseUpdate( house( street, "12б" ) );
		service.houseUpdate( house( street, "14" ) );

		try( Connection con = DriverManager.getConnection( System.getProperty( "db.url" ), "billing", "billing" ) )
		{
			SearchResult<AddressHouse> result = new SearchResult<>( new Page( 1, 1 ) );
			// The string 12 matches 12а and 12б but not 14; this call's result carries the area,
			// street, city and country titles.
			new AddressManager( con ).searchHouseList( result, 0, 0, street, "12", true, true, true );
			// The record count gives both matches, whatever number of rows the page holds.
			assertEquals( 2, result.getPage().getRecordCount() );
			AddressHouse house = result.getList().get( 0 );
			assertEquals( List.of( "12а", "Северный", "Поисковая", "AH-Город", "AH-Страна" ),
						  List.of( house.getHouseFrac(), house.getAddressArea().getTitle(), house.getAddressStreet().getTitle(),
								   house.getAddressStreet().getCity().getTitle(), house.getAddressStreet().getCity().getCountry().getTitle() ) );

			result = new SearchResult<>( new Page() );
			// Searching by area alone with the exact 12а finds that one house.
			new AddressManager( con ).searchHouseList( result, area, 0, 0, "12а", false, false, false );
			assertEquals( List.of( "12а" ), result.getList().stream().map( House::getHouseFrac ).toList() );
		}
	}

	@Test
	public void directoryServiceDeletes()
		throws Exception
	{
		AddressService service = TestServer.admin( AddressService.class );
		DirectoryService directories = TestServer.admin( DirectoryService.class );
		ContractService contracts = TestServer.admin( ContractService.class );
		int country = country( service, "AR-Страна" );
		int city = city( service, country, "AR-Город" );
		int street = street( service, city( service, country, "AR-Другой" ), "Соседняя" );
		int quarter = service.quarterUpdate( new Quarter().setCityId( city ).setTitle( "Дальний" ) );
		// This house is on a street of another city but in a quarter of the first city.
		int used = service.houseUpdate( house( street, "1" ).setQuarter( new IdTitle( quarter, null ) ) );
		int free = service.houseUpdate( house( street, "2" ) );
		int parameter = ContractParameterServiceTest.parameter( "AR-address", EntitySpecAttrType.ADDRESS );
		int contractId = create( contracts, "AR-contract" );
		// A contract address now points at the house in use.
		contracts.contractParameterAddressUpdate( contractId, new EntityAttrAddress( contractId, parameter ).setHouseId( used ) );

		String inUse = "Удаление не возможно, есть дома использующие этот параметр. Удалите сначала их.";
		// A house used by an address cannot be deleted, while the unused house can.
		assertEquals( "Удаление невозможно, такой адрес используется", fault( () -> directories.addressHouseDelete( used ) ) );
		directories.addressHouseDelete( free );
		assertNull( service.houseGet( free ) );
		// The street still has a house in use, so its deletion is refused.
		assertEquals( inUse, fault( () -> directories.addressDirectoryDelete( street, AddressEntityType.STREET.getCode(), null ) ) );
		// the city has a house only in its quarter
		assertEquals( inUse, fault( () -> directories.addressDirectoryDelete( city, AddressEntityType.CITY.getCode(), null ) ) );
		int empty = city( service, country, "AR-Пустой" );
		street( service, empty, "Без домов" );
		// A city whose street has no houses is deleted together with that street.
		directories.addressDirectoryDelete( empty, AddressEntityType.CITY.getCode(), null );
		assertNull( service.cityGet( empty ) );
		assertTrue( service.streetList( empty ).isEmpty() );

		int area = service.areaUpdate( new Area().setCityId( city ).setTitle( "Пустой" ) );
		// The area gets a stored code, A1, which address.area then lists as a config parameter.
		service.extraParamsUpdate( AddressEntityType.AREA, area, List.of( new KeyValue( "code", "A1" ) ) );
		setting( "address.area", "code" );
		try
		{
			directories.addressDirectoryDelete( area, AddressEntityType.AREA.getCode(), "new" );
			assertNull( service.areaGet( area ) );
			// After the deletion the area reads as null, and its code parameter reads back empty.
			assertEquals( "", service.addressEntityDataGet( AddressEntityType.AREA, area ).getConfigParams().get( 0 ).getValue() );
		}
		finally
		{
			setting( "address.area", null );
		}
	}
}
