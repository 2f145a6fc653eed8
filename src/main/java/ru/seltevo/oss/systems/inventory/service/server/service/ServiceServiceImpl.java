/*
 * Web service endpoint for the services attached to a contract. Each operation builds a fresh
 * ServiceDao on getConnection() and runs the DAO call through tryReturn or tryCall, inherited from
 * AbstractService, so no DAO instance is kept between calls.
 */
package ru.seltevo.oss.systems.inventory.service.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.oss.systems.inventory.service.common.bean.Service;
import ru.seltevo.oss.systems.inventory.service.common.service.ServiceService;
import ru.seltevo.oss.systems.inventory.service.server.bean.ServiceDao;

/**
 * Услуги договора на соединении сервиса.
 */
@WebService(endpointInterface = "ru.seltevo.oss.systems.inventory.service.common.service.ServiceService")
public class ServiceServiceImpl extends AbstractService implements ServiceService {

    @Override
    public List<Service> serviceList(int contractId, int productId) throws BGException {
        return tryReturn(() -> new ServiceDao(getConnection()).list(contractId, productId));
    }

    @Override
    public int serviceUpdate(Service service) throws BGException {
        return tryReturn(() -> {
            new ServiceDao(getConnection()).update(service);
            // The id is read only after update has run, so the caller gets whatever id the bean
            // holds once the DAO is done with it.
            return service.getId();
        });
    }

    @Override
    public void serviceDelete(int contractId, int serviceId) throws BGException {
        tryCall(() -> new ServiceDao(getConnection()).delete(contractId, serviceId));
    }

    @Override
    public void serviceDeleteByProduct(int contractId, int productId) throws BGException {
        // Removes the services by product rather than by service id, and the contract id is passed
        // to the DAO as well.
        tryCall(() -> new ServiceDao(getConnection()).deleteByProduct(contractId, productId));
    }
}
