/*
 * Serves REST requests by routing each one either to a WebApi operation named in the "operation"
 * query parameter or to a dynamically loaded CustomApi class and method chosen by path segments.
 * handle parses the request into RequestInfo, installs a fresh ServerContext as the thread
 * context, and then finds the class by its CustomApiClass name and the method by its
 * CustomApiMethod name and HTTP verb. The body is converted to the method's first parameter type,
 * the method is invoked, and a non-null result is written as text. The previous thread context is
 * restored afterwards whatever happens.
 */
package ru.seltevo.bgbilling.server.api.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.ws.server.DynamicJaxWsHandler;
import ru.seltevo.bgbilling.kernel.container.ws.server.ModuleKey;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.server.api.webapi.WebApi;
import ru.seltevo.bgbilling.server.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Класс для обработки REST запросов
 */
public class CustomRestApiHandler extends DynamicJaxWsHandler {

    private static final Logger log = LogManager.getLogger();

    /**
     * Вложенный класс, содержащий информацию о запросе на web сервер
     */
    private final static class RequestInfo {
        /**
         * True when the "operation" parameter is non-blank; the remaining fields are then left
         * unset because that route does not use the path.
         */
        boolean isDefaultWebOperation;
        String[] path;
        int moduleId;
        String httpMethod;
        String classAnnotationValue;
        String methodAnnotationValue;

        RequestInfo(HttpServletRequest request) throws BGException {
            isDefaultWebOperation = Utils.notBlankString(request.getParameter("operation"));
            if (!isDefaultWebOperation) {
                // A path info of "/x/3/orders/list" splits into ["", "x", "3", "orders", "list"];
                // the leading empty element is why five elements are required.
                path = request.getPathInfo().split("/");
                if (path.length < 5) {
                    throw new BGException("Не переданы обязательные параметры");
                } else {
                    // The third element is taken as the module id; the second element is not read
                    // here.
                    moduleId = Utils.parseInt(path[2], 0);
                    httpMethod = request.getMethod();
                    classAnnotationValue = path[3];
                    methodAnnotationValue = path[4];
                }
            }
        }
    }

    public CustomRestApiHandler(ServletContext servletContext)
            throws BGException {
        super(servletContext);
    }


    /**
     * This handler routes requests itself in handle, so it supplies no endpoint class and no URL
     * pattern.
     */
    @Override
    protected Class<?> findEndpointClass(ModuleKey moduleKey) {
        return null;
    }

    @Override
    protected String getUrlPatternName(ModuleKey moduleKey, Class<?> implementorClass) {
        return null;
    }

    /**
     * Логика обработки запроса
     *
     * @param request HttpServletRequest request
     * @param response HttpServletResponse response
     * @return boolean
     */
    @Override
    public boolean handle(HttpServletRequest request, HttpServletResponse response) {

        // The caller's context is kept so the finally block can put it back after this request's
        // ServerContext is set.
        ThreadContext parentContext = ThreadContext.get();
        ServerContext serverContext = null;
        try {

            RequestInfo requestInfo = new RequestInfo(request);
            if (requestInfo.isDefaultWebOperation) {
                return invokeDefaultWebOperation(request, response);
            } else {
                // The ServerContext must be the thread context before the class lookup, because
                // the implementation receives it and the lookup uses its database connection.
                serverContext = new ServerContext(Setup.getSetup(), requestInfo.moduleId, 0);

                ThreadContext.set(serverContext);

                CustomApi implementationClass = defineImplementationClass(requestInfo.classAnnotationValue, request, response, serverContext);

                Method implementationMethod = defineImplementationMethod(implementationClass, requestInfo);

                invokeMethod(implementationClass, implementationMethod, request, response);
                return true;
            }
        } catch (Exception ex) {
            // Any failure in parsing, lookup or invocation ends here and becomes a 500 response
            // carrying the exception message; the method still returns true.
            logError(ex);
            try {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
            } catch (IOException ex1) {
                throw new RuntimeException(ex1);
            }
        } finally {
            if (serverContext != null) {
                // The context is created per request, so it is destroyed here before the parent
                // context is restored.
                serverContext.destroy();
            }
            ThreadContext.set(parentContext);
        }
        return true;
    }

    /**
     * Получение класса с реализацией в соответствии с переданным значением аннотации
     * и проверка доступности использования API
     *
     * @param classAnnotationValue String
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @param serverContext ServerContext
     * @return CustomApi
     */
    private CustomApi defineImplementationClass(String classAnnotationValue, HttpServletRequest request, HttpServletResponse response, ServerContext serverContext) throws Exception {
        // When REST is turned off in setup, only a warning is logged and null is returned instead
        // of an instance.
        if (!Setup.getSetup().getBoolean(KernelSetupKeys.API_REST_ENABLE)) {
            log.warn("!!! REST API DISABLE !!! (" + KernelSetupKeys.API_REST_ENABLE.getKey() + "=false)");
            return null;
        }

        log.debug("Define custom rest api annotation name at: " + classAnnotationValue);

        Class<?> implementation = null;

        // Candidates are the classes recorded as implementing CustomApi, and each one is loaded to
        // read its annotations.
        for (String classByInterface : new DynamicCodeDao(serverContext.getConnection()).getActualClassesByInterface(CustomApi.class.getName())) {
            Class<?> customApiClass = DynamicClassManager.getInstance().loadClass(classByInterface);

            for (Annotation annotation : customApiClass.getAnnotations()) {
                if (annotation instanceof CustomApiClass) {
                    CustomApiClass c = (CustomApiClass) annotation;
                    if (c.name().equals(classAnnotationValue)) {
                        implementation = customApiClass;
                        // The break only leaves the annotation loop, so scanning continues over
                        // the remaining classes and a later class with the same name replaces an
                        // earlier match.
                        break;
                    }
                }
            }
        }

        if (implementation == null) {
            throw new BGException("Class not found for classAnnotationValue: " + classAnnotationValue);
        }

        try {
            // Implementations must declare a constructor taking exactly request, response,
            // ServerContext and Setup, in that order; otherwise the reflection error is wrapped in
            // BGException.
            return (CustomApi) implementation
                    .getDeclaredConstructor(HttpServletRequest.class, HttpServletResponse.class, ServerContext.class, Setup.class)
                    .newInstance(request, response, serverContext, serverContext.getSetup());
        } catch (Exception e) {
            throw new BGException(e);
        }
    }

    /**
     * Определение метода в пределах класса имплементации в соответствии с переданным значением аннотации
     * @param implementationClassInstance CustomApi
     * @param requestInfo CustomRestApiHandler.RequestInfo
     */
    private Method defineImplementationMethod(CustomApi implementationClassInstance, RequestInfo requestInfo) {
        log.debug("Define method identifier at: " + requestInfo.methodAnnotationValue);

        Method implementationMethod = null;

        // Only methods declared on the class itself are examined, so annotated methods inherited
        // from a superclass are not found.
        for (Method m : implementationClassInstance.getClass().getDeclaredMethods()) {
            if (m.getAnnotation(CustomApiMethod.class) != null) {
                if (requestInfo.methodAnnotationValue.equals(m.getAnnotation(CustomApiMethod.class).name())) {

                    CustomApiMethod customApiMethod = m.getAnnotation(CustomApiMethod.class);
                    // Поддержка разных методов под одним именем
                    if (customApiMethod.method() != null && customApiMethod.method().equals(requestInfo.httpMethod)) {
                        // A method whose declared HTTP verb equals the request's is chosen, and a
                        // later verb match overrides the fallback.
                        implementationMethod = m;
                    } else if (implementationMethod == null) {
                        // If no verb matches, the first name match met is kept, which depends on
                        // getDeclaredMethods order, and that order is not specified by Java.
                        implementationMethod = m;
                    }
                }
            }
        }
        return implementationMethod;
    }

    /**
     * Вызов вебоперации, в случае наличия параметра operation
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    private boolean invokeDefaultWebOperation(HttpServletRequest request, HttpServletResponse response) {
        WebApi webApi = new WebApi(request);

        String operation = request.getParameter("operation");

        boolean b = true;

        try {
            // getMethod finds only public methods with no parameters, including inherited ones.
            Method webMethod = webApi.getClass().getMethod(operation);
            // Methods inherited from Object, such as toString, are rejected so they cannot be
            // called as operations.
            if (webMethod.getDeclaringClass() == Object.class) {
                throw new NoSuchMethodException(operation);
            }
            webMethod.invoke(webApi);


            Map<String, Object> dataMap = webApi.getDataMap();
            // Nothing is written when the operation left the data map empty.
            if (!dataMap.isEmpty()) {
                processResponse(dataMap, request, response);
            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | IOException e) {
            // Every caught failure, including an exception thrown inside the operation, is
            // reported under error code 4 and makes the method return false.
            webApi.setError(4, "Mетод '{1}' не найден".replace("{1}", operation));
            b = false;
        }

        return b;
    }

    /**
     * Вызов метода имплементации
     * @param implementationClass CustomApi
     * @param method Method
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws IOException
     * @throws BGException
     */
    private void invokeMethod(CustomApi implementationClass, Method method, HttpServletRequest request, HttpServletResponse response) throws IOException, BGException {
        try {
            String requestBody = getBody(request);
            Class<?>[] parametersType = method.getParameterTypes();
            // Handler methods need at least one parameter, because the body is always passed as
            // the first argument.
            if (parametersType.length == 0) {
                throw new BGException("У метода обработки нет ни одного входящего параметра");
            } else {
                Object responseData;

                // Тело запроса преобразуется к типу первого параметра метода
                Class<?> parameterType = parametersType[0];

                // isAssignableFrom accepts String and its supertypes, so a parameter of type
                // Object or CharSequence also receives the raw body text.
                if (parameterType.isAssignableFrom(String.class)) {
                    responseData = method.invoke(implementationClass, requestBody);
                } else if (parameterType.isAssignableFrom(JSONObject.class)) {
                    responseData = method.invoke(implementationClass, new JSONObject(requestBody));
                } else {
                    // Any other parameter type is filled by Jackson from the JSON body.
                    responseData = method.invoke(implementationClass, mapTo(requestBody, parameterType));
                }

                // A null return, including from a void method, leaves the response body empty.
                if (responseData != null) {
                    processResponse(responseData, request, response);
                }
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new BGException(e);
        }
    }

    /**
     * Получение тела запроса
     * @param request HttpServletRequest
     */
    private String getBody(HttpServletRequest request) throws BGException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder requestBody = new StringBuilder();
            String line;
            // readLine drops line terminators, so a body of "a\nb" reaches the handler as "ab".
            while ((line = reader.readLine()) != null) {
                requestBody.append(line);
            }
            return requestBody.toString();
        } catch (IOException e) {
            throw new BGException(e);
        }
    }

    /**
     * Преобразование полученного тела запроса в переданный тип данных
     * @param requestBody String
     * @param type Class<T>
     * @param <T>
     * @throws BGException
     */
    private <T> T mapTo(String requestBody, Class<T> type) throws BGException {
        try {
            log.debug("Try mapping requestBody to class type = " + type.getName());
            // A new ObjectMapper with default settings is built for each call.
            return new ObjectMapper().readValue(requestBody, type);
        } catch (JsonProcessingException e) {
            throw new BGException(e);
        }
    }

    /**
     * Формирование ответа на запрос
     * @param responseData Object
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws IOException
     */
    private void processResponse(Object responseData, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        // The encoding is set before getWriter is called, because the servlet writer takes its
        // charset when it is obtained.
        response.setCharacterEncoding("UTF-8");

        setContentType(request, response);

        // Closing the buffered writer also closes the response writer, so nothing else can be
        // written after this.
        try (BufferedWriter br = new BufferedWriter(response.getWriter())) {
            br.write(responseData.toString());
        }

    }

    /**
     * Явное определение content type
     *
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    private void setContentType(HttpServletRequest request, HttpServletResponse response) {
        String type = request.getHeader("Content-Type");

        // The response type follows the request's Content-Type rather than the response data:
        // multipart uploads get text/plain, and everything else, including a missing header, gets
        // JSON.
        boolean isMultipart = type != null && type.startsWith("multipart/form-data");

        response.setContentType((isMultipart ? "text/plain" : "application/json") + "; charset=UTF-8");
    }
}
