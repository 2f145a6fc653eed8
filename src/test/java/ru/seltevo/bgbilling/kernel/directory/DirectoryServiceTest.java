/*
 * Checks two directory areas on the test server: contract comment patterns and contract groups.
 * Comment patterns are created, one is evaluated with a parameter substitution, and deletion is
 * refused while a contract uses a pattern. For contract groups, an update must raise the version
 * counter, and the group table counts contracts whose group bits include the group.
 */
package ru.seltevo.bgbilling.kernel.directory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.create;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractParameterServiceTest.find;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.ContractParameterServiceTest;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractGroupService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.ContractCommentPattern;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

public class DirectoryServiceTest
{
	@Test
	public void commentPatterns()
		throws Exception
	{
		DirectoryService service = TestServer.admin( DirectoryService.class );
		ContractService contracts = TestServer.admin( ContractService.class );
		// Creates a text contract parameter and returns its id; the pattern refers to it as
		// ${param_ followed by that id.
		int passport = ContractParameterServiceTest.parameter( "DC-passport", EntitySpecAttrType.TEXT );
		service.contractCommentPatternUpdate( new ContractCommentPattern().setTitle( "DC-passport" ).setPattern( "Паспорт: ${param_" + passport + "}" ) );
		service.contractCommentPatternUpdate( new ContractCommentPattern().setTitle( "DC-plain" ).setPattern( "Без подстановок" ) );
		// Only patterns titled with the "DC-" prefix are kept, because the list holds every
		// pattern on the shared server; the first is the one with the substitution.
		List<ContractCommentPattern> patterns = service.contractCommentPatternList().stream().filter( p -> p.getTitle().startsWith( "DC-" ) ).toList();
		assertEquals( List.of( "DC-passport", "DC-plain" ), patterns.stream().map( IdTitle::getTitle ).toList() );
		int used = patterns.get( 0 ).getId();
		int unused = patterns.get( 1 ).getId();

		int contractId = create( contracts, "DC-contract" );
		contracts.contractParameterTextUpdate( contractId, new EntityAttrText( contractId, passport, "AB 1" ) );
		// Evaluating the pattern substitutes the contract's parameter value, giving "Паспорт: AB
		// 1".
		assertEquals( "Паспорт: AB 1", contracts.contractCommentPatternValue( contractId, used ) );
		// Assigning the pattern to the contract puts it in use, so its deletion below is refused
		// while the unused one is deleted.
		contracts.contractTitleAndCommentUpdate( contractId, "DC-contract", "", used );
		assertEquals( "Удаление отменено, шаблон используется в договорах", fault( () -> service.contractCommentPatternDelete( used ) ) );
		service.contractCommentPatternDelete( unused );
		assertEquals( List.of( used ), service.contractCommentPatternList().stream().filter( p -> p.getTitle().startsWith( "DC-" ) ).map( IdTitle::getId ).toList() );
	}

	@Test
	public void contractGroupsAndVersions()
		throws Exception
	{
		DirectoryService service = TestServer.admin( DirectoryService.class );
		ContractGroupService groups = TestServer.admin( ContractGroupService.class );
		long version = service.getVersion( ContractGroup.class, 0 );
		groups.contractGroupUpdate( new ContractGroup().setId( 40 ).setTitle( "DG-group" ).setEnabled( true ) );
		// An update to contract groups must raise the version returned for ContractGroup.
		assertTrue( service.getVersion( ContractGroup.class, 0 ) > version );

		ContractService contracts = TestServer.admin( ContractService.class );
		int contractId = create( contracts, "DG-contract" );
		// contract.gr holds group membership as bits, so bit 40 means group 40. The shift uses a
		// long because in int arithmetic 1 << 40 wraps to 1 << 8, which is 256.
		TestServer.sql( "UPDATE contract SET gr=? WHERE id=?", 1L << 40, contractId );
		JSONObject row = find( new JSONArray( service.contractGroupTable( true ) ), 40 );
		assertEquals( "DG-group", row.getString( "title" ) );
		assertEquals( 1, row.getInt( "contracts" ) );
		// With true the row counts this contract; with false it shows 0, and group 41 has no row,
		// so find returns null.
		assertEquals( 0, find( new JSONArray( service.contractGroupTable( false ) ), 40 ).getInt( "contracts" ) );
		assertNull( find( new JSONArray( service.contractGroupTable( false ) ), 41 ) );
	}
}
