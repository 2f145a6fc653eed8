/*
 * Sets up the whole RADIUS fixture once in start and keeps it in static fields that every test
 * reads. start writes database rows and files in a fixed order, since the server reads them only
 * when it starts. The tests then call radclient as a child process, reduce its output to one
 * comparable string, and sometimes check rows the server wrote back. There is one server and one
 * database for all tests, so each test uses its own login and card numbers. stop ends the process
 * and removes its folder.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.balance.ChargeServiceTest;
import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.service.ChargeService;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.bgbilling.kernel.contract.status.ContractStatusServiceTest;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.TimeUtils;

/**
 * The RADIUS listener of the logins module (seltevo.billing.server.call) with Debian's radclient as
 * the NAS. The server starts the listener for a module whose settings enable it, so the server is
 * started here as a person starts it, by its main class in a working folder of its own over the test
 * database, once the module instances, their settings and the NAS are there: module "call" with
 * radius.enable, check.service and card.module.id, a second instance without radius.enable, and the
 * card module's instance.
 */
public class RadiusProcessorTest
{
	/**
	 * The same secret is stored on both NAS rows and passed to radclient; the status test uses a
	 * different one to show that the reply no longer verifies.
	 */
	static final String SECRET = "testing123";
	/**
	 * Fixed when the class loads, and the card dates are counted from it: a card's date1 is ten
	 * days earlier, and an expired card ends one day earlier.
	 */
	static final LocalDate TODAY = LocalDate.now();

	static int module;
	static int cardModule;
	static int port;
	static int disabledPort;
	static int service;
	/**
	 * Id of the one series row inserted; the NAS row's config names this series.
	 */
	static int series;
	/**
	 * No series row is made for this id; it is only a series number that differs from the one the
	 * NAS config names.
	 */
	static int otherSeries;
	static int cardPattern;
	static Path folder;
	static Path log;
	static Process server;

	/** The server's output so far (a line may be half written). */
	static String log()
		throws IOException
	{
		// Reads the whole file on every call, so the polling loop in start sees everything written
		// so far.
		return new String( Files.readAllBytes( log ), StandardCharsets.UTF_8 );
	}

	/**
	 * Module instance id of a component registered as the installer would, with module 1's tables
	 * copied for it. The ids are fixed and far from those other tests make, so that no service
	 * that they add to a module id of their own belongs to it.
	 */
	public static int module( int id, String name, String packageServer, String... tables )
		throws Exception
	{
		// The registration is added only when the name is absent, so instances 901 and 902 share
		// one "call" row.
		if( TestServer.query( "SELECT id FROM installed_modules WHERE name=?", name ).isEmpty() )
		{
			TestServer.sql( "INSERT INTO installed_modules (name, type, title, package_server) VALUES (?, 'module', ?, ?)", name, name, packageServer );
		}
		TestServer.sql( "INSERT INTO module (id, name, title) VALUES (?, ?, ?)", id, name, name );
		EventProcessor.getInstance().publish( new ModulesChangedEvent( 0, true ) );
		for( String table : tables )
		{
			// Each per-instance table copies the structure of module 1's table, so user_login with
			// id 901 becomes user_login_901 LIKE user_login_1, and module 1's tables must exist.
			TestServer.sql( "CREATE TABLE " + table + "_" + id + " LIKE " + table + "_1" );
		}
		return id;
	}

	static void setting( int moduleId, String key, Object value )
		throws Exception
	{
		// The value is stored as text, so the int 1 is stored as "1".
		TestServer.sql( "INSERT INTO module_config (mid, param, value) VALUES (?, ?, ?)", moduleId, key, String.valueOf( value ) );
	}

	static int freePort()
		throws IOException
	{
		// Port 0 lets the system choose a free UDP port on loopback; the socket is closed at once
		// and only the number is kept for the server to bind.
		try( DatagramSocket socket = new DatagramSocket( 0, InetAddress.getLoopbackAddress() ) )
		{
			return socket.getLocalPort();
		}
	}

	@BeforeAll
	static void start()
		throws Exception
	{
		module = module( 901, "call", "seltevo.billing.server.call", "user_login", "user_alias", "radius_nas" );
		// This second instance gets a port setting but no radius.enable, which
		// startedForEnabledModuleOnly relies on.
		int disabled = module( 902, "call", "seltevo.billing.server.call", "radius_nas" );
		cardModule = module( 903, "card", "ru.seltevo.bgbilling.modules.card.server", "card", "card_series" );
		port = freePort();
		disabledPort = freePort();
		setting( module, "radius.enable", 1 );
		setting( module, "radius.port", port );
		setting( module, "check.service", 1 );
		setting( module, "card.module.id", cardModule );
		setting( disabled, "radius.port", disabledPort );
		// Id -1 is passed for a new service, and the id that serviceUpdate returns is kept for
		// logins, cards and the pattern.
		service = TestServer.admin( ModuleService.class ).serviceUpdate( new Service().setId( -1 ).setModuleId( module ).setTitle( "Доступ" ).setUsing( true ) );

		TestServer.sql( "INSERT INTO card_series_" + cardModule + " (title) VALUES ('Осень')" );
		// The series id is read back as the highest id, since the insert returns none.
		series = ((Number)TestServer.query( "SELECT MAX(id) FROM card_series_" + cardModule ).get( 0 ).get( 0 )).intValue();
		otherSeries = series + 1;
		// The config line names the series, so a card of otherSeries is refused with a different
		// reply.
		TestServer.sql( "INSERT INTO radius_nas_" + module + " (host, secret, config) VALUES ('127.0.0.1', ?, ?)", SECRET, "card.series=" + series );
		TestServer.sql( "INSERT INTO radius_nas_" + disabled + " (host, secret) VALUES ('127.0.0.1', ?)", SECRET );

		// a card's contract is named by its pattern's generator from the card's number and series, and gets the module's service
		int generator = TestServer.admin( ContractPatternService.class )
			.patternGeneratorUpdate( new BGGenerator().setTitle( "Карты" ).setPattern( "K-${card} ${card_series}" ).setGeneratorType( BGGeneratorType.CONTRACT ) );
		TestServer.sql( "INSERT INTO contract_pattern SET name_pattern_id=?, title='Карта доступа'", generator );
		cardPattern = ((Number)TestServer.query( "SELECT MAX(id) FROM contract_pattern" ).get( 0 ).get( 0 )).intValue();
		// Linking the service to the pattern gives each card's new contract the module's service.
		TestServer.sql( "INSERT INTO contract_pattern_services (pattern_id, sid) VALUES (?, ?)", cardPattern, service );

		folder = Files.createTempDirectory( "radius-server" );
		Files.createDirectories( folder.resolve( "data" ) );
		Files.writeString( folder.resolve( "data/data.properties" ), "http.host=127.0.0.1\nhttp.port=0\n" );
		// The server reads the same database URL the test JVM was given as a system property.
		Files.writeString( folder.resolve( "data/database.properties" ), "db.url=" + System.getProperty( "db.url" ) + "\ndb.user=billing\ndb.pswd=billing\n" );
		log = folder.resolve( "server.log" );
		// The server runs on this JVM's java binary and classpath, so it loads the same classes as
		// the test.
		server = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-cp", System.getProperty( "java.class.path" ),
									 "seltevo.billing.server.Server" )
			.directory( folder.toFile() ).redirectErrorStream( true ).redirectOutput( log.toFile() ).start();
		// Polls every 100 ms for at most 600 rounds, about 60 seconds, and fails at once with the
		// log as its message if the process has died.
		for( int i = 0; i < 600 && !log().contains( "Server started" ); i++ )
		{
			assertTrue( server.isAlive(), log() );
			Thread.sleep( 100 );
		}
		// A timeout in the loop above is not asserted there; it fails here, because the listener
		// line for the enabled port never appears.
		assertTrue( log().contains( "RADIUS listener started on /127.0.0.1:" + port ), log() );
	}

	@AfterAll
	static void stop()
		throws Exception
	{
		server.destroy();
		// Waits at most 30 seconds, so that the server no longer writes into the folder while it
		// is deleted.
		server.waitFor( 30, TimeUnit.SECONDS );
		try( var files = Files.walk( folder ) )
		{
			// Sorting the paths in reverse puts each child before its parent, for example
			// data/data.properties before data, so each folder is empty when it is deleted.
			files.sorted( ( a, b ) -> b.compareTo( a ) ).forEach( path -> path.toFile().delete() );
		}
	}

	/**
	 * radclient's answer to one request to the port: the code received and each Reply-Message, for
	 * example "Access-Reject 2"; "no reply", or "bad reply" for an answer that fails radclient's check.
	 */
	static String radclient( int port, String command, String secret, String attributes )
		throws Exception
	{
		// The -x flag makes radclient print the packets, which the patterns below parse; -r 1 and
		// -t 2 limit the wait, so a port that never answers gives output with no Received line.
		Process process = new ProcessBuilder( "radclient", "-x", "-r", "1", "-t", "2", "127.0.0.1:" + port, command, secret ).redirectErrorStream( true ).start();
		process.getOutputStream().write( attributes.getBytes( StandardCharsets.UTF_8 ) );
		// Closing standard input ends the attribute list, and only then does radclient send the
		// request.
		process.getOutputStream().close();
		// The output is read to its end before waitFor, so a full pipe cannot keep radclient from
		// exiting.
		String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
		process.waitFor();
		// This is checked first, because radclient can also print the received code for a reply
		// whose signature fails.
		if( output.contains( "Reply verification failed" ) )
		{
			return "bad reply";
		}
		Matcher code = Pattern.compile( "Received (\\S+)" ).matcher( output );
		if( !code.find() )
		{
			return "no reply";
		}
		StringBuilder result = new StringBuilder( code.group( 1 ) );
		// Each Reply-Message is appended after a space; a reject that carries the message "26"
		// becomes "Access-Reject 26".
		Matcher message = Pattern.compile( "Reply-Message = \"(.*)\"" ).matcher( output );
		while( message.find() )
		{
			result.append( ' ' ).append( message.group( 1 ) );
		}
		return result.toString();
	}

	static String auth( String user, String password )
		throws Exception
	{
		// NAS-Port 7 comes back as the text "7" in the nas_port column that errors() reads.
		return radclient( port, "auth", SECRET, "User-Name = \"" + user + "\", User-Password = \"" + password + "\", NAS-Port = 7" );
	}

	/** A login of the module for a new contract; the contract has the module's service when withService. */
	static int login( String title, long login, String password, boolean status, boolean withService )
		throws Exception
	{
		int contractId = PaymentServiceTest.contract( title );
		TestServer.sql( "INSERT INTO user_login_" + module + " (cid, login, pswd, status) VALUES (?, ?, ?, ?)", contractId, login, password, status );
		if( withService )
		{
			// The service starts today, so the check that the login's contract has the module's
			// service passes for this login.
			TestServer.sql( "INSERT INTO contract_service (cid, sid, date1) VALUES (?, ?, CURDATE())", contractId, service );
		}
		return contractId;
	}

	static void card( long code, String pin, int seriesId, int status, LocalDate to )
		throws Exception
	{
		// Type 1 and the card pattern are fixed; date1 is ten days back, and a null to leaves the
		// card with no end date.
		TestServer.sql( "INSERT INTO card_" + cardModule + " (code, pin, series_id, type, pattern_id, status, date1, date2) VALUES (?, ?, ?, 1, ?, ?, ?, ?)",
						code, pin, seriesId, cardPattern, status, TODAY.minusDays( 10 ), to );
	}

	/** The error log of the module this month: login, contract, login id and error code of each row. */
	static List<List<Object>> errors( long login )
		throws Exception
	{
		// The table name ends with the module id and the current year and month, so only this
		// month's rows are read; the login is compared as text.
		return TestServer.query( "SELECT cid, lid, error_code, nas_port FROM log_error_" + module + "_" + TimeUtils.format( new Date(), "yyyyMM" ) + " WHERE login=? ORDER BY dt",
								 String.valueOf( login ) );
	}

	@Test
	public void accessRequests()
		throws Exception
	{
		int open = login( "R-open", 1001, "pw1", true, true );
		// The login's row id is read back, because the alias row refers to it.
		int openLogin = ((Number)TestServer.query( "SELECT id FROM user_login_" + module + " WHERE login=1001" ).get( 0 ).get( 0 )).intValue();
		TestServer.sql( "INSERT INTO user_alias_" + module + " (login_id, login_alias) VALUES (?, 'anna')", openLogin );
		login( "R-locked", 1002, "pw2", false, true );
		int suspended = login( "R-suspended", 1003, "pw3", true, true );
		// Status 1 is set from today on, which gives login 1003 a reject code of its own.
		TestServer.admin( ContractStatusService.class ).contractStatusChange( suspended, ContractStatusServiceTest.status( 1, TODAY, null ), false, true );
		login( "R-no-service", 1004, "pw4", true, false );
		int debtor = login( "R-debtor", 1005, "pw5", true, true );
		ChargeService charges = TestServer.admin( ChargeService.class );
		// A charge of 100 with no payment against the contract gives login 1005 its reject code.
		charges.chargeUpdate( new Charge().setId( -1 ).setContractId( debtor ).setTypeId( ChargeServiceTest.chargeType( charges, "R-fee", 0, false ) )
			.setDate( new Date() ).setSum( new BigDecimal( "100" ) ) );

		assertEquals( "Access-Accept", auth( "1001", "pw1" ) );
		// The alias resolves to login 1001 and is checked with that login's password.
		assertEquals( "Access-Accept", auth( "anna", "pw1" ) );
		assertEquals( "Access-Reject 2", auth( "1001", "wrong" ) );
		// the login's lock is checked before its password
		assertEquals( "Access-Reject 26", auth( "1002", "wrong" ) );
		assertEquals( "Access-Reject 33", auth( "1003", "pw3" ) );
		assertEquals( "Access-Reject 5", auth( "1004", "pw4" ) );
		assertEquals( "Access-Reject 4", auth( "1005", "pw5" ) );
		// a number up to top.nocard.login is no card
		assertEquals( "Access-Reject 14", auth( "5000", "x" ) );

		// Only the failed password leaves an error row for 1001; the two accepted requests write
		// none.
		assertEquals( List.of( List.of( open, openLogin, 2, "7" ) ), errors( 1001 ) );
		// A number with no login and no card is logged with contract 0 and login id 0.
		assertEquals( List.of( List.of( 0, 0, 14, "7" ) ), errors( 5000 ) );
	}

	@Test
	public void cards()
		throws Exception
	{
		card( 100001, "4321", series, 1, null );
		assertEquals( "Access-Accept", auth( "100001", "4321" ) );
		// After acceptance the card row has status 2, today's activation date and a contract id;
		// the join finds that contract.
		List<Object> contract = TestServer.query( "SELECT c.id, c.title, c.pswd FROM card_" + cardModule + " AS card INNER JOIN contract AS c ON c.id=card.cid"
												  + " WHERE card.code=100001 AND card.status=2 AND card.activate_date=CURDATE()" ).get( 0 );
		// The generator fills its pattern from the card, so the title is "K-100001 Осень"; the
		// contract password is the PIN.
		assertEquals( List.of( "K-100001 Осень", "4321" ), contract.subList( 1, 3 ) );
		// The accepted card also gets a login of the module whose number is the card code, with
		// the PIN as password and the status on.
		assertEquals( List.of( List.of( contract.get( 0 ), "4321", true ) ),
					  TestServer.query( "SELECT cid, pswd, status FROM user_login_" + module + " WHERE login=100001" ) );
		// the card's login now
		assertEquals( "Access-Accept", auth( "100001", "4321" ) );
		// One contract only: the second accept went through the new login and did not activate the
		// card again.
		assertEquals( 1, TestServer.query( "SELECT id FROM contract WHERE title LIKE 'K-100001%'" ).size() );

		card( 100002, "1111", series, 1, null );
		// Fails on the PIN alone: the card is in the NAS's series, has status 1 and no end date.
		assertEquals( "Access-Reject 1", auth( "100002", "2222" ) );
		card( 100003, "1111", series, 1, TODAY.minusDays( 1 ) );
		assertEquals( "Access-Reject 8", auth( "100003", "1111" ) );
		card( 100004, "1111", series, 0, null );
		assertEquals( "Access-Reject 9", auth( "100004", "1111" ) );
		card( 100005, "1111", series, 3, null );
		assertEquals( "Access-Reject 10", auth( "100005", "1111" ) );
		card( 100006, "1111", otherSeries, 1, null );
		// Differs from the previous cards only in its series, so this reply code comes from the
		// NAS's card.series setting.
		assertEquals( "Access-Reject 17", auth( "100006", "1111" ) );
		// No card row exists for this code, and the reply code is the same one an unknown login
		// gets.
		assertEquals( "Access-Reject 14", auth( "100007", "1111" ) );
		// an activated card without its contract
		card( 100008, "1111", series, 2, null );
		// The status says activated but no contract is set, and the reply code is the same as for
		// the expired card.
		assertEquals( "Access-Reject 8", auth( "100008", "1111" ) );
		// A rejected PIN leaves the card's status at 1.
		assertEquals( List.of( List.of( 1 ) ), TestServer.query( "SELECT status FROM card_" + cardModule + " WHERE code=100002" ) );
	}

	@Test
	public void startedForEnabledModuleOnly()
		throws Exception
	{
		// The port has a setting, but its module has no radius.enable, so nothing listens and
		// radclient gets no answer.
		assertEquals( "no reply", radclient( disabledPort, "auth", SECRET, "User-Name = \"1001\", User-Password = \"pw1\"" ) );
	}

	@Test
	public void status()
		throws Exception
	{
		String status = radclient( port, "status", SECRET, "Message-Authenticator = 0x00" );
		// The \\\\t in the pattern matches a backslash followed by t, which is how radclient
		// prints the tab in the message; the module id is put into the pattern, and NAS 1 is the
		// single NAS row of module 901.
		assertTrue( Pattern.compile( "Access-Accept Модуль call \\(" + module + "\\): NAS 1, запросов \\d+ Запущен: [\\d.]+ [\\d:]+\\\\tработает: 0 д\\. [\\d:]+"
									 + " \\d+/\\d+/\\d+ MB Trees in cache: 0 \\(в памяти 0\\) Пул соединений: занято 0, свободно \\d+, всего \\d+ из 10, ждут 0" )
						.matcher( status ).matches(), status );
		// the answer is signed with the NAS's secret
		assertEquals( "bad reply", radclient( port, "status", "other", "Message-Authenticator = 0x00" ) );
	}
}
