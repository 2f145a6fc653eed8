/*
 * Exposes a web service for managing dynamically compiled classes: it reads and writes their
 * source files, compiles them through an event request, deletes them with rollback, runs them with
 * captured console output, packs their bytecode into a JAR, and manages code templates and the
 * list of resources excluded from compilation. The instance DAOs are built once in init. Several
 * operations instead use static DynamicCodeDao methods or a freshly created DAO. Compilation in
 * compile and recompileAll is delegated to EventProcessor through a ScriptSavingEvent.
 * deleteClasses uses the errors from recompileAll to decide whether to restore backups or make the
 * deletion final. Exceptions thrown inside tryReturn lambdas are passed on unchanged through
 * rethrow.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.service;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicSourceData;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage.RunMessageType;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.dynamic.server.ExcludeCompilationResources;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.CodeGenerator;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.CustomTemplateDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptSavingEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Pair;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Сервис для работы с классами на BGScript
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService")
public class DynamicCodeServiceImpl
    extends AbstractService
    implements DynamicCodeService
{
    //region private fields
    /**
     * Held by run from reading System.out and System.err until it restores them, so runs never
     * overlap in swapping the streams.
     */
    private static final ReentrantLock RUN_LOCK = new ReentrantLock();

    /**
     * Instance DAO used for listing classes, finding classes by interface and removing class rows
     * after a successful delete; it is null until init has run.
     */
    private DynamicCodeDao dynamicCodeDao;

    private CustomTemplateDao templateDao;
    //endregion

    //region init
    @PostConstruct
    public void init() {
        // As a PostConstruct method, init runs before service calls use dynamicCodeDao or
        // templateDao, and both DAOs share the service connection obtained here.
        dynamicCodeDao = new DynamicCodeDao(getConnection());
        templateDao = new CustomTemplateDao(getConnection());
    }
    //endregion

    //region update source
    @Override
    public void updateSource(String className, String source) throws BGException {
        // A blank class name is rejected before storage is touched; the source itself is not
        // checked and is passed on as given.
        if (Utils.isBlankString(className)) {
            throw new BGMessageException("\u041f\u0443c\u0442\u043e\u0435 \u0438\u043c\u044f \u043a\u043b\u0430\u0441\u0441\u0430!");
        }

        DynamicCodeDao.updateClassSource(className, source);
    }
    //endregion

    //region recompileAll()
    @Override
    public CompilationResult recompileAll() throws BGException {
        return tryReturn(()-> {
            try {
                // Names of every class the DAO lists are collected so one event recompiles all of
                // them; the true flag is what distinguishes this request from compile, which
                // passes false.
                List<String> classNames = dynamicCodeDao.getDynamicClasses().stream().map(f -> f.getClassName()).toList();
                return EventProcessor.getInstance().request(new ScriptSavingEvent(classNames, true)).getCompilationResult();
            }
            catch(Throwable t) {
                // rethrow lets checked exceptions leave the lambda as they are instead of being
                // wrapped.
                throw rethrow(t);
            }
        });
    }
    //endregion

    //region get source
    @Override
    public String getSource(final String className) throws BGException {
        return tryReturn(()-> {
            try {
                File file = DynamicCodeDao.getClassFile(className);

                // Both exists and isFile are checked, so a directory at the class path is reported
                // as a missing class rather than failing on read.
                if (file.exists() && file.isFile()) {
                    return Files.readString(file.toPath());
                }
                else {
                    throw new BGMessageException("Класс \"" + className + "\" не найден");
                }
            }
            catch(Throwable t) {
                throw rethrow(t);
            }
        });
    }
    //endregion

    //region get source data
    @Override
    public DynamicSourceData getSourceData(String className) throws BGException {
        return tryReturn(()-> {
            try {
                DynamicSourceData dynamicSourceData = new DynamicSourceData();
                dynamicSourceData.setClassName(className);

                // The bytes come from a DAO created on the current connection and are
                // Base64-encoded so binary class data travels as text.
                dynamicSourceData.setBase64Bytes(
                        Base64.getEncoder().encodeToString(new DynamicCodeDao(getConnection())
                                .getClassData(className)));

                return dynamicSourceData;
            }
            catch(Throwable t) {
                throw rethrow(t);
            }
        });
    }
    //endregion

    //region get dynamic classes
    /**
     * Получить список динамических классов с их аннотациями
     */
    @Override
    public List<DynamicClass> getDynamicClasses() throws BGException {
        return tryReturn(()-> {
            try {
                DynamicClassManager classManager = DynamicClassManager.getInstance();
                List<DynamicClass> result = dynamicCodeDao.getDynamicClasses();

                // Each listed class is loaded only to copy its annotations; if loading fails, the
                // entry stays in the result without annotations.
                for(DynamicClass dynamicClass : result) {
                    try {
                        Class<?> clazz = classManager.loadClass(dynamicClass.getClassName());
                        dynamicClass.setAnnotations(clazz);
                    }
                    //необходимо перехватить исключение, возникающее при попытке загрузить класс с невалидным кодом
                    catch (Exception ignore) {
                    }
                    catch(Throwable t) {
                        // Throwables that are not Exceptions, such as linkage errors, are logged,
                        // and the loop goes on to the next class.
                        getLogger().error("error get dynamic class (" + dynamicClass.getClassName() + ")", t);
                    }
                }

                return result;
            }
            catch(Throwable t) {
                throw rethrow(t);
            }
        });
    }
    //endregion

    //region get class names by interface
    @Override
    public List<String> getClassNamesByInterface(String ifaceName) throws BGException {
        // Names are returned straight from the DAO without loading the classes, so no
        // abstract-class filtering happens here.
        return dynamicCodeDao.getActualClassesByInterface( ifaceName );
    }
    //endregion

    //region get dynamic classes by interface
    /**
     * Получить список неабстрактных динамических классов, реализующих интерфейс
     */
    @Override
    public List<DynamicClass> getDynamicClassesByInterface(String ifaceName) throws BGException {
        List<DynamicClass> result = new ArrayList<>();
        DynamicClassManager classManager = DynamicClassManager.getInstance();
        List<String> names = dynamicCodeDao.getActualClassesByInterface( ifaceName );

        for(String className : names ) {
            try {
                Class<?> clazz = classManager.loadClass(className);

                // Abstract classes are left out because they cannot be instantiated by callers
                // choosing an implementation.
                if (!Modifier.isAbstract(clazz.getModifiers())) {
                    result.add(new DynamicClass().setClassName(className).setAnnotations( clazz ));
                }
            } catch (Exception | NoClassDefFoundError ex) {
                // Catching NoClassDefFoundError together with Exception keeps one class with a
                // missing dependency from aborting the whole list; such a class is only logged and
                // left out.
                getLogger().error("Dynamic class NoClassDefFoundError: {}", className);
                logError(ex);
            }
        }

        return result;
    }
    //endregion

    //region compile
    /**
     * Компилирует один скрипт
     */
    @Override
    public CompilationResult compile(String className) throws BGException {
        // A single-element list with the false flag compiles just this class; the result is taken
        // from the event's response.
        return EventProcessor.getInstance().request(new ScriptSavingEvent(Collections.singletonList(className), false)).getCompilationResult();
    }
    //endregion

    //region delete classes
    /**
     * Удаляет один или несколько скриптов; при ошибках перекомпиляции восстанавливает их из резервной копии
     */
    @Override
    public CompilationResult deleteClasses(String... classNames) throws BGException {
        // Every named class is backed up and removed first, so the following recompilation sees
        // the code base without them.
        for (String className : classNames) {
            DynamicCodeDao.backupAndDelete(className);
        }

        // A full recompile checks whether the remaining classes still build without the deleted
        // ones; for example, deleting A while B still references A yields errors, and A's source
        // is then restored.
        CompilationResult result = recompileAll();

        // Any compilation error at all causes every named class to be restored, not only the
        // classes involved in that error.
        if(result.getErrors().size() > 0) {
            for (String className : classNames) {
                DynamicCodeDao.restoreSourcesFromBackup(className);
            }
        }
        else {
            // Only after a clean compile are the backups dropped and the classes removed from the
            // database.
            for (String className : classNames) {
                DynamicCodeDao.deleteSourcesBackup(className);
                dynamicCodeDao.deleteClassFromDb(className);
            }
        }

        return result;
    }
    //endregion

    //region delete files
    @Override
    public CompilationResult deleteFiles(String... classNames) throws BGException {
        // Unlike deleteClasses, there is no recompilation here, the backups stay, database rows
        // are untouched, and an empty result is returned.
        for (String className : classNames) {
            DynamicCodeDao.backupAndDelete(className);
        }

        return new CompilationResult();
    }
    //endregion

    //region generate code
    /**
     * Генерация кода по шаблону
     */
    @Override
    public String generateCode(GeneratorOptions options) throws BGException {
        return new CodeGenerator( options ).generateCode();
    }
    //endregion

    //region is class exists
    /**
     * Проверка наличия файла скрипта по имени класса
     */
    @Override
    public boolean isClassExists(String className) throws BGException {
        // Only existence is checked, so unlike getSource, a directory at the class path counts as
        // present.
        return DynamicCodeDao.getClassFile( className ).exists();
    }
    //endregion

    //region run
    /**
     * Выполняет скрипт, перехватывая его вывод в stdout и stderr
     */
    @Override
    public List<RunMessage> run(String className, String [] parameters) throws BGException {
        // The list is synchronized because the filter streams append to it from whatever thread
        // flushes System.out or System.err during the run.
        List<RunMessage> result = Collections.synchronizedList(new ArrayList<>());

        // A null parameter array is replaced by an empty one, so main never receives null
        // arguments.
        if (parameters == null) {
            parameters = new String[0];
        }

        // The lock is taken before System.out and System.err are read, so the saved originals are
        // the real streams and never another run's filters.
        RUN_LOCK.lock();
        PrintStream originalOut = System.out;
        // Each byte goes both to the real stdout and to a buffer; with autoflush on, println and
        // array writes trigger flush, which turns the buffered text into one OUT message, so
        // println("a") yields a message of "a" plus the line separator.
        PrintStream filterOut = new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            @Override
            public void write(int b) {
                // Synchronizing on the stream keeps the real stream and the buffer in step when
                // several threads write bytes at once.
                synchronized (this) {
                    originalOut.write( b );
                    bos.write( b );
                }
            }

            @Override
            public void flush() throws IOException {
                originalOut.flush();

                if( bos.size() > 0 ) {
                    result.add(new RunMessage(bos.toString(), RunMessageType.OUT ));
                    // Resetting the buffer makes each flush report only the output written since
                    // the previous flush.
                    bos.reset(); // очистка потока
                }
            }
        }, true);

        PrintStream originalErr = System.err;
        // Mirrors the stdout filter for stderr, tagging its buffered text as ERR messages.
        PrintStream filterErr  = new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            @Override
            public void write(int b) {
                synchronized (this) {
                    originalErr.write( b );
                    bos.write( b );
                }
            }

            @Override
            public void flush() throws IOException {
                originalErr.flush();

                if( bos.size() > 0 ) {
                    result.add(new RunMessage( bos.toString(), RunMessageType.ERR ));
                    bos.reset(); // очистка потока
                }
            }
        }, true);

        try {
            System.setOut( filterOut );
            System.setErr( filterErr );

            // The class is loaded after the swap, so anything printed during loading is captured
            // as well.
            Class<?> clazz = DynamicClassManager.getInstance().loadClass(className);
            result.add( new RunMessage("load class "+clazz.getCanonicalName()+"\n", RunMessageType.INFO));

            try {
                //если класс реализует метод execute, то вызывает его, иначе пытается вызвать метод main
                Method methot1 = clazz.getMethod("execute", Setup.class, ConnectionSet.class);
                result.add( new RunMessage("get method "+methot1.toString()+"\n", RunMessageType.INFO));

                // A public no-argument constructor is required; if it is absent,
                // NoSuchMethodException is thrown and handled by the same catch that falls back to
                // main.
                Object objekt = clazz.getConstructor().newInstance();
                result.add( new RunMessage("new instance "+objekt.toString()+"\n", RunMessageType.INFO));

                try {
                    // These setters are optional hooks: a class without them, or one whose setter
                    // fails, still runs, and any output it sends to the given streams is captured.
                    clazz.getMethod("setOutputStream", PrintStream.class ).invoke( objekt, filterOut );
                } catch (Exception e) {
                }

                try {
                    clazz.getMethod("setErrorStream", PrintStream.class).invoke( objekt, filterErr );
                } catch (Exception e) {
                }

                // execute receives this service's Setup and ConnectionSet.
                methot1.invoke(objekt, getSetup(), getConnectionSet() );
            }
            catch(NoSuchMethodException e1) {
                try {
                    Method methot2 = clazz.getMethod("main", String[].class);
                    result.add( new RunMessage("get method "+methot2.toString()+"\n", RunMessageType.INFO));
                    // Wrapping parameters in an Object array passes the String array as main's
                    // single argument instead of spreading it over reflective varargs.
                    methot2.invoke(null, new Object[] { parameters } );
                }

                catch(NoSuchMethodException e2) {
                    // When neither entry point exists, the problem is reported as an ERR message
                    // and the method returns normally.
                    result.add( new RunMessage("need a method \"execute(Setup,ConnectionSet)\" or \"static main(String[])\" to run\n",
                        RunMessageType.ERR));
                }
            }
            catch(InvocationTargetException ex) {
                // The script's own exception from execute is printed while System.err is still the
                // filter, so its stack trace comes back as ERR messages.
                ex.getTargetException().printStackTrace();
            }
        } catch (Exception ex) {
            // The finally block has not run yet, so this trace also goes through the stderr filter
            // and is returned as ERR messages.
            ex.printStackTrace();

            // The finally block still runs after this return and adds its flushed messages to the
            // same list object, so they reach the caller.
            return result;
        }
        finally {
            // A final flush pushes out trailing text that had no newline, which autoflush would
            // otherwise never have reported.
            filterOut.flush();
            filterErr.flush();

            System.setOut(originalOut);
            System.setErr(originalErr);
            // The lock is released only after both streams are restored, so the next run reads the
            // real streams.
            RUN_LOCK.unlock();
        }

        return result;
    }
    //endregion

    //region get dynamic classes JAR
    @Override
    public void getDynJar(boolean common, Holder<DataHandler> data) throws BGException {
        tryCall(()-> {
            // This local DAO on the current connection shadows the instance field.
            DynamicCodeDao dynamicCodeDao = new DynamicCodeDao(getConnection());

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            JarOutputStream jarOutputStream = new JarOutputStream(baos);

            // MANIFEST.MF
            JarEntry entry = new JarEntry("META-INF/");
            // The META-INF directory and the manifest are written before any class entries, the
            // position where JarInputStream expects to find the manifest.
            jarOutputStream.putNextEntry(entry);
            jarOutputStream.closeEntry();

            entry = new JarEntry("META-INF/MANIFEST.MF");
            jarOutputStream.putNextEntry(entry);
            jarOutputStream.write("Manifest-Version: 1.0\nImplementation-Title: BGBilling Dyn\n".getBytes("UTF-8"));
            jarOutputStream.closeEntry();

            // Each pair holds a fully qualified class name and its stored bytecode.
            for (Pair<String, byte[]> dynamicClass : dynamicCodeDao.getClassData()) {

                // In common mode, concrete classes annotated with WebService are skipped, while
                // WebService interfaces and all other classes are kept; this check loads every
                // class.
                if( common ) {
                    Class<?> clazz = DynamicClassManager.getInstance().loadClass( dynamicClass.getFirst() );

                    if( clazz.isAnnotationPresent(WebService.class) &&
                        clazz.isInterface()==false ) {
                        continue;
                    }
                }

                byte[] classData = dynamicClass.getSecond();

                // Classes without stored bytecode get no entry in the archive.
                if (classData == null) {
                    continue;
                }

                // Dots become slashes to form the entry path, so a.b.C is stored as a/b/C.class.
                entry = new JarEntry(dynamicClass.getFirst().replaceAll("\\.", "/") + ".class");

                jarOutputStream.putNextEntry(entry);
                jarOutputStream.write(classData);
                jarOutputStream.closeEntry();
            }

            // Closing the JAR writes the archive's central directory, so this must come before
            // toByteArray, or the bytes would form an incomplete archive.
            jarOutputStream.close();
            jarOutputStream = null;

            // The bytes are copied into a final array that the DataSource captures; every
            // getInputStream call returns a new stream over it, so the handler can be read more
            // than once.
            final byte[] result = baos.toByteArray();
            baos = null;

            data.value = new DataHandler(new DataSource(){
                @Override
                public String getContentType() {
                    return "application/java-archive";
                }

                @Override
                public InputStream getInputStream() throws IOException {
                    return new ByteArrayInputStream(result);
                }

                @Override
                public String getName() {
                    return "bgbilling-dyn.jar";
                }

                @Override
                public OutputStream getOutputStream() throws IOException {
                    // The data source is read-only, so no output stream is offered.
                    return null;
                }
            });
        });
    }
    //endregion

    //region templates
    @Override
	public void updateTemplate(CustomTemplate customTemplate) throws BGException {
        tryCall(()-> {
            // The template is stamped with this service's userId before it is saved.
            customTemplate.setUserId(userId);
            templateDao.update(customTemplate);
        });
	}

    @Override
	public CustomTemplate getTemplateById(int id) throws BGException {
	    return tryReturn(()-> templateDao.get(id));
	}

    @Override
	public SearchResult<CustomTemplate> getTemplateList(Page page) throws BGException  {
        return tryReturn(()-> {
            try {
                // The result is built for the requested page with an empty list, which the DAO
                // then fills.
                SearchResult<CustomTemplate> searchResult = new SearchResult<>(page);
                searchResult.setList(new ArrayList<>());
                templateDao.getList(searchResult);
                return searchResult;
            }
            catch(Throwable t) {
                throw rethrow(t);
            }
        });
	}

    @Override
    public void deleteTemplate(int id) throws BGException {
        tryCall(()-> {
            templateDao.delete(id);
        });
    }
    //endregion

    //region ExcludeCompilationResources
    @Override
    public List<String> getExcludeCompilationResources() {
        return ExcludeCompilationResources.getInstance(true).getAllExcludeResources();
    }

    @Override
    public void updateExcludeCompilationResources(List<String> resources) {
        ExcludeCompilationResources.getInstance(false).saveExcludeResources(resources);
    }
    //endregion

    // пробрасывает любое исключение без объявления в сигнатуре
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any Throwable, checked ones included, is
        // thrown unchanged; the RuntimeException return type lets callers write throw rethrow(t)
        // to satisfy the compiler.
        throw (T) thrown;
    }
}
