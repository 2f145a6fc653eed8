/*
 * Tests ContractService on the test server: create and lookup, several kinds of search, super- and
 * sub-contract rules, field changes, modules, comments built from a pattern, rollback after a
 * module veto, and passwords. The password test includes a reset by email through an in-process
 * GreenMail SMTP server. The static helpers create, fault, titles and text are used by the tests
 * here and by other test classes. Some tests change server-wide settings through
 * PaymentServiceTest.setting or add listeners to the EventProcessor singleton without removing
 * them.
 */
package ru.seltevo.bgbilling.kernel.contract.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.setting;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMultipart;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.soap.SOAPFaultException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractSearchParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractMode;
import ru.seltevo.bgbilling.kernel.contract.api.common.dto.ContractSearchDto;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.object.ContractObjectServiceTest;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrText;

public class ContractServiceTest
{
	public static int create( ContractService service, String title )
		throws Exception
	{
		// Both validation calls run before contractCreate, so a fault from either stops the helper
		// before any contract exists; dateFrom is the current moment.
		ContractCreateData data = new ContractCreateData().setTitle( title ).setDateFrom( new Date() );
		service.contractCreateValidateParameters( data );
		service.contractCreateValidateTariffs( data );
		return service.contractCreate( data );
	}

	public static String fault( Executable call )
	{
		// assertThrows fails the test when no SOAPFaultException is raised; otherwise the server's
		// fault string is returned for exact comparison.
		return assertThrows( SOAPFaultException.class, call ).getFault().getFaultString();
	}

	static List<String> titles( SearchResult<ContractSearchDto> result )
	{
		return result.getList().stream().map( ContractSearchDto::getContractTitle ).toList();
	}

	static void text( ContractService service, int contractId, int parameterId, String value )
		throws Exception
	{
		// Builds the value with the no-argument constructor and setters, then stores it through
		// the contract service.
		EntityAttrText text = new EntityAttrText();
		text.setEntityId( contractId );
		text.setEntitySpecAttrId( parameterId );
		text.setValue( value );
		service.contractParameterTextUpdate( contractId, text );
	}

	@Test
	public void createAndGet()
		throws Exception
	{
		ContractService service = TestServer.admin( ContractService.class );
		int id1 = create( service, "C-create-1" );
		int id2 = create( service, "C-create-2" );
		// Ids are handed out in increasing order, so the later contract has the larger id.
		assertTrue( id2 > id1 );

		assertEquals( "C-create-1", service.contractGet( id1 ).getTitle() );
		assertEquals( id2, service.contractByTitle( "C-create-2" ).getId() );
		assertEquals( "C-create-2", service.contractIdTitleCommentGet( id2 ).getTitle() );
		assertEquals( "C-create-1", service.contractInfoGet( id1 ).getJSONObject( "contract" ).getString( "title" ) );

		// A second contract with an existing title is refused, and so is a pattern id of -1.
		assertEquals( "Договор уже существует!", fault( () -> create( service, "C-create-1" ) ) );
		assertEquals( "Недопустимый аргумент", fault( () -> service.contractCreate( new ContractCreateData().setPatternId( -1 ) ) ) );
	}

	@Test
	public void find()
		throws Exception
	{
		ContractService service = TestServer.admin( ContractService.class );
		int id1 = create( service, "F-find-1" );
		int id2 = create( service, "F-find-2" );
		create( service, "G-other" );

		// Page(1, 1) returns one row, while the record count still reports both "F-find" matches;
		// "G-other" does not match the title text.
		SearchResult<ContractSearchDto> result = service.searchContractList( new ContractSearchParam().setContractTitle( "F-find" ).setPage( new Page( 1, 1 ) ) );
		assertEquals( List.of( "F-find-1" ), titles( result ) );
		assertEquals( 2, result.getPage().getRecordCount() );
		assertEquals( List.of( "F-find-1", "F-find-2" ), titles( service.contractList( 0, "F-find", null, -1, 0, null, false, false, false, new Page( 1, 10 ) ) ) );
		Holder<Page> page = new Holder<>( null );
		// The holder goes in empty, and the call fills it with a page whose size is 25; the
		// returned string here is "{}".
		assertEquals( "{}", service.contractListByFilter( new ContractFilters().setTitle( "F-find" ), null, page ) );
		assertEquals( 25, page.value.getPageSize() );
		// For a contract with no subs, the sub list holds only the contract itself.
		assertEquals( List.of( id1 ), service.contractSubList( id1, 0, true, null ).stream().map( Contract::getId ).toList() );

		text( service, id2, ContractParameterServiceTest.parameter( "Паспорт", EntitySpecAttrType.TEXT ), "AB 123456" );
		FilterEntityAttrText filter = new FilterEntityAttrText();
		filter.setValue( "123" );
		// The filter text "123" matches inside the stored "AB 123456", so a partial match is
		// enough.
		assertEquals( List.of( "F-find-2" ), titles( service.searchContractByParameter( new ContractSearchParam().setEntityFilter( List.of( filter ) ).setPage( new Page( 1, 10 ) ) ) ) );

		ContractObjectService objects = TestServer.admin( ContractObjectService.class );
		int serial = ContractObjectServiceTest.parameter( objects, "F-serial", EntitySpecAttrType.TEXT, false );
		// The contract object gets its own text parameter, and the object search finds its owning
		// contract by "XZ-9" inside "serial XZ-9".
		int router = objects.contractObjectUpdate( id1, new ContractObject().setTypeId( ContractObjectServiceTest.type( objects, "F-router", null, serial ) ).setTitle( "Router" ) );
		objects.objectParameterTextUpdate( id1, new EntityAttrText( router, serial, "serial XZ-9" ) );
		filter.setValue( "XZ-9" );
		assertEquals( List.of( "F-find-1" ), titles( service.searchContractByObjectParameter( new ContractSearchParam().setEntityFilter( List.of( filter ) ).setPage( new Page( 1, 10 ) ) ) ) );

		service.updateContractHistoryRecord( id1 );
		service.updateContractHistoryRecord( id2 );
		// Compared as a set because the order of history records is not relied on.
		assertEquals( Set.of( id2, id1 ), service.searchContractHistoryRecord( new Page( 1, 10 ) ).getList().stream().map( r -> r.getContractId() ).collect( Collectors.toSet() ) );
	}

	@Test
	public void subContractRules()
		throws Exception
	{
		ContractService service = TestServer.admin( ContractService.class );
		int superId = create( service, "S-super" );
		// The sub contract is created directly, without the validation calls, and is then listed
		// after its super.
		int sub = service.contractCreate( new ContractCreateData().setTitle( "S-super/1" ).setDateFrom( new Date() ).setContractSuperId( superId ) );
		assertEquals( List.of( superId, sub ), service.contractSubList( superId, 0, true, null ).stream().map( Contract::getId ).toList() );
		// A sub cannot become a super, and neither end of a super/sub pair can be deleted.
		assertEquals( "В качестве супердоговора не может выступать субдоговор!",
					  fault( () -> service.contractCreate( new ContractCreateData().setTitle( "S-sub/1" ).setContractSuperId( sub ) ) ) );
		assertEquals( "Возможно удаление только независимого договора!", fault( () -> service.contractDelete( superId, false, null ) ) );
		assertEquals( "Возможно удаление только независимого договора!", fault( () -> service.contractDelete( sub, false, null ) ) );
		// Sending the bean read for sub under superId is refused; the fault string is only the
		// field name.
		assertEquals( "contractId", fault( () -> service.contractUpdate( superId, service.contractGet( sub ) ) ) );
	}

	@Test
	public void change()
		throws Exception
	{
		ContractService service = TestServer.admin( ContractService.class );
		int id = create( service, "M-change" );
		service.contractTitleAndCommentUpdate( id, "M-changed", "комментарий", 0 );
		// The end date is set 30 days ahead, and only its presence is checked.
		Date dateTo = new Date( System.currentTimeMillis() + 86400000L * 30 );
		service.contractDateToUpdate( id, dateTo );
		service.contractModeUpdate( id, ContractMode.DEBET );
		service.contractFaceUpdate( id, ContractFace.JURIDIC );
		service.contractDomainUpdate( id, 3 );
		Contract contract = service.contractGet( id );
		assertEquals( "M-changed", contract.getTitle() );
		assertEquals( "комментарий", contract.getComment() );
		// The asserts pin the stored codes: DEBET is kept as balance mode 1, and JURIDIC as person
		// type 1.
		assertEquals( 1, contract.getBalanceMode() );
		assertEquals( 1, contract.getPersonType() );
		assertEquals( 3, contract.getDomainId() );
		assertTrue( contract.getDateTo() != null );

		service.contractUpdate( id, contract.setGroups( 5 ) );
		assertEquals( 5, service.contractGet( id ).getGroups() );

		// Module 5 is added, given one config key, and removed, with hasModuleInstance checked
		// before and after.
		service.contractModuleAdd( id, List.of( 5 ) );
		assertTrue( service.hasModuleInstance( id, 5 ) );
		service.contractModuleConfigSet( id, 5, "k", "v" );
		assertEquals( "v", service.contractModuleConfigGet( id, 5, "k" ) );
		service.contractModuleDelete( id, List.of( 5 ) );
		assertTrue( !service.hasModuleInstance( id, 5 ) );

		service.contractDelete( id, false, null );
		assertNull( service.contractGet( id ) );
	}

	/**
	 * A parameter's change rebuilds the comment from the contract's pattern, in a thread of its own.
	 */
	@Test
	public void commentFromPattern()
		throws Exception
	{
		ContractService service = TestServer.admin( ContractService.class );
		int id = create( service, "K-comment" );
		int parameter = ContractParameterServiceTest.parameter( "K-text", EntitySpecAttrType.TEXT );
		// The pattern text is passed as a bound parameter; for a parameter id of 12 it would be
		// "${param_12}".
		TestServer.sql( "INSERT INTO contract_comment_patterns (id, title, pat) VALUES (51, 'K-pattern', ?)", "${param_" + parameter + "}" );
		// Title and comment are null; only pattern 51 is attached.
		service.contractTitleAndCommentUpdate( id, null, null, 51 );
		text( service, id, parameter, "K-value" );
		// Polls up to 30 times at 100 ms, about 3 s in all, and then asserts once more, so a slow
		// update fails with a clear message.
		for( int i = 0; i < 30 && !"K-value".equals( service.contractGet( id ).getComment() ); i++ )
		{
			Thread.sleep( 100 );
		}
		assertEquals( "K-value", service.contractGet( id ).getComment() );
	}

	/**
	 * A module that vetoes leaving a contract stops the whole call, and what the call deleted
	 * before is rolled back.
	 */
	@Test
	public void moduleVetoRollsBack()
		throws Exception
	{
		ContractService service = TestServer.admin( ContractService.class );
		int id = create( service, "V-veto" );
		service.contractModuleAdd( id, List.of( 6, 7 ) );
		// The listener sets an error only on check-phase events for module 7; it stays registered
		// after this test.
		EventProcessor.getInstance().addListener( ( e, ctx ) -> {
			if( e.isCheck() && e.getModuleId() == 7 )
			{
				e.setError( "модуль занят" );
			}
		}, ContractDeleteEvent.class );
		// The veto arrives as BGException rather than a SOAP fault, and both modules must still be
		// present afterwards.
		assertEquals( "модуль занят", assertThrows( BGException.class, () -> service.contractModuleDelete( id, List.of( 6, 7 ) ) ).getMessage() );
		assertTrue( service.hasModuleInstance( id, 6 ) );
		assertTrue( service.hasModuleInstance( id, 7 ) );
	}

	@Test
	public void passwords()
		throws Exception
	{
		ContractService service = TestServer.admin( ContractService.class );
		int id = create( service, "P-pswd" );
		service.contractPasswordUpdate( id, "secret12", false );
		assertEquals( "secret12", service.contractGet( id ).getPassword() );
		// The length must be between 6 and 10, and Cyrillic letters are refused with a message
		// listing the allowed characters.
		assertEquals( "Длина пароля должна быть от 6 до 10 символов!", fault( () -> service.contractPasswordUpdate( id, "a", false ) ) );
		assertTrue( fault( () -> service.contractPasswordUpdate( id, "пароль12", false ) ).startsWith( "Пароль должен состоять из следующих символов:" ) );
		// null with true makes the server generate a password, which must differ from the one set
		// before.
		service.contractPasswordUpdate( id, null, true );
		assertTrue( !"secret12".equals( service.contractGet( id ).getPassword() ) );
		// After two accepted changes and two refused attempts, the log must hold exactly two
		// entries.
		assertEquals( 2, service.contractPasswordLogs( id, null, new Page( 1, 10 ) ).getList().size() );

		// Without a configured email parameter, the reset is refused before any mail is sent.
		assertEquals( "Email для сброса пароля не указан", fault( () -> service.contractPasswordReset( id, "user@example.com" ) ) );
		// Port 0 lets the mail server take a free port, which is read back for the SMTP setting.
		GreenMail mail = new GreenMail( new ServerSetup( 0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP ) );
		mail.start();
		try
		{
			int email = ContractParameterServiceTest.parameter( "E-mail", EntitySpecAttrType.TEXT );
			text( service, id, email, "user@example.com" );
			// These settings name the email parameter and point outgoing mail at the local server.
			setting( "contract.password.forgot.email.param.id", String.valueOf( email ) );
			setting( "web.auth.modes", "0:1" );
			setting( "mail.from.email", "billing@example.com" );
			setting( "mail.smtp.host", "127.0.0.1" );
			setting( "mail.smtp.port", String.valueOf( mail.getSmtp().getPort() ) );

			assertEquals( "Email не совпадает с указанным в договоре", fault( () -> service.contractPasswordReset( id, "other@example.com" ) ) );
			service.contractPasswordReset( id, "user@example.com" );
			assertTrue( mail.waitForIncomingEmail( 5000, 1 ) );
			// The one-time token is read from the first body part of the first received message.
			Matcher matcher = Pattern.compile( "passwordOnce=(\\w+)" ).matcher( ((MimeMultipart)mail.getReceivedMessages()[0].getContent()).getBodyPart( 0 ).getContent().toString() );
			assertTrue( matcher.find() );
			// The token gives the contract id once; a second check returns 0, so it works only one
			// time.
			assertEquals( id, service.contractPasswordOnceCheck( matcher.group( 1 ) ) );
			assertEquals( 0, service.contractPasswordOnceCheck( matcher.group( 1 ) ) );
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			mail.stop();
		}
	}
}
