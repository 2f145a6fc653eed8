/*
 * Web service endpoint for the contract loader. It lists contract pattern titles and runs a
 * LoaderUtil chosen by class name on the given data and config. Each call runs inside
 * AbstractService.tryReturn, and any Throwable from the body is thrown on unchanged through
 * rethrow rather than being wrapped.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.loader.common.service.LoaderService;
import ru.seltevo.bgbilling.kernel.contract.loader.server.bean.LoaderUtil;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.common.model.IdTitle;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.loader.common.service.LoaderService")
public class LoaderServiceImpl extends AbstractService implements LoaderService {

    @Override
    public List<IdTitle> getContractPatternList() throws BGException {
        return tryReturn(() -> {
            try
            {
                return new ContractPatternDao(getConnection()).contractPatternTitles(false);
            }
            catch (Throwable t)
            {
                throw rethrow(t);
            }
        });
    }

    @Override
    public String doUtil(String className, String data, String config) throws BGException {
        return tryReturn(() -> {
            try
            {
                // className must name a LoaderUtil subclass that has a public no-argument
                // constructor. Otherwise Class.forName, asSubclass or getConstructor throws, and
                // that exception reaches the caller as is. A new instance is created on every
                // call.
                final LoaderUtil loaderUtil = Class.forName(className).asSubclass(LoaderUtil.class).getConstructor().newInstance();
                String result = null;
                if (loaderUtil != null)
                {
                    result = loaderUtil.execute(data, config);
                }
                return result;
            }
            catch (Throwable t)
            {
                throw rethrow(t);
            }
        });
    }

    /**
     * Unchecked generic cast: after erasure, the original throwable, including a checked one, is
     * thrown without wrapping. The RuntimeException return type lets callers write "throw
     * rethrow(t)" so the compiler accepts the lambda. The method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T
    {
        throw (T) throwable;
    }
}
