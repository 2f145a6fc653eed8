package ru.seltevo.oss.systems.inventory.service.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;

/**
 * Услуги договора, которые дают его продукты.
 */
@WebService
public interface ServiceService {

    /**
     * Услуги продукта договора, по началу.
     */
    @WebMethod
    List<Service> serviceList(@WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId)
            throws BGException;

    /**
     * Сохранение услуги (код 0 - новая).
     *
     * @return код услуги
     */
    @WebMethod
    int serviceUpdate(@WebParam(name = "service") Service service) throws BGException;

    /**
     * Removes one service of the contract by its code. The WebParam names are the request element
     * names, so renaming them breaks existing clients.
     */
    @WebMethod
    void serviceDelete(@WebParam(name = "contractId") int contractId, @WebParam(name = "serviceId") int serviceId) throws BGException;

    /**
     * Удаление всех услуг продукта договора.
     */
    @WebMethod
    void serviceDeleteByProduct(@WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId)
            throws BGException;
}
