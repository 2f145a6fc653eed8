/*
 * Resolves SOAP endpoints for custom API modules and the URLs they are published under, both
 * derived from the module key. The implementation class is loaded through DynamicClassManager only
 * when the API_ENABLE setup flag is on. A disabled flag, or any exception while loading, which is
 * logged, leaves the result null.
 */
package ru.seltevo.bgbilling.server.api;

import jakarta.servlet.ServletContext;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.ws.server.DynamicJaxWsHandler;
import ru.seltevo.bgbilling.kernel.container.ws.server.ModuleKey;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.server.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.server.util.Setup;

public class CustomApiWsHandler extends DynamicJaxWsHandler {

    public CustomApiWsHandler(ServletContext servletContext)
            throws BGException {
        super(servletContext);
    }

    @Override
    protected Class<?> findEndpointClass(ModuleKey moduleKey) {
        Class<?> clazz = null;

        try {
            Setup setup = Setup.getSetup();
            // For module "contract" and service "Foo" this gives "api.contract.impl.FooImpl", so
            // implementations must follow this package and suffix layout.
            String className = "api"+ "." + moduleKey.module + ".impl."+ moduleKey.service +"Impl";
            if (setup.getBoolean(KernelSetupKeys.API_ENABLE)) {
                clazz = DynamicClassManager.getInstance().loadClass(className);
            }
        } catch (Exception ex) {
            logError(ex);
        }

        return clazz;
    }

    @Override
    protected String getLoggingEnabledParam() {
        return "api.ws.log";
    }

    @Override
    protected String getUrlPatternName(ModuleKey moduleKey, Class<?> implementorClass) {
        // A positive moduleId adds a path segment: module "contract", id 3, service "Foo" gives
        // "/api/contract/3/Foo", while id 0 gives "/api/contract/Foo".
        return "/api/"+moduleKey.module+"/"+(moduleKey.moduleId>0?moduleKey.moduleId+"/":"")+ moduleKey.service;
    }
}
