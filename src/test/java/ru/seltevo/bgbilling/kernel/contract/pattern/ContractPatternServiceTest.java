/*
 * Integration tests of the contract pattern service, run against a TestServer whose database is
 * shared by all tests. Named numberings, sequences and generators are made through the service,
 * while pattern rows and reference data such as tariff groups, domains and parameters are inserted
 * with plain SQL. The tests then check the lists the service builds and the titles of contracts
 * created from a pattern. Every test makes its patterns with the pattern helper, which finds the
 * new row again by title, so the tests keep their titles distinct with prefixes such as "L-", "M-"
 * and "N-".
 */
package ru.seltevo.bgbilling.kernel.contract.pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.setting;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractParameterData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractTariffData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceType;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.IdTitle;

public class ContractPatternServiceTest
{
	/** A pattern row with the given columns (no service of the build writes patterns yet); returns its id. */
	static int pattern( String title, String columns, Object... params )
		throws Exception
	{
		// The columns text is spliced into the statement as written, and its placeholders are
		// bound in order from params, with the title appended as the last value for the trailing
		// title=?. For example, pattern("X", "name_pattern_id=?", 7) binds 7 and then "X".
		TestServer.sql( "INSERT INTO contract_pattern SET " + columns + ", title=?", Stream.concat( Arrays.stream( params ), Stream.of( title ) ).toArray() );
		// The id is read back from the list that includes hidden patterns, so a hidden row such as
		// "L-4 скрытый" is found too; get() throws if no title matches.
		return TestServer.admin( ContractPatternService.class ).contractPatterns( true ).stream()
			.filter( p -> p.getTitle().equals( title ) ).findFirst().get().getId();
	}

	/**
	 * Keeps the list's order, so assertions on the result also check the order in which the
	 * service returned the patterns.
	 */
	static List<String> titles( List<ContractPatternInfo> list )
	{
		return list.stream().map( ContractPatternInfo::getTitle ).toList();
	}

	@Test
	public void createFromPattern()
		throws Exception
	{
		ContractPatternService service = TestServer.admin( ContractPatternService.class );
		// Index 41 is the last value used and five is the width: the call below returns 42, and
		// the two contracts created later are numbered 00043 and 00044, so that call takes 42
		// itself.
		service.updateNamedNumber( new ContractPatternNamedNumber().setTitle( "main" ).setIndex( 41 ).setCountNumber( 5 ) );
		assertEquals( 42, service.getNextNamedNumberIndex( "main" ) );

		// A sequence is accepted only with type CONTRACT; the untyped one two lines below is
		// refused with that message.
		int sequenceId = service.patternSequenceUpdate( new BGSequence().setTitle( "Договоры" ).setSequenceType( BGSequenceType.CONTRACT ) );
		assertTrue( service.patternSequenceTitles().stream().anyMatch( s -> s.getId() == sequenceId && s.getTitle().equals( "Договоры" ) ) );
		assertEquals( "BGSequenceType != CONTRACT", fault( () -> service.patternSequenceUpdate( new BGSequence().setTitle( "Без типа" ) ) ) );

		int generatorId = service.patternGeneratorUpdate( new BGGenerator().setTitle( "Основной" ).setPattern( "A-${number:main}" )
			.setSequenceId( sequenceId ).setGeneratorType( BGGeneratorType.CONTRACT ) );
		// The generator titles list shows each generator as "title => pattern".
		assertTrue( service.patternGeneratorTitles().stream().anyMatch( g -> g.getTitle().equals( "Основной => A-${number:main}" ) ) );
		assertEquals( sequenceId, service.patternGeneratorGet( generatorId ).getSequenceId() );

		// Fixed ids, so the tariff group and script can be matched in the pattern data below.
		TestServer.sql( "INSERT INTO tariff_group (id, title) VALUES (1, 'Домашние')" );
		TestServer.sql( "INSERT INTO script (id, title) VALUES (1, 'При создании')" );
		PatternData data = service.patternDataGet();
		// The list starts with a "<не установлена>" entry with id 0. Only the first two entries
		// are compared because other tests add more tariff groups to the same database.
		assertEquals( List.of( "0 <не установлена>", "1 Домашние" ), data.getTariffGroupList().stream().limit( 2 ).map( g -> g.getId() + " " + g.getTitle() ).toList() );
		assertEquals( List.of( "При создании" ), data.getScriptList().stream().map( IdTitle::getTitle ).toList() );

		int patternId = pattern( "По генератору", "name_pattern_id=?", generatorId );
		ContractService contracts = TestServer.admin( ContractService.class );
		// Each contract created from the pattern takes the next value of "main", giving A-00043
		// and then A-00044.
		for( String title : List.of( "A-00043", "A-00044" ) )
		{
			int contractId = contracts.contractCreate( new ContractCreateData().setPatternId( patternId ).setDateFrom( new Date() ) );
			assertEquals( title, contracts.contractGet( contractId ).getTitle() );
		}
	}

	@Test
	public void namedNumbers()
		throws Exception
	{
		ContractPatternService service = TestServer.admin( ContractPatternService.class );
		service.updateNamedNumber( new ContractPatternNamedNumber().setTitle( "N-kept" ).setIndex( 7 ).setCountNumber( 3 ) );
		// Read back from the list to get the stored id, which the rename and the delete below
		// need.
		ContractPatternNamedNumber number = service.numedNumberPatternList().stream().filter( n -> n.getTitle().equals( "N-kept" ) ).findFirst().get();
		// With an id set, the update renames the same row. Passing index 0 does not restart the
		// counter: the next value is still 8, after 7. The old title is no longer known and
		// answers -1.
		service.updateNamedNumber( number.setComment( "renamed" ).setTitle( "N-renamed" ).setIndex( 0 ) );
		assertEquals( 8, service.getNextNamedNumberIndex( "N-renamed" ) );
		assertEquals( -1, service.getNextNamedNumberIndex( "N-kept" ) );

		// A second numbering with a title already in use is refused, and the database error text
		// comes back inside a BGException.
		assertEquals( "java.sql.SQLException: Дубликат имени \"N-renamed\"! Укажите другое имя.",
					  assertThrows( BGException.class, () -> service.updateNamedNumber( new ContractPatternNamedNumber().setTitle( "N-renamed" ) ) ).getMessage() );
		service.deleteNamedNumber( number.getId() );
		assertEquals( -1, service.getNextNamedNumberIndex( "N-renamed" ) );

		// The generator refers to a numbering that does not exist and has no sequence. Creating a
		// contract from the pattern fails, naming the missing numbering.
		int generatorId = service.patternGeneratorUpdate( new BGGenerator().setTitle( "Нет нумерации" ).setPattern( "${number:N-none}" )
			.setGeneratorType( BGGeneratorType.CONTRACT ) );
		int patternId = pattern( "Без нумерации", "name_pattern_id=?", generatorId );
		assertEquals( "Не найдена именованная нумерация \"N-none\"", fault(
			() -> TestServer.admin( ContractService.class ).contractCreate( new ContractCreateData().setPatternId( patternId ).setDateFrom( new Date() ) ) ) );
	}

	@Test
	public void sequencesAndGenerators()
		throws Exception
	{
		ContractPatternService service = TestServer.admin( ContractPatternService.class );
		int id = service.patternSequenceUpdate( new BGSequence().setTitle( "S-old" ).setSequenceType( BGSequenceType.CONTRACT ) );
		// Updating an existing sequence keeps and returns its id.
		assertEquals( id, service.patternSequenceUpdate( service.patternSequenceGet( id ).setTitle( "S-new" ) ) );
		assertEquals( "S-new", service.patternSequenceGet( id ).getTitle() );
		// Deleting returns true only the first time. After that, get returns null and the list no
		// longer holds the id.
		assertTrue( service.patternSequenceDelete( id ) );
		assertFalse( service.patternSequenceDelete( id ) );
		assertNull( service.patternSequenceGet( id ) );
		assertTrue( service.patternSequenceList().stream().noneMatch( s -> s.getId() == id ) );

		// Like sequences, a generator without type CONTRACT is refused.
		assertEquals( "BGGeneratorType != CONTRACT", fault( () -> service.patternGeneratorUpdate( new BGGenerator().setTitle( "G" ).setPattern( "x" ) ) ) );
		int generatorId = service.patternGeneratorUpdate( new BGGenerator().setTitle( "G-gone" ).setPattern( "x" ).setGeneratorType( BGGeneratorType.CONTRACT ) );
		assertTrue( service.patternGeneratorDelete( generatorId ) );
		assertTrue( service.patternGeneratorList().stream().noneMatch( g -> g.getId() == generatorId ) );
	}

	@Test
	public void patternLists()
		throws Exception
	{
		// Domain 11 is a child of 10, while 20 is a separate root. The operator check below relies
		// on this tree.
		TestServer.sql( "INSERT INTO domain (id, parent_id) VALUES (10, 0), (11, 10), (20, 0)" );
		int generatorId = TestServer.admin( ContractPatternService.class ).patternGeneratorUpdate(
			new BGGenerator().setTitle( "L" ).setPattern( "L-${number:L}" ).setGeneratorType( BGGeneratorType.CONTRACT ) );
		// Only L-1 gets a mode and a generator, and L-4 is hidden, so it must be missing from the
		// visible lists.
		pattern( "L-1 домен 10", "domain_id=10, pattern_mode='simple', name_pattern_id=?", generatorId );
		pattern( "L-2 домен 11", "domain_id=11" );
		pattern( "L-3 домен 20", "domain_id=20" );
		pattern( "L-4 скрытый", "domain_id=10, hidden=1" );

		ContractPatternService admin = TestServer.admin( ContractPatternService.class );
		// A null filter gives the built-in default pattern first, then the visible patterns. A
		// pattern's title pattern is taken from its generator, here "L-${number:L}".
		List<ContractPatternInfo> all = admin.contractPatternlist( null );
		assertEquals( "По умолчанию", all.get( 0 ).getTitle() );
		assertEquals( List.of( "L-1 домен 10", "L-2 домен 11", "L-3 домен 20" ), titles( all ).stream().filter( t -> t.startsWith( "L-" ) ).toList() );
		ContractPatternInfo first = all.stream().filter( p -> p.getTitle().startsWith( "L-1" ) ).findFirst().get();
		assertEquals( "simple", first.getPatternMode() );
		assertEquals( "L-${number:L}", first.getTitlePattern() );
		// The "nondef" filter leaves out the default entry.
		assertFalse( titles( admin.contractPatternlist( "nondef" ) ).contains( "По умолчанию" ) );
		assertTrue( admin.contractPatterns( true ).stream().anyMatch( p -> p.getTitle().equals( "L-4 скрытый" ) ) );
		assertTrue( admin.contractPatterns( false ).stream().noneMatch( p -> p.getTitle().equals( "L-4 скрытый" ) ) );

		// This permission kit grants domain 10 only, through the role of the new login that the
		// port client below uses.
		TestServer.sql( "INSERT INTO permission_kit (id, title, domens) VALUES (50, 'Домен 10', '10')" );
		TestServer.sql( "INSERT INTO role (id, title, permission_kit_ids) VALUES (50, 'Оператор', '50')" );
		TestServer.sql( "INSERT INTO user (login, pswd, role_id) VALUES ('pattern-operator', MD5('pw'), 50)" );
		ContractPatternService operator = TestServer.port( ContractPatternService.class, "pattern-operator", "pw" );
		// The default pattern is switched off during the check so that the operator's list holds
		// only patterns. The finally block clears the setting again for the other tests.
		setting( "contract.template.default.enable", "false" );
		try
		{
			// L-2 in domain 11, a child of 10, is visible to the operator. L-3 in domain 20 and
			// the hidden L-4 are not.
			assertEquals( List.of( "L-1 домен 10", "L-2 домен 11" ), titles( operator.contractPatternlist( null ) ) );
		}
		finally
		{
			setting( "contract.template.default.enable", null );
		}

		// The comment pattern list and the parameter group list both begin with a placeholder
		// entry.
		KeyValue noPattern = admin.contractCommentPatternList().get( 0 );
		assertEquals( "0 <не выбрано>", noPattern.getKey() + " " + noPattern.getValue() );
		assertEquals( "По умолчанию (все параметры)", admin.contractParameterGroupList().get( 0 ).getValue() );
	}

	@Test
	public void masterData()
		throws Exception
	{
		TestServer.sql( "INSERT INTO tariff_plan (id, title) VALUES (501, 'Текущий'), (502, 'Прошлый')" );
		TestServer.sql( "INSERT INTO tariff_group (id, title) VALUES (5, 'Мастер')" );
		// Plan 501 is linked to group 5 with no dates, and plan 502 only for a period in 2000.
		TestServer.sql( "INSERT INTO tariff_group_tariff (tgid, tpid, date1, date2) VALUES (5, 501, NULL, NULL), (5, 502, '2000-01-01', '2000-12-31')" );
		// Phone has type 1 and sort 2, e-mail has type 3 and sort 1. The order of the parameter
		// list below matches the sort values.
		TestServer.sql( "INSERT INTO contract_parameters_pref (id, title, pt, sort) VALUES (601, 'Телефон', 1, 2), (602, 'E-mail', 3, 1)" );
		// Only this pattern combines the selectTariffFromGroup mode with a group. The next three
		// each lack one of the two, giving cases that have no tariff list.
		int master = pattern( "M-мастер", "master_tariff_mode='selectTariffFromGroup', tgid='5', master_required_pids='601', master_optional_pids='602'" );
		int noGroup = pattern( "M-без группы", "master_tariff_mode='selectTariffFromGroup'" );
		int otherMode = pattern( "M-другой режим", "master_tariff_mode='all', tgid='5'" );
		int plain = pattern( "M-обычный", "tgid='5'" );

		ContractPatternService service = TestServer.admin( ContractPatternService.class );
		List<ContractTariffData> tariffs = service.contractPatternTariffList( master );
		// Only 501 comes back, since 502 was linked only for the 2000 period. The reported group
		// id is 0, not 5.
		assertEquals( List.of( "501 Текущий 0" ), tariffs.stream().map( t -> t.getId() + " " + t.getTitle() + " " + t.getTariffGroupId() ).toList() );
		// No group, another mode, no mode and a pattern id that does not exist (999) all yield
		// null or an empty list.
		for( int patternId : new int[] { noGroup, otherMode, plain, 999 } )
		{
			List<ContractTariffData> none = service.contractPatternTariffList( patternId );
			assertTrue( none == null || none.isEmpty() );
		}

		List<ContractParameterData> parameters = service.contractPatternContractParameterList( master );
		// Parameters from master_required_pids are marked required and those from
		// master_optional_pids are not. Each entry carries its parameter's type.
		assertEquals( List.of( "602 E-mail 3 false", "601 Телефон 1 true" ),
					  parameters.stream().map( p -> p.getId() + " " + p.getTitle() + " " + p.getType() + " " + p.isRequired() ).toList() );
		assertTrue( service.contractPatternContractParameterList( noGroup ).isEmpty() );
	}
}
