package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Поиск реквизитов организации во внешних реестрах и запись их в параметры договора.
 */
@WebService
public interface CustomerParameterProviderService {

    /**
     * Поиск организации по ИНН (10 символов) или ОГРН.
     *
     * @param data                 ИНН или ОГРН
     * @param searchImplementation название источника ({@link #getParametersSearchImplementation()})
     * @return найденные данные в JSON вместе с соответствием полей параметрам договора (bgMapping)
     * @throws BGException
     */
    @WebMethod
    String searchParameters(@WebParam(name = "data") String data,
                            @WebParam(name = "searchImplementation") String searchImplementation
    ) throws BGException;

    /**
     * Названия доступных источников поиска.
     *
     * @throws BGException
     */
    @WebMethod
    List<String> getParametersSearchImplementation() throws BGException;

    /**
     * Запись найденных данных в параметры договора.
     *
     * @param contractId идентификатор договора
     * @param parameters JSON, полученный от {@link #searchParameters(String, String)}
     * @throws BGException
     */
    @WebMethod
    void updateContractParameters(@WebParam(name = "contractId") int contractId,
                                  @WebParam(name = "parameters") String parameters
    ) throws BGException;
}
