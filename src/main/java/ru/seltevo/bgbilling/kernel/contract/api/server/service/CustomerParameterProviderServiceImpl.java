/*
 * Looks up company details by a tax identifier through a pluggable CustomerParameterProvider and
 * writes chosen details back into contract parameters. searchParameters picks a provider from a
 * static cache keyed by GUI title, which is filled lazily from two built-in providers plus every
 * dynamic class implementing the interface. It also attaches a bgMapping object of contract
 * parameter ids read from Setup. updateContractParameters expects that same JSON back and uses the
 * bgMapping ids to decide which contract parameter receives each field, skipping fields whose id
 * is not positive.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import jakarta.jws.WebService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.CustomerParameterProviderService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider.CustomerParameterProvider;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider.CustomerParameterProviderDaData;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.customer.parameter.provider.CustomerParameterProviderPB;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

/**
 * Имплементация {@link CustomerParameterProviderService}
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.CustomerParameterProviderService")
public class CustomerParameterProviderServiceImpl extends AbstractService implements CustomerParameterProviderService {

    /**
     * Shared by all instances and threads; every fill and lookup happens inside synchronized
     * (CACHE). Keys are provider GUI titles, so a provider added later with the same title as an
     * earlier one replaces it.
     */
    private static final Map<String, CustomerParameterProvider> CACHE = new HashMap<>();

    @Override
    public String searchParameters(String data, String searchImplementation) throws BGException {
        // A blank value is rejected before any provider is chosen or the cache is filled.
        if (Utils.isBlankString(data)) {
            throw new RuntimeException("Не указаны ИНН или ОГРН для поиска! ");
        }
        return tryReturn(() -> {
            CustomerParameterProvider parameterProvider = defineParameterProvider(searchImplementation);
            // The choice rests on length alone: a 10-character value goes to searchDataByINN, and
            // any other length, for example 13 characters, goes to searchDataByOGRN.
            JSONObject companyData = data.length() == 10 ? parameterProvider.searchDataByINN(data) : parameterProvider.searchDataByOGRN(data);
            // Attaches the parameter-id mapping so the caller can send it back, together with the
            // company fields, to updateContractParameters.
            companyData.put("bgMapping", parametersMapping());
            return companyData.toString();
        });
    }

    private CustomerParameterProvider defineParameterProvider(String className) throws BGException {
        return tryReturn(() -> {
            synchronized (CACHE) {
                // The cache is filled on the first call that finds it empty;
                // getParametersSearchImplementation fills it the same way, so whichever method
                // runs first does the loading.
                if (CACHE.isEmpty()) {
                    initCache();
                }

                if (Utils.isBlankString(className)) {
                    return CustomerParameterProviderDaData.getInstance();
                }

                // An unknown title falls back to the DaData provider, as a blank title does above,
                // so a provider is always returned.
                return CACHE.getOrDefault(className, CustomerParameterProviderDaData.getInstance());
            }
        });
    }

    /**
     * Each value is a contract parameter id taken from server setup, and -1 marks an unset key so
     * that updateContractParameters skips that field. The supervisor entries use flat dotted key
     * names, while the company data carries a nested supervisor object.
     */
    private JSONObject parametersMapping() {
        Setup setup = Setup.getSetup();
        return new JSONObject()
                .put("title", setup.getInt("pb.title", -1))
                .put("fullTitle", setup.getInt("pb.fullTitle", -1))
                .put("regDate", setup.getInt("pb.regDate", -1))
                .put("ogrn", setup.getInt("pb.ogrn", -1))
                .put("inn", setup.getInt("pb.inn", -1))
                .put("kpp", setup.getInt("pb.kpp", -1))
                .put("address", setup.getInt("pb.address", -1))
                .put("postIndex", setup.getInt("pb.postIndex", -1))
                .put("supervisor.name", setup.getInt("pb.supervisor", -1))
                .put("supervisor.position", setup.getInt("pb.supervisorPosition", -1));
    }

    private void initCache() throws Exception {
        // Built-in providers are put in first, so a dynamic class that reports the same GUI title
        // overrides one of them.
        CACHE.put(CustomerParameterProviderDaData.getInstance().getGuiTitle(), CustomerParameterProviderDaData.getInstance());
        CACHE.put(CustomerParameterProviderPB.getInstance().getGuiTitle(), CustomerParameterProviderPB.getInstance());

        DynamicCodeService dynamicCodeService = context.getService(DynamicCodeService.class, 0);
        DynamicClassManager dynamicClassManager = DynamicClassManager.getInstance();

        dynamicCodeService.getDynamicClassesByInterface(CustomerParameterProvider.class.getName())
                .forEach(clazz -> {
                    try {
                        CustomerParameterProvider implClass = dynamicClassManager.newInstance(CustomerParameterProvider.class, clazz.getClassName());
                        CACHE.put(implClass.getGuiTitle(), implClass);
                    } catch (BGException e) {
                        // A checked failure from one dynamic class is rethrown unchecked, which
                        // stops the forEach so the classes after it are not added.
                        throw new RuntimeException(e);
                    }
                });
    }

    @Override
    public List<String> getParametersSearchImplementation() throws BGException {
        return tryReturn(() -> {
            synchronized (CACHE) {
                if (CACHE.isEmpty()) {
                    initCache();
                }
                // The titles come from a HashMap key set, so their order is not defined.
                return CACHE.keySet().stream().toList();
            }
        });
    }

    @Override
    public void updateContractParameters(int contractId, String parameters) throws BGException {
        tryCall(() -> {
            // The input is expected to be the JSON returned by searchParameters, still carrying
            // its bgMapping object.
            JSONObject data = new JSONObject(parameters);
            JSONObject bgMapping = data.optJSONObject("bgMapping");

            ContractService contractService = context.getService(ContractService.class, 0);

            // A missing mapping key yields 0, or -1 for title. updateParameterText skips any id
            // that is not positive, and it also skips blank values and contract ids that are not
            // positive.
            updateParameterText(contractService, bgMapping.optInt("title", -1), contractId, data.optString("title"));
            updateParameterText(contractService, bgMapping.optInt("fullTitle"), contractId, data.optString("fullTitle"));
            updateParameterText(contractService, bgMapping.optInt("kpp"), contractId, data.optString("kpp"));
            // The registration date is the only date field. updateParameterDate parses it as
            // dd.MM.yyyy, for example 05.03.2015, and returns without writing when parsing yields
            // null.
            updateParameterDate(contractService, bgMapping.optInt("regDate"), contractId, data.optString("regDate"));
            updateParameterText(contractService, bgMapping.optInt("ogrn"), contractId, data.optString("ogrn"));
            updateParameterText(contractService, bgMapping.optInt("inn"), contractId, data.optString("inn"));
            updateParameterText(contractService, bgMapping.optInt("address"), contractId, data.optString("address"));
            updateParameterText(contractService, bgMapping.optInt("postIndex"), contractId, data.optString("postIndex"));
            // A missing supervisor object becomes an empty one, so both supervisor fields read as
            // blank and are skipped.
            JSONObject supervisor = data.optJSONObject("supervisor", new JSONObject());
            updateParameterText(contractService, bgMapping.optInt("supervisor.name"), contractId, supervisor.optString("name"));
            updateParameterText(contractService, bgMapping.optInt("supervisor.position"), contractId, supervisor.optString("position"));
        });
    }

    private void updateParameterText(ContractService contractService, int pid, int contractId, String value) throws Exception {
        if (pid > 0 && contractId > 0 && !Utils.isBlankString(value)) {
            contractService.contractParameterTextUpdate(contractId, new EntityAttrText(contractId, pid, value));
        }
    }

    private void updateParameterDate(ContractService contractService, int pid, int contractId, String value) throws Exception {
        if (pid > 0 && !Utils.isBlankString(value)) {
            Date date = TimeUtils.parseDate(value, "dd.MM.yyyy");
            if (date == null) {
                return;
            }
            contractService.contractParameterDateUpdate(contractId, new EntityAttrDate(contractId, pid, date));
        }
    }
}
