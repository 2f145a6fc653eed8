package ru.seltevo.bgbilling.kernel.contract.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.create;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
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
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class ContractParameterServiceTest
{
	/** A new contract parameter of the type, made through the service. */
	static int parameter( String title, EntitySpecAttrType type )
		throws Exception
	{
		ContractParameterGroupAttr attr = new ContractParameterGroupAttr();
		attr.setTitle( title );
		attr.setType( type.getCode() );
		return TestServer.admin( ContractParameterService.class ).contractParameterGroupAttrUpdate( attr.setHistory( true ) );
	}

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
		assertEquals( EntitySpecAttrType.LIST.getCode(), service.contractParameterGroupAttrGet( list ).getType() );
		assertTrue( service.contractParameterGroupAttrGet( text ).isHistory() );

		int group = service.contractParameterGroupUpdate( new ContractParameterGroup().setTitle( "PD-group" ) );
		service.contractParameterGroupUpdateLink( group, Set.of( text, list ) );
		assertEquals( Set.of( text, list ), Set.copyOf( service.contractParameterGroupGet( group ).getAttributeList().stream().map( IdTitle::getId ).toList() ) );
		JSONObject json = find( new JSONArray( service.contractParameterGroupJson() ), group );
		assertEquals( "PD-group", json.getString( "title" ) );
		assertEquals( Set.of( text, list ), Set.copyOf( List.of( json.getString( "parameterIds" ).split( "," ) ).stream().map( Integer::valueOf ).toList() ) );

		int a = service.contractParameterListItemUpdate( list, item( new ContractParameterListItem(), list, "PD-b" ) );
		service.contractParameterListItemUpdate( list, item( new ContractParameterListItem(), list, "PD-a" ) );
		assertEquals( Set.of( "PD-a", "PD-b" ), Set.copyOf( service.contractParameterListItems( list ).stream().map( IdTitle::getTitle ).toList() ) );
		int m = service.contractParameterMultiListItemUpdate( multi, item( new ContractParameterMultiListItem(), multi, "PD-m1" ) );
		ContractParameterMultiListItem loaded = service.contractParameterMultiListItemList( multi ).get( 0 );
		loaded.setTitle( "PD-m2" );
		service.contractParameterMultiListItemUpdate( multi, loaded );
		assertEquals( List.of( "PD-m2" ), service.contractParameterMultiListItems( multi ).stream().map( IdTitle::getTitle ).toList() );
		service.contractParameterMultiListItemDelete( multi, m );
		service.contractParameterListItemDelete( list, a );
		assertEquals( List.of( "PD-a" ), service.contractParameterListItems( list ).stream().map( IdTitle::getTitle ).toList() );

		// the order follows the positions given; a new parameter goes last
		ContractParameterGroupAttr first = service.contractParameterGroupAttrGet( text ).setOrder( 1000 );
		service.contractParameterGroupAttrOrderSet( List.of( first ) );
		List<ContractParameterGroupAttr> all = service.contractParameterGroupAttrList();
		assertEquals( text, all.get( all.size() - 1 ).getId() );

		assertEquals( "Удаление невозможно, параметр используется в группе параметров.", fault( () -> service.contractParameterGroupAttrDelete( text ) ) );
		int contractId = create( TestServer.admin( ContractService.class ), "PD-contract" );
		TestServer.admin( ContractService.class ).contractParameterGroupSet( contractId, group );
		assertEquals( 1, find( new JSONArray( service.contractParameterGroupJson() ), group ).getInt( "contracts" ) );
		assertEquals( "Удаление невозможно, группа используется в договорах.", fault( () -> service.contractParameterGroupDelete( group ) ) );
		service.contractParameterGroupAttrDelete( multi );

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

	static JSONObject find( JSONArray array, int id )
	{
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
		int first = service.updateContractParametersPref( pref );
		pref.setTitle( "PO-second" );
		pref.setRead( true );
		int second = service.updateContractParametersPref( pref );
		List<Integer> dates = service.getContractParameterPrefList( ContractParameterPrefType.TYPE_DATE.getId() ).stream().map( IdTitle::getId ).toList();
		assertEquals( List.of( first, second ), dates.subList( dates.size() - 2, dates.size() ) );

		service.moveContractParameterPref( second, true );
		dates = service.getContractParameterPrefList( ContractParameterPrefType.TYPE_DATE.getId() ).stream().map( IdTitle::getId ).toList();
		assertEquals( List.of( second, first ), dates.subList( dates.size() - 2, dates.size() ) );
		assertTrue( service.getContractParameterPref( second ).isRead() );

		// an edit keeps the stored type
		ContractParameterPref edited = service.getContractParameterPref( first );
		edited.setType( ContractParameterPrefType.TYPE_TEXT );
		edited.setTitle( "PO-renamed" );
		service.updateContractParametersPref( edited );
		assertEquals( ContractParameterPrefType.TYPE_DATE, service.getContractParameterPref( first ).getType() );

		pref.setType( ContractParameterPrefType.TYPE_UNKNOWN );
		assertEquals( "Недопустимый аргумент", fault( () -> service.updateContractParametersPref( pref ) ) );
		edited.setId( 99999 );
		assertEquals( "Обновление не существующего типа параметра!", fault( () -> service.updateContractParametersPref( edited ) ) );
	}
}
