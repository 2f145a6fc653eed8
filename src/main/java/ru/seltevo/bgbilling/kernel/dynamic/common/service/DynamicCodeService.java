/*
 * A web-service contract between client and server for dynamic code. It covers storing and reading
 * source text by class name, compiling one class or all of them, querying classes by interface,
 * running a class and collecting its messages, packing compiled classes into a jar, and managing
 * custom templates and resources excluded from compilation. @XmlSeeAlso registers CustomTemplate
 * with the JAXB binding, so that type is known to the service's XML mapping. Every method declares
 * BGException. Saving and compiling are separate calls: the tab panel calls updateSource and then
 * compile with the same class name.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.service;

import jakarta.activation.DataHandler;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.Holder;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicSourceData;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Динамический код: исходные тексты классов, их компиляция, запуск и шаблоны.
 */
@WebService
@XmlSeeAlso({CustomTemplate.class})
public interface DynamicCodeService {

    // Stores the text only; the panel calls compile separately afterwards, and does so only after
    // this call.
    @WebMethod
    void updateSource(@WebParam(name = "className") String className,
                      @WebParam(name = "source") String source) throws BGException;

    /**
     * Перекомпиляция всех классов.
     */
    @WebMethod
    CompilationResult recompileAll() throws BGException;

    // Returns the stored source of a class by full name; the panel opens it in its editor.
    @WebMethod
    String getSource(@WebParam(name = "className") String className) throws BGException;

    /**
     * Скомпилированный класс в base64.
     */
    @WebMethod
    DynamicSourceData getSourceData(@WebParam(name = "className") String className) throws BGException;

    // Returns every dynamic class, each identified by name as defined in DynamicClass.
    @WebMethod
    List<DynamicClass> getDynamicClasses() throws BGException;

    /**
     * Имена классов, реализующих интерфейс.
     */
    @WebMethod
    List<String> getClassNamesByInterface(@WebParam(name = "ifaceName") String ifaceName) throws BGException;

    /**
     * Неабстрактные классы, реализующие интерфейс.
     */
    @WebMethod
    List<DynamicClass> getDynamicClassesByInterface(@WebParam(name = "ifaceName") String ifaceName) throws BGException;

    // Takes only a class name, so the text must already be stored through updateSource. An empty
    // error list in the result means success.
    @WebMethod
    CompilationResult compile(@WebParam(name = "className") String className) throws BGException;

    // Varargs, so any number of class names may be passed in one call.
    @WebMethod
    CompilationResult deleteClasses(@WebParam(name = "classNames") String... classNames) throws BGException;

    @WebMethod
    CompilationResult deleteFiles(@WebParam(name = "classNames") String... classNames) throws BGException;

    // Returns the text of a new class built from the options; the panel shows it without storing
    // it.
    @WebMethod
    String generateCode(@WebParam(name = "options") GeneratorOptions options) throws BGException;

    // Tells by full class name whether the class exists.
    @WebMethod
    boolean isClassExists(@WebParam(name = "className") String className) throws BGException;

    // Each returned message carries its source as a RunMessageType: OUT, ERR or INFO.
    @WebMethod
    List<RunMessage> run(@WebParam(name = "className") String className,
                         @WebParam(name = "parameters") String[] parameters) throws BGException;

    /**
     * Скомпилированные классы одним jar; common - без реализаций веб-сервисов.
     */
    @WebMethod
    void getDynJar(@WebParam(name = "common") boolean common,
                   @WebParam(name = "data", mode = WebParam.Mode.OUT) Holder<DataHandler> data) throws BGException;

    // Accepts a whole CustomTemplate with its id, title, text and user.
    @WebMethod
    void updateTemplate(@WebParam(name = "customTemplate") CustomTemplate customTemplate) throws BGException;

    @WebMethod
    CustomTemplate getTemplateById(@WebParam(name = "id") int id) throws BGException;

    // Paged listing: a Page goes in and a SearchResult of templates comes back.
    @WebMethod
    SearchResult<CustomTemplate> getTemplateList(@WebParam(name = "page") Page page) throws BGException;

    @WebMethod
    void deleteTemplate(@WebParam(name = "id") int id) throws BGException;

    /**
     * Ресурсы, исключаемые из компиляции.
     */
    @WebMethod
    List<String> getExcludeCompilationResources() throws BGException;

    @WebMethod
    void updateExcludeCompilationResources(@WebParam(name = "resources") List<String> resources) throws BGException;
}
