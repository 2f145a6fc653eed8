/*
 * Tests the licence service and LicenseRemoteDao against a local Python licence server that
 * refuses every request. The server is started once per class on a free port, and the port it
 * prints is written into the kernel's licence settings. Seeded license_data rows show how listing
 * works from the database alone. Loading and activation fail with the server's refusal, and after
 * each test the licence contract title is cleared and no licence file may exist. The about test
 * checks the module, version, database and uptime fields of the about JSON.
 */
package ru.seltevo.bgbilling.kernel.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;
import static ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest.setting;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import seltevo.billing.common.VersionInfo;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseDataDTO;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.Storage;
import ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService;
import ru.seltevo.bgbilling.kernel.admin.license.server.bean.LicenseRemoteDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.test.TestServer;

/**
 * The licence service against the licence server stand-in stubs/license_server.py, which refuses
 * every request; the server has no licence file and gets none.
 */
public class LicenseServiceTest
{
	/**
	 * This must equal the body the licence server script sends with each refusal, since the
	 * asserts compare message endings against it.
	 */
	static final String REFUSAL = "Licence server stand-in: no licence is issued";
	/**
	 * The path is relative to the working directory. The after-each check fails if any call writes
	 * a licence file there.
	 */
	static final Path LICENSE_FILE = Path.of( "data", "lic.properties" );

	/**
	 * One process is shared by every test in the class, from start to stop.
	 */
	static Process licenseServer;

	@BeforeAll
	static void start()
		throws Exception
	{
		// Port 0 makes the script pick a free port. Its stderr is inherited so that its errors
		// show in the test output.
		licenseServer = new ProcessBuilder( "python3", "stubs/license_server.py", "--port", "0" ).redirectError( Redirect.INHERIT ).start();
		// This blocks until the script prints its first line, which is taken as the port. readLine
		// returns null if the process closes its output first.
		String port = new BufferedReader( new InputStreamReader( licenseServer.getInputStream() ) ).readLine();
		setting( "license.server.url", "http://127.0.0.1:" + port + "/license" );
		setting( "license.product.id", "17" );
		setting( "license.contract.password", "secret" );
	}

	@AfterAll
	static void stop()
	{
		// destroy does not wait for the process to exit.
		licenseServer.destroy();
	}

	@AfterEach
	void noLicenseFile()
		throws Exception
	{
		// The title is cleared first so the next test begins with no licence contract. The assert
		// then checks that no licence file was written.
		setting( "license.contract.title", null );
		assertFalse( Files.exists( LICENSE_FILE ) );
	}

	@Test
	public void licenses()
		throws Exception
	{
		LicenseService service = TestServer.admin( LicenseService.class );
		// licences stored earlier, as licenseDataLoad stores them; their data is not a licence
		TestServer.sql( "INSERT INTO license_data (id, create_date, count, hash, plain_data, encrypt_data, active) VALUES"
			+ " (31, ?, 2, 'h31', '[]', 'x', 0), (32, ?, 3, 'h32', '[]', 'y', 1), (33, ?, 1, 'h33', '[]', 'z', 0)",
			Timestamp.valueOf( "2024-03-01 10:00:00" ), Timestamp.valueOf( "2025-01-15 09:30:00" ), Timestamp.valueOf( "2024-11-20 12:00:00" ) );

		// without a licence file init fails before the licence server is asked, and the list still comes from the database
		assertEquals( "java.io.FileNotFoundException: data/lic.properties (No such file or directory)",
			assertThrows( BGException.class, service::init ).getMessage() );
		// Ids 31 to 39 isolate the seeded rows from any others in the table.
		List<LicenseDataDTO> list = service.licenseDataList().stream().filter( l -> l.getId() > 30 && l.getId() < 40 ).toList();
		// The expected order 32, 33, 31 matches create_date descending: 15 January 2025, 20
		// November 2024, 1 March 2024.
		assertEquals( List.of( 32, 33, 31 ), list.stream().map( LicenseDataDTO::getId ).toList() );
		assertEquals( List.of( 3, 1, 2 ), list.stream().map( LicenseDataDTO::getCount ).toList() );
		// Rows read from the table report DATABASE storage, and only row 32, seeded with active 1,
		// is active.
		assertTrue( list.get( 0 ).isActive() && !list.get( 1 ).isActive() && list.get( 2 ).getStorage() == Storage.DATABASE );

		// loading: with no licence contract named nothing is asked; else the stand-in refuses and nothing is stored
		assertEquals( "Сбой при загрузке данных лицензии, получено:", fault( () -> service.licenseDataLoad( 34 ) ).trim() );
		// With the title set, the next load actually reaches the licence server.
		setting( "license.contract.title", "contract-17" );
		// The refusal body follows a blank line after the fixed prefix. Without a title the
		// message ends at the prefix, which is why the earlier assert trims it.
		assertEquals( "Сбой при загрузке данных лицензии, получено:\n\n" + REFUSAL, fault( () -> service.licenseDataLoad( 34 ) ) );
		assertTrue( fault( () -> service.licenseDataActivate( 35 ) ).endsWith( REFUSAL ) );
		// Three rows remain, so the refused load and activation stored nothing.
		assertEquals( 3, service.licenseDataList().stream().filter( l -> l.getId() > 30 && l.getId() < 40 ).count() );

		// With no licence file and no licence loaded, the current list is empty.
		assertTrue( service.currentLicenseList().isEmpty() );
	}

	/**
	 * The licence server's list: nothing is asked without a licence contract; with one, the
	 * refusal's status and ErrorMessage header reach the caller.
	 */
	@Test
	public void licenseServerRefuses()
		throws Exception
	{
		TestServer.port();
		// Without a licence contract title, list returns empty and does not contact the server.
		assertTrue( new LicenseRemoteDao().list().isEmpty() );
		setting( "license.contract.title", "contract-17" );
		String message = assertThrows( BGException.class, () -> new LicenseRemoteDao().list() ).getMessage();
		// The message carries the request path with action=list, the HTTP status 403 and the
		// refusal body. The message is passed to the assert so a failure shows it.
		assertTrue( message.contains( "/license?action=list) 403 -> " + REFUSAL ), message );
	}

	@Test
	public void about()
		throws Exception
	{
		LicenseService service = TestServer.admin( LicenseService.class );
		TestServer.sql( "INSERT INTO installed_modules (name, type, title, package_server) VALUES ('lt-inet', 'module', 'Интернет', 'x'),"
			+ " ('lt.plugin.docs', 'plugin', 'Документы', 'y')" );
		// The event tells listeners the modules changed. The about data below is expected to
		// include the two rows just inserted.
		EventProcessor.getInstance().publish( new ModulesChangedEvent( 0, true ) );

		JSONObject about = new JSONObject( service.aboutGet() );
		JSONArray modules = about.getJSONArray( "modules" );
		// JSONArray.toList turns each module object into a Map, from which the name is read.
		List<String> names = modules.toList().stream().map( m -> (String)( (java.util.Map<?, ?>)m ).get( "name" ) ).toList();
		assertTrue( names.containsAll( List.of( "lt-inet", "lt.plugin.docs" ) ) && !names.contains( "kernel" ) );
		JSONObject server = about.getJSONObject( "server" );
		String version = VersionInfo.getVersionInfo( "kernel" ).getVersion();
		// The version must be resolved; a "$" would mean an unexpanded placeholder.
		assertTrue( version != null && !version.contains( "$" ) );
		assertEquals( version, server.getString( "version" ) );
		assertEquals( version, about.getJSONObject( "client" ).getString( "version" ) );
		assertTrue( server.getString( "serverdbtime" ).startsWith( "master: " ) );
		assertFalse( server.getString( "serverdbtime" ).contains( "ВНИМАНИЕ" ) );
		assertTrue( server.getString( "serverdbcharset" ).startsWith( "connection: " ) );
		// The expected form is the start date dd.mm.yyyy with its time, then the number of days
		// and an hh:mm:ss time since start.
		assertTrue( server.getString( "uptimestatus" ).matches( "Запущен: \\d\\d\\.\\d\\d\\.\\d{4} [\\d:]{8} работает: \\d+ д\\. [\\d:]{8}" ) );
		assertTrue( server.getString( "server" ).contains( "Java " + System.getProperty( "java.version" ) ) );
		// No uptime warning is expected on a freshly started server.
		assertFalse( server.has( "uptimestatus_warning" ) );
	}
}
