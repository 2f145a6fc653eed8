/*
 * Drives the contract group directory through ContractGroupService on the test server. The main
 * test deletes every group, creates and edits three, and checks listing, filtering, sorting,
 * lookup, deletion and reuse of a freed id. It also registers a listener on the EventProcessor
 * singleton and reads the DirectoryModifiedEvent instances it collects. Two short tests check the
 * fault for an empty id set and the HTTP failure for a wrong password.
 */
package ru.seltevo.bgbilling.kernel.contract.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import jakarta.xml.ws.WebServiceException;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractGroupService;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryModifiedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.test.TestServer;

public class ContractGroupServiceTest
{
	@Test
	public void groups()
		throws Exception
	{
		// A copy-on-write list lets the listener append while the test thread reads, with no extra
		// locking.
		List<DirectoryModifiedEvent> events = new CopyOnWriteArrayList<>();
		// The listener is never removed, so it keeps collecting events for any later test in the
		// same JVM.
		EventProcessor.getInstance().addListener( ( e, ctx ) -> events.add( e ), DirectoryModifiedEvent.class );
		ContractGroupService service = TestServer.admin( ContractGroupService.class );
		// Deleting every existing group first, one id per call, makes the ids asserted below
		// independent of what earlier runs left behind.
		for( ContractGroup group : service.contractGroupList( true, null ) )
		{
			service.contractGroupDelete( Set.of( group.getId() ) );
		}
		// An id of -1 asks for a new group: the two new groups come back as 0 and 1, while the
		// explicit id 5 in the third call is kept as 5.
		service.contractGroupUpdate( new ContractGroup().setId( -1 ).setTitle( "Юрлица" ).setEnabled( true ) );
		service.contractGroupUpdate( new ContractGroup().setId( -1 ).setTitle( "Архив" ).setEnabled( false ) );
		service.contractGroupUpdate( new ContractGroup().setId( 5 ).setTitle( "Бюджет" ).setEnabled( true ).setComment( "к" ) );

		// Only the newest captured event is checked; it must name the ContractGroup directory.
		assertEquals( ContractGroup.class, events.get( events.size() - 1 ).getDirectoryClass() );

		List<ContractGroup> all = service.contractGroupList( true, null );
		// With true, the disabled "Архив" group (id 1) is listed too, in id order; with false and
		// "title", only enabled groups are returned, sorted by title.
		assertEquals( List.of( 0, 1, 5 ), all.stream().map( ContractGroup::getId ).toList() );
		List<ContractGroup> enabled = service.contractGroupList( false, "title" );
		assertEquals( List.of( "Бюджет", "Юрлица" ), enabled.stream().map( ContractGroup::getTitle ).toList() );

		ContractGroup group = service.contractGroupGet( 5 );
		assertEquals( "Бюджет", group.getTitle() );
		assertEquals( "к", group.getComment() );

		// Removing 0 and 5 in one call leaves only the disabled group with id 1.
		service.contractGroupDelete( Set.of( 0, 5 ) );
		assertNull( service.contractGroupGet( 5 ) );
		assertEquals( List.of( "Архив" ), service.contractGroupList( true, null ).stream().map( ContractGroup::getTitle ).toList() );
		// the freed code 0 is taken again by the next new group
		service.contractGroupUpdate( new ContractGroup().setId( -1 ).setTitle( "Новая" ) );
		assertEquals( "Новая", service.contractGroupGet( 0 ).getTitle() );
	}

	@Test
	public void emptyIdSetRefused()
		throws Exception
	{
		ContractGroupService service = TestServer.admin( ContractGroupService.class );
		// fault unwraps the SOAP fault string, so the check compares the server's exact message.
		assertEquals( "Недопустимый аргумент", fault( () -> service.contractGroupDelete( Set.of() ) ) );
	}

	@Test
	public void wrongPasswordRefused()
		throws Exception
	{
		// A wrong password is refused at the HTTP layer, before any SOAP fault, so the client
		// throws WebServiceException; the message is also passed as the failure text.
		ContractGroupService service = TestServer.port( ContractGroupService.class, "admin", "wrong" );
		WebServiceException e = assertThrows( WebServiceException.class, () -> service.contractGroupList( true, null ) );
		assertTrue( e.getMessage().contains( "401" ), e.getMessage() );
	}
}
