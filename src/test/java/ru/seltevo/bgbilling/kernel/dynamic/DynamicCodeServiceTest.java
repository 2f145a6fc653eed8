/*
 * The tests call DynamicCodeService as the admin user on the test server and keep every class they
 * make in the package dyntest. The helpers take short names: they add the "dyntest." prefix to
 * each name and put the package line in front of each source. The server keeps compiled classes
 * and stored sources across tests, and other dynamic classes may exist there too. For that reason
 * each test narrows the lists the server returns to names that start with "dyntest.", and it
 * compares those names, not the whole list.
 */
package ru.seltevo.bgbilling.kernel.dynamic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.contract.api.ContractServiceTest.fault;

import jakarta.activation.DataHandler;
import jakarta.xml.ws.Holder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage.RunMessageType;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.bgbilling.test.TestServer;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Dynamic classes through SOAP: sources stored under the tests' own target/dyn/src (the property
 * dyn.dir; this test's classes in its package dyntest, removed before the run), compiled in the
 * server, run, found by interface, packed in a jar and deleted; code templates; the resources left
 * out of compilation.
 */
public class DynamicCodeServiceTest
{
	/**
	 * Runs once, before any test, so sources left by an earlier run are gone before recompileAll
	 * and the interface lists can pick them up.
	 */
	@BeforeAll
	static void clean()
		throws Exception
	{
		deleteSources( "dyntest" );
	}

	/** Removes the sources of the package pkg from the tests' dyn/src. */
	public static void deleteSources( String pkg )
		throws Exception
	{
		// The path is relative to the working folder, so the tests must run from the project root
		// for this to reach the folder the server writes to.
		Path dir = Path.of( "target", "dyn", "src", pkg );
		// On a first run the folder was never made, so there is nothing to walk.
		if( Files.exists( dir ) )
		{
			// The stream from Files.walk holds an open directory handle, and try-with-resources
			// closes it.
			try( Stream<Path> files = Files.walk( dir ) )
			{
				files.sorted( Comparator.reverseOrder() ).map( Path::toFile ).forEach( File::delete );
			}
		}
	}

	/** Stores the source of the class dyntest.name and compiles it; gives the compiler's errors. */
	static List<String> compile( DynamicCodeService service, String name, String source )
		throws Exception
	{
		// The package line is added here so that the declared package matches the full name the
		// source is stored under.
		service.updateSource( "dyntest." + name, "package dyntest;\n" + source );
		// An empty list means the class compiled cleanly, and the tests assert List.of() for that.
		return service.compile( "dyntest." + name ).getErrors();
	}

	/** The messages of a run of the class dyntest.name of the given type, joined. */
	static String run( DynamicCodeService service, String name, RunMessageType type, String... args )
		throws Exception
	{
		// A run gives messages of several types, and only those of the given type are kept. Their
		// texts are joined with no separator, so each println keeps its own trailing newline, as
		// in "Hello, Ann and Bob\n".
		return String.join( "", service.run( "dyntest." + name, args ).stream().filter( m -> m.getType() == type ).map( RunMessage::getText ).toList() );
	}

	/**
	 * Keeps the server's order and drops every class outside dyntest, so classes made elsewhere on
	 * the server don't change the result.
	 */
	static List<String> names( List<DynamicClass> classes )
	{
		return classes.stream().map( DynamicClass::getClassName ).filter( n -> n.startsWith( "dyntest." ) ).toList();
	}

	@Test
	public void compileAndRun()
		throws Exception
	{
		DynamicCodeService service = TestServer.admin( DynamicCodeService.class );
		assertEquals( List.of(), compile( service, "Hello", "public class Hello implements Runnable {\n"
			+ "  public static void main(String[] args) { System.out.println(\"Hello, \" + String.join(\" and \", args)); }\n"
			+ "  public void run() {}\n}\n" ) );
		// execute(Setup, ConnectionSet) is preferred to main and runs on the call's connection
		assertEquals( List.of(), compile( service, "Kernel", "import java.sql.ResultSet;\n"
			+ "public class Kernel {\n"
			+ "  public static void main(String[] args) { System.out.println(\"main\"); }\n"
			+ "  public void execute(ru.seltevo.bgbilling.server.util.Setup setup, ru.seltevo.common.sql.ConnectionSet set) throws Exception {\n"
			+ "    try (ResultSet rs = set.getConnection().createStatement().executeQuery(\"SELECT name FROM module WHERE id=0\")) {\n"
			+ "      rs.next(); System.out.println(rs.getString(1));\n    }\n  }\n}\n" ) );
		// Task extends Base, whose source the compiler takes from the same folder
		service.updateSource( "dyntest.Base", "package dyntest;\npublic abstract class Base implements Runnable {}\n" );
		// Base's source is only stored, never compiled on its own, so this clean compile shows
		// that Task's compile also builds Base from its source.
		assertEquals( List.of(), compile( service, "Task", "@Deprecated public class Task extends Base { public void run() {} }\n" ) );

		// The run arguments reach main as args, and String.join puts " and " between them.
		assertEquals( "Hello, Ann and Bob\n", run( service, "Hello", RunMessageType.OUT, "Ann", "Bob" ) );
		// Only the module name read through the call's connection is printed, not "main", which
		// shows that execute was chosen over main.
		assertEquals( "kernel\n", run( service, "Kernel", RunMessageType.OUT ) );
		// Kernel is missing because it doesn't implement Runnable, while the abstract Base is
		// listed here by name.
		assertEquals( List.of( "dyntest.Base", "dyntest.Hello", "dyntest.Task" ), service.getClassNamesByInterface( Runnable.class.getName() )
			.stream().filter( n -> n.startsWith( "dyntest." ) ).toList() );
		List<DynamicClass> runnables = service.getDynamicClassesByInterface( Runnable.class.getName() );
		// Unlike the names above, this list leaves out the abstract Base.
		assertEquals( List.of( "dyntest.Hello", "dyntest.Task" ), names( runnables ) );
		// getAnnotations gives the class names of the annotations on the class, here only
		// Deprecated.
		assertEquals( List.of( Deprecated.class.getName() ), runnables.stream().filter( c -> c.getClassName().equals( "dyntest.Task" ) )
			.findFirst().orElseThrow().getAnnotations() );
		assertTrue( service.getSource( "dyntest.Task" ).contains( "class Task extends Base" ) );
		// the tests keep their sources out of the checkout's dyn/src
		assertTrue( Files.isRegularFile( Path.of( "target", "dyn", "src", "dyntest", "Task.java" ) ) );

		// a changed class runs as compiled anew
		assertEquals( List.of(), compile( service, "Hello", "public class Hello {\n"
			+ "  public static void main(String[] args) { System.out.println(\"Hi, \" + args.length); }\n}\n" ) );
		// No arguments are passed, so args.length is 0, which shows that the new Hello ran.
		assertEquals( "Hi, 0\n", run( service, "Hello", RunMessageType.OUT ) );
		// The new Hello no longer implements Runnable, so the list follows the latest compile and
		// only Task is left.
		assertEquals( List.of( "dyntest.Task" ), names( service.getDynamicClassesByInterface( Runnable.class.getName() ) ) );

		// a source with an error: its errors by file and line, and nothing compiled
		List<String> errors = compile( service, "Broken", "public class Broken {\n  Missing field;\n}\n" );
		// The one error comes from the unknown type Missing.
		assertEquals( 1, errors.size() );
		assertTrue( errors.get( 0 ).startsWith( "dyntest/Broken.java:3: " ), errors.get( 0 ) );
		// The stored source outlives the failed compile. deleteFiles below makes this false, so
		// isClassExists follows the stored source and not the compiled class.
		assertTrue( service.isClassExists( "dyntest.Broken" ) );
		assertFalse( names( service.getDynamicClasses() ).contains( "dyntest.Broken" ) );
		service.deleteFiles( "dyntest.Broken" );
		assertFalse( service.isClassExists( "dyntest.Broken" ) );
		// A missing source comes back as an error in the compile result, not as a fault.
		assertEquals( List.of( "Исходный текст класса \"dyntest.Broken\" не найден" ), service.compile( "dyntest.Broken" ).getErrors() );

		// Base has neither main nor execute, so the run reports this on the ERR messages instead
		// of running anything.
		assertTrue( run( service, "Base", RunMessageType.ERR ).startsWith( "need a method" ) );
		// An unknown class is also reported on ERR, as the exception's text.
		assertTrue( run( service, "None", RunMessageType.ERR ).startsWith( "java.lang.ClassNotFoundException: dyntest.None" ) );
	}

	@Test
	public void deleteAndRecompile()
		throws Exception
	{
		DynamicCodeService service = TestServer.admin( DynamicCodeService.class );
		// Used is only stored here, and it gets compiled together with User.
		service.updateSource( "dyntest.Used", "package dyntest;\npublic class Used { static String text() { return \"used\"; } }\n" );
		assertEquals( List.of(), compile( service, "User", "public class User {\n"
			+ "  public static void main(String[] args) { System.out.println(Used.text()); }\n}\n" ) );
		assertEquals( List.of(), compile( service, "Kept", "public class Kept {\n"
			+ "  public static void main(String[] args) { System.out.println(\"kept\"); }\n}\n" ) );

		// a class that another uses stays, with its source
		assertFalse( service.deleteClasses( "dyntest.Used" ).getErrors().isEmpty() );
		// Because User still uses Used, the delete gives errors and leaves Used's source in place.
		assertTrue( service.isClassExists( "dyntest.Used" ) );
		assertEquals( "used\n", run( service, "User", RunMessageType.OUT ) );

		// When the user and the class it uses are deleted in one call, the delete goes through.
		assertEquals( List.of(), service.deleteClasses( "dyntest.User", "dyntest.Used" ).getErrors() );
		assertFalse( service.isClassExists( "dyntest.User" ) );
		List<String> names = names( service.getDynamicClasses() );
		assertFalse( names.contains( "dyntest.User" ) || names.contains( "dyntest.Used" ), names.toString() );
		assertTrue( run( service, "User", RunMessageType.ERR ).startsWith( "java.lang.ClassNotFoundException" ) );

		// deleting the file leaves the compiled class
		service.deleteFiles( "dyntest.Kept" );
		// deleteFiles removes only the source, so the next run still finds the class compiled
		// earlier.
		assertFalse( service.isClassExists( "dyntest.Kept" ) );
		assertEquals( "kept\n", run( service, "Kept", RunMessageType.OUT ) );

		// all the sources are compiled again, and an error in any of them is reported
		service.updateSource( "dyntest.Bad", "package dyntest;\npublic class Bad { int x = \"text\"; }\n" );
		List<String> errors = service.recompileAll().getErrors();
		assertEquals( 1, errors.size() );
		assertTrue( errors.get( 0 ).startsWith( "dyntest/Bad.java:2: " ), errors.get( 0 ) );
		service.deleteFiles( "dyntest.Bad" );
		// This passes only if every other stored source, including those of the other tests,
		// compiles.
		assertEquals( List.of(), service.recompileAll().getErrors() );
	}

	@Test
	public void dynJar()
		throws Exception
	{
		DynamicCodeService service = TestServer.admin( DynamicCodeService.class );
		// The nested class gives a second class file, Plain$Inner.class, which must be in the jar
		// too.
		assertEquals( List.of(), compile( service, "Plain", "public class Plain { class Inner {} }\n" ) );
		assertEquals( List.of(), compile( service, "Endpoint", "@jakarta.jws.WebService public class Endpoint {}\n" ) );

		List<String> all = entries( service, false );
		// The manifest folder and file come first, ahead of any class.
		assertEquals( List.of( "META-INF/", "META-INF/MANIFEST.MF" ), all.subList( 0, 2 ) );
		assertTrue( all.containsAll( List.of( "dyntest/Plain.class", "dyntest/Plain$Inner.class", "dyntest/Endpoint.class" ) ), all.toString() );
		List<String> common = entries( service, true );
		// With common set, the class annotated @WebService is left out of the jar, while Plain
		// stays in.
		assertTrue( common.contains( "dyntest/Plain.class" ) && !common.contains( "dyntest/Endpoint.class" ), common.toString() );

		// The data comes back Base64-encoded, and for Plain it holds the compiled class bytes.
		byte[] data = Base64.getDecoder().decode( service.getSourceData( "dyntest.Plain" ).getBase64Bytes() );
		// Each byte is masked with 0xFF so that sign extension can't set the high bits. The four
		// bytes are then combined big-endian and compared with the class file format's magic
		// number.
		assertEquals( 0xCAFEBABE, ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF) );
	}

	static List<String> entries( DynamicCodeService service, boolean common )
		throws Exception
	{
		// getDynJar hands the jar back through this Holder as an out-parameter instead of a return
		// value.
		Holder<DataHandler> holder = new Holder<>();
		service.getDynJar( common, holder );
		List<String> result = new ArrayList<>();
		try( ZipInputStream zip = new ZipInputStream( holder.value.getInputStream() ) )
		{
			// getNextEntry gives null after the last entry, and only the names are kept, in the
			// order they appear in the archive.
			for( ZipEntry entry; (entry = zip.getNextEntry()) != null; )
			{
				result.add( entry.getName() );
			}
		}
		return result;
	}

	@Test
	public void excludedResources()
		throws Exception
	{
		DynamicCodeService service = TestServer.admin( DynamicCodeService.class );
		String source = "public class Json {\n"
			+ "  public static void main(String[] args) { System.out.println(new org.json.JSONObject().put(\"a\", 1)); }\n}\n";
		try
		{
			// With the org.json jar left off the compile class path, the source can't resolve
			// org.json.
			service.updateExcludeCompilationResources( List.of( "json-20240303.jar" ) );
			assertEquals( List.of( "json-20240303.jar" ), service.getExcludeCompilationResources() );
			List<String> errors = compile( service, "Json", source );
			assertTrue( errors.get( 0 ).startsWith( "dyntest/Json.java:3: " ) && errors.get( 0 ).contains( "org.json" ), errors.toString() );
		}
		finally
		{
			// The list is emptied in finally so that a failing assertion can't leave the jar
			// excluded for the other tests.
			service.updateExcludeCompilationResources( List.of() );
		}
		assertEquals( List.of(), compile( service, "Json", source ) );
		// put returns the same JSONObject, so println prints the object with its one key.
		assertEquals( "{\"a\":1}\n", run( service, "Json", RunMessageType.OUT ) );
	}

	@Test
	public void generateCode()
		throws Exception
	{
		DynamicCodeService service = TestServer.admin( DynamicCodeService.class );
		String code = service.generateCode( new GeneratorOptions().setFullClassName( "dyntest.Generated" ).setDefaultImports( Set.of( "java.util.List" ) )
			.setSuperclassName( "Object" ).setInterfaceNames( Set.of( "java.io.Serializable" ) ) );
		// The generated source already has its package line, a blank line, the imports, another
		// blank line, and the class with its superclass and interfaces. It is followed by braces
		// on lines of their own.
		assertEquals( "package dyntest;\n\nimport java.util.List;\n\npublic class Generated extends Object implements java.io.Serializable\n{\n}\n", code );
		// The code already starts with its package line, so it is stored as it is, not through the
		// compile helper, which would add a second package line.
		service.updateSource( "dyntest.Generated", code );
		assertEquals( List.of(), service.compile( "dyntest.Generated" ).getErrors() );
		assertEquals( List.of( "dyntest.Generated" ), names( service.getDynamicClassesByInterface( "java.io.Serializable" ) ) );

		// With no class name set, generation fails with a fault.
		assertEquals( "Пустое имя класса!", fault( () -> service.generateCode( new GeneratorOptions() ) ) );
		// A name that is only a space is refused too, and only the ending of the message is
		// compared.
		assertTrue( fault( () -> service.updateSource( " ", "class A {}" ) ).endsWith( "тое имя класса!" ) );
		// Unlike compile, getSource reports a missing class as a fault.
		assertEquals( "Класс \"dyntest.None\" не найден", fault( () -> service.getSource( "dyntest.None" ) ) );
	}

	@Test
	public void templates()
		throws Exception
	{
		DynamicCodeService service = TestServer.admin( DynamicCodeService.class );
		service.updateTemplate( new CustomTemplate().setTitle( "Обработчик" ).setText( "class H {}" ) );
		service.updateTemplate( new CustomTemplate().setTitle( "Запуск" ).setText( "class R {}" ) );

		// The record count covers both templates, while the list holds the page's items.
		SearchResult<CustomTemplate> page = service.getTemplateList( new Page( 1, 1 ) );
		assertEquals( 2, page.getPage().getRecordCount() );
		CustomTemplate first = page.getList().get( 0 );
		// The user id stored with the template is 1.
		assertEquals( List.of( "Запуск", "class R {}", 1 ), List.of( first.getTitle(), first.getText(), first.getUserId() ) );

		// setText returns the same template, with its id, so this updates it in place and doesn't
		// add a new one.
		service.updateTemplate( first.setText( "class Run {}" ) );
		assertEquals( "class Run {}", service.getTemplateById( first.getId() ).getText() );
		service.deleteTemplate( first.getId() );
		// A deleted id gives null, not a fault.
		assertNull( service.getTemplateById( first.getId() ) );
		assertEquals( List.of( "Обработчик" ), service.getTemplateList( new Page( 1, 10 ) ).getList().stream().map( CustomTemplate::getTitle ).toList() );
	}
}
