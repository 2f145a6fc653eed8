/*
 * The tests cover module instances and their services, the lists of installed modules, plugins and
 * client packets, and components fetched from the download script. Static state is set up once in
 * start and shared. root is where components get installed. sets is the folder that the components
 * test fills with a files.dat list and zip packages, and the running script serves it through
 * module.download.url. Components are put in by writing installed_modules rows directly, and then
 * a ModulesChangedEvent is published. stop ends the script's process and removes the folder it
 * served.
 */
package ru.seltevo.bgbilling.kernel.module;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;

import jakarta.activation.DataHandler;
import jakarta.xml.ws.Holder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.contract.balance.PaymentServiceTest;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.IdTitle;

/**
 * Modules, their services, installed components and client packets, and components installed from
 * the download server stand-in (stubs/module_download.sh over a folder of packages this test makes).
 * The test classes folder stands for the billing folder: lib/server on the class path marks it. The
 * shipped data/files.dat (the repository root is on the class path, as in bin/server.sh) names the
 * version and set of the packages.
 */
public class ModuleServiceTest
{
	/**
	 * The test classes folder, which the components test installs into.
	 */
	static Path root;
	static Path folder;
	/**
	 * The folder inside the served tree for the version and set named in data/files.dat.
	 */
	static Path sets;
	/**
	 * The script's process, which stop destroys.
	 */
	static Process download;

	/** Components that the installer would register: name, type, title, client packet. */
	static void component( String name, String type, String title, byte[] clientZip )
		throws Exception
	{
		// package_server is built from the name. For example, mt-inet gives
		// ru.example.mt.inet.server.
		TestServer.sql( "INSERT INTO installed_modules (name, type, title, package_server, client_zip) VALUES (?, ?, ?, ?, ?)", name, type, title,
			"ru.example." + name.replace( '-', '.' ) + ".server", clientZip );
		// The event is published in this process after the row is written.
		EventProcessor.getInstance().publish( new ModulesChangedEvent( 0, true ) );
	}

	static int installedId( ModuleService service, String name )
		throws Exception
	{
		// Both lists are searched, so plugins are found as well as modules. A name that isn't
		// installed throws.
		return Stream.concat( service.installedModuleList().stream(), service.installedPluginList().stream() )
			.filter( m -> m.getName().equals( name ) ).findFirst().orElseThrow().getId();
	}

	/** A zip of the given entries: a name ending with "/" is a folder, else a file with its text. */
	static byte[] zip( Map<String, String> entries )
		throws IOException
	{
		// A null value writes an empty entry. Map.of gives no fixed order, so callers that need an
		// order pass a LinkedHashMap.
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try( ZipOutputStream out = new ZipOutputStream( result ) )
		{
			for( Map.Entry<String, String> entry : entries.entrySet() )
			{
				out.putNextEntry( new ZipEntry( entry.getKey() ) );
				if( entry.getValue() != null )
				{
					out.write( entry.getValue().getBytes( StandardCharsets.UTF_8 ) );
				}
				out.closeEntry();
			}
		}
		return result.toByteArray();
	}

	/** The entries of a zip: name and text. */
	static Map<String, String> unzip( byte[] data )
		throws IOException
	{
		// Keeps the order of the archive. A folder entry maps to an empty string.
		Map<String, String> result = new LinkedHashMap<>();
		try( ZipInputStream in = new ZipInputStream( new ByteArrayInputStream( data ) ) )
		{
			for( ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry() )
			{
				result.put( entry.getName(), new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
			}
		}
		return result;
	}

	static byte[] packet( ModuleService service, String name )
		throws Exception
	{
		Holder<DataHandler> result = new Holder<>();
		// The packet comes back through the Holder as a SOAP out-parameter.
		service.installedClientModulePacketGet( name, result );
		return result.value.getInputStream().readAllBytes();
	}

	/** The ids of the installer's hashes. */
	static List<String> hashes()
		throws Exception
	{
		List<String> result = new ArrayList<>();
		// The pooled connection and the result set are closed by try-with-resources.
		try( Connection con = Setup.getSetup().getDBConnectionFromPool();
			 ResultSet rs = con.createStatement().executeQuery( "SELECT id FROM installer_hash ORDER BY id" ) )
		{
			while( rs.next() )
			{
				result.add( rs.getString( 1 ) );
			}
		}
		return result;
	}

	static void delete( Path path )
		throws IOException
	{
		// A missing path is left alone.
		if( Files.exists( path ) )
		{
			try( Stream<Path> paths = Files.walk( path ) )
			{
				// Reverse order deletes children before their folder. Files.delete throws if a
				// delete fails.
				for( Path p : paths.sorted( Comparator.reverseOrder() ).toList() )
				{
					Files.delete( p );
				}
			}
		}
	}

	@BeforeAll
	static void start()
		throws Exception
	{
		// Going through toURI turns the class path location into a file path even when it contains
		// escaped characters such as spaces.
		root = Path.of( ModuleServiceTest.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
		Files.createDirectories( root.resolve( "lib/server" ) );
		String version = null, set = null;
		for( String line : Files.readAllLines( Path.of( "data/files.dat" ) ) )
		{
			// When the prefix matches, the part after it is kept: 8 characters are cut for
			// "version:" and 4 for "set:". If a prefix appears on several lines, the last one
			// wins.
			version = line.startsWith( "version:" ) ? line.substring( 8 ) : version;
			set = line.startsWith( "set:" ) ? line.substring( 4 ) : set;
		}
		folder = Files.createTempDirectory( "module-download" );
		sets = Files.createDirectories( folder.resolve( version ).resolve( "sets" ).resolve( set ) );
		// The arguments are the folder to serve and "0". Standard error is discarded so that it
		// can't block the process, and only standard output is read.
		download = new ProcessBuilder( "sh", "stubs/module_download.sh", folder.toString(), "0" ).redirectError( Redirect.DISCARD ).start();
		// readLine waits for the script's first line of output, which must contain the port as
		// "port N".
		Matcher port = Pattern.compile( "port (\\d+)" ).matcher( new BufferedReader( new InputStreamReader( download.getInputStream() ) ).readLine() );
		assertTrue( port.find() );
		PaymentServiceTest.setting( "module.download.url", "http://127.0.0.1:" + port.group( 1 ) + "/" );
	}

	@AfterAll
	static void stop()
		throws IOException
	{
		download.destroy();
		delete( folder );
	}

	@Test
	public void modulesAndServices()
		throws Exception
	{
		ModuleService service = TestServer.admin( ModuleService.class );
		component( "mt-inet", "module", "Интернет", null );
		component( "mt-voice", "module", "Телефония", null );

		int inetA = service.moduleAdd( "mt-inet", "Интернет А" );
		int inetB = service.moduleAdd( "mt-inet", "Интернет Б" );
		int voice = service.moduleAdd( "mt-voice", "Телефония" );
		// The three adds got consecutive ids.
		assertEquals( List.of( inetB, voice ), List.of( inetA + 1, inetA + 2 ) );
		// The update carries only the id and a title, and the title is what changes.
		service.moduleUpdate( new BGModule().setId( inetB ).setTitle( "Интернет Б2" ) );
		assertEquals( List.of( "Интернет А", "Интернет Б2" ), service.moduleByNameList( "mt-inet" ).stream().map( IdTitle::getTitle ).toList() );
		BGModule listed = service.moduleList().stream().filter( m -> m.getId() == voice ).findFirst().orElseThrow();
		assertEquals( "mt-voice", listed.getInstalledModule().getName() );

		// An id of -1 adds a new service and returns its id.
		int traffic = service.serviceUpdate( new Service().setId( -1 ).setModuleId( inetA ).setTitle( "Трафик" ).setUsing( true ) );
		int sessions = service.serviceUpdate( new Service().setId( -1 ).setModuleId( inetA ).setTitle( "Сессии" ).setUsing( false ) );
		int calls = service.serviceUpdate( new Service().setId( -1 ).setModuleId( voice ).setTitle( "Звонки" ).setUsing( true ) );
		// Reading a service, changing its title and saving it updates that service in place.
		service.serviceUpdate( service.serviceGet( calls ).setTitle( "Звонки межгород" ) );
		// Trafik comes after Sessii, although it was added first.
		assertEquals( List.of( "Сессии", "Трафик" ), service.moduleServiceList( inetA ).stream().map( IdTitle::getTitle ).toList() );
		// Only services marked as using are listed here.
		assertEquals( List.of( traffic ), service.moduleUsedServiceList( inetA ).stream().map( IdTitle::getId ).toList() );
		assertEquals( List.of( "Звонки межгород" ), service.serviceList( voice ).stream().map( IdTitle::getTitle ).toList() );
		// Module id 0 lists the services of every module, these three included.
		assertTrue( service.serviceList( 0 ).stream().map( IdTitle::getId ).toList().containsAll( List.of( traffic, sessions, calls ) ) );

		// A module can't be deleted while it still has services, and deleting both of them first
		// lets the delete go through.
		assertEquals( "Невозможно удалить модуль содержащий услуги.", fault( () -> service.moduleDelete( inetA ) ) );
		service.serviceDelete( traffic );
		service.serviceDelete( sessions );
		service.moduleDelete( inetA );
		assertEquals( List.of( inetB ), service.moduleByNameList( "mt-inet" ).stream().map( IdTitle::getId ).toList() );
		assertTrue( service.moduleServiceList( inetA ).isEmpty() );

		// The second delete names the id it can't find.
		assertEquals( "Не найден модуль с кодом: " + inetA, fault( () -> service.moduleDelete( inetA ) ) );
		assertEquals( "Модуль mt-none не найден!", fault( () -> service.moduleAdd( "mt-none", "Нет" ) ) );
		// A module without an id is refused.
		assertEquals( "Недопустимый аргумент", fault( () -> service.moduleUpdate( new BGModule().setTitle( "Без кода" ) ) ) );
	}

	@Test
	public void installedAndClientPackets()
		throws Exception
	{
		ModuleService service = TestServer.admin( ModuleService.class );
		byte[] stored = zip( Map.of( "mt-mail-client.jar", "mail client" ) );
		component( "mt-mail", "module", "Почта", stored );
		component( "mt-files", "module", "Файлы", null );
		component( "mt.plugin.docs", "plugin", "Документы", null );

		List<String> modules = service.installedModuleList().stream().map( BGInstalledModule::getName ).toList();
		assertTrue( modules.containsAll( List.of( "mt-mail", "mt-files" ) ) );
		// The module list holds only components of the module type, so kernel and the plugin are
		// missing from it.
		assertFalse( modules.contains( "kernel" ) || modules.contains( "mt.plugin.docs" ) );
		assertTrue( service.installedPluginList().stream().anyMatch( p -> p.getName().equals( "mt.plugin.docs" ) && p.getTitle().equals( "Документы" ) ) );
		Map<String, String> packets = new LinkedHashMap<>();
		service.installedClientModuleList().forEach( m -> packets.put( m.getName(), m.getTitle() ) );
		// The client packet list also has kernel and the plugins.
		assertEquals( "Ядро", packets.get( "kernel" ) );
		assertEquals( "Документы", packets.get( "mt.plugin.docs" ) );

		// the jars of client.jars/<name> in the server's working folder, else the packet stored with the component
		Path jars = Path.of( "client.jars" );
		// If client.jars existed before the test, only the mt-files folder is removed afterwards,
		// so existing files are kept.
		boolean made = !Files.exists( jars );
		try
		{
			Path files = Files.createDirectories( jars.resolve( "mt-files" ) );
			Files.writeString( files.resolve( "files.jar" ), "files" );
			Files.writeString( files.resolve( "files-ui.jar" ), "files ui" );
			Files.writeString( files.resolve( "readme.txt" ), "not a jar" );
			// Only the .jar files are packed, each under its file name, and readme.txt is left
			// out.
			assertEquals( Map.of( "files.jar", "files", "files-ui.jar", "files ui" ), unzip( packet( service, "mt-files" ) ) );
		}
		finally
		{
			delete( made ? jars : jars.resolve( "mt-files" ) );
		}
		// With no folder for mt-mail, the packet stored with the component comes back byte for
		// byte.
		assertArrayEquals( stored, packet( service, "mt-mail" ) );
		// An unknown name gives an empty packet, while a blank name gives a fault.
		assertEquals( 0, packet( service, "mt-none" ).length );
		assertEquals( "Недопустимый аргумент", fault( () -> packet( service, " " ) ) );
	}

	@Test
	public void components()
		throws Exception
	{
		ModuleService service = TestServer.admin( ModuleService.class );
		component( "mt-bonus", "module", "Бонусы", null );
		component( "mt.plugin.report", "plugin", "Отчёты", null );
		// The list names kernel, mt-bonus and mt-sms. Only mt-sms is expected back from
		// componentAvailable, so the kernel and mt-bonus lines are left out.
		Files.writeString( sets.resolve( "files.dat" ), "name:kernel\tkernel.zip\nname:mt-bonus\tmt-bonus.zip\nname:mt-sms\tmt-sms.zip\n" );
		Map<String, String> entries = new LinkedHashMap<>();
		entries.put( "components/", null );
		entries.put( "components/mt-sms/", null );
		entries.put( "components/mt-sms/update", "false" );
		entries.put( "lib/", null );
		entries.put( "lib/mt-sms.jar", "sms" );
		Files.write( sets.resolve( "mt-sms.zip" ), zip( entries ) );
		// An entry name that steps up with .. would point outside root.
		Files.write( sets.resolve( "bad.zip" ), zip( Map.of( "components/../../escape.txt", "outside" ) ) );

		assertEquals( List.of( "name:mt-sms\tmt-sms.zip" ), service.componentAvailable() );
		service.componentInstall( "mt-sms.zip" );
		// The entries are unpacked under root with their paths kept.
		assertEquals( "false", Files.readString( root.resolve( "components/mt-sms/update" ) ) );
		assertEquals( "sms", Files.readString( root.resolve( "lib/mt-sms.jar" ) ) );
		assertEquals( "Недопустимый путь в архиве: components/../../escape.txt", fault( () -> service.componentInstall( "bad.zip" ) ) );
		// The install is refused, and nothing is written above root.
		assertFalse( Files.exists( root.resolve( "../escape.txt" ) ) );
		assertEquals( "zipName == null", fault( () -> service.componentInstall( null ) ) );

		// reinstall: the component's update flag in the server's working folder, and the installer's hashes of its instances
		int bonus = installedId( service, "mt-bonus" );
		int instance = service.moduleAdd( "mt-bonus", "Бонусы" );
		// One hash row belongs to the new instance and one to the id m0. For example, instance 7
		// gives the id m7.
		TestServer.sql( "INSERT INTO installer_hash (id, hash) VALUES (?, 'a'), ('m0', 'b')", "m" + instance );
		Path update = Path.of( "components", "mt-bonus", "update" );
		// If the components folder existed before the test, only the mt-bonus folder is removed
		// afterwards.
		boolean made = !Files.exists( Path.of( "components" ) );
		try
		{
			Files.createDirectories( update.getParent() );
			Files.writeString( update, "false" );
			service.componentReinstall( bonus );
			// The call with -1 must also go through without a fault.
			service.componentReinstall( -1 );
			// After the reinstall, the update flag that was written as false reads true.
			assertEquals( "true", Files.readString( update ) );
		}
		finally
		{
			delete( made ? Path.of( "components" ) : update.getParent() );
		}
		// The hash of the mt-bonus instance is removed, and the row m0 is kept.
		assertEquals( List.of( "m0" ), hashes() );

		// Uninstalling is refused while an instance of the module exists, and deleting the
		// instance lets it go through.
		assertEquals( "Удаление не доступно. Есть экземпляры модуля (Бонусы), необходимо сначала удалить их",
			fault( () -> service.componentUninstall( "mt-bonus" ) ) );
		service.moduleDelete( instance );
		service.componentUninstall( "mt-bonus" );
		service.componentUninstall( "mt.plugin.report" );
		assertFalse( Stream.concat( service.installedModuleList().stream(), service.installedPluginList().stream() )
			.anyMatch( m -> m.getName().equals( "mt-bonus" ) || m.getName().equals( "mt.plugin.report" ) ) );
		// mt-sms was unpacked but has no installed_modules row, so uninstalling it fails.
		assertEquals( "installedModule == null", fault( () -> service.componentUninstall( "mt-sms" ) ) );
	}
}
