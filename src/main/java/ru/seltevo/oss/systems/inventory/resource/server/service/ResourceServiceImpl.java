package ru.seltevo.oss.systems.inventory.resource.server.service;

import jakarta.jws.WebService;

import java.util.Date;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResource;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService;
import ru.seltevo.oss.systems.inventory.resource.server.bean.IpResourceSubscriptionDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.PhoneResourceSubscriptionDao;

/**
 * Подключения к ресурсам модуля сервиса на соединении сервиса.
 */
@WebService(endpointInterface = "ru.seltevo.oss.systems.inventory.resource.common.service.ResourceService")
public class ResourceServiceImpl extends AbstractService implements ResourceService {

    @Override
    public SearchResult<IpResourceSubscription> ipResourceSubscriptionList(int ipResourceId, Date dateFrom, Date dateTo, Page page)
            throws BGException {
        return tryReturn(() -> withPage(new IpResourceSubscriptionDao(getConnection(), moduleId).list(ipResourceId, dateFrom, dateTo, page), page));
    }

    @Override
    public IpResourceSubscription ipResourceSubscriptionGet(int subscriberId) throws BGException {
        return tryReturn(() -> new IpResourceSubscriptionDao(getConnection(), moduleId).findSubscribed(subscriberId));
    }

    @Override
    public int ipResourceSubscriptionUpdate(Set<Integer> ipResourceCategoryIds, IpResourceSubscription subscription)
            throws BGException {
        return tryReturn(() -> {
            IpResourceSubscriptionDao dao = new IpResourceSubscriptionDao(getConnection(), moduleId);
            Object[] found;
            try {
                found = dao.findFree(ipResourceCategoryIds, subscription.getIpResourseId(), subscription.getAddressFrom(),
                        subscription.getAddressTo(), subscription.getDateFrom(), subscription.getDateTo(), subscription.getSubscriberId());
            } catch (BGRuntimeException ex) {
                // адреса заняты другим подписчиком
                throw new BGMessageException(ex.getMessage());
            }
            if (found == null) {
                throw new BGMessageException("Нет адресного ресурса, в котором адреса подключения свободны на его период");
            }
            subscription.setIpResourseId(((IpResource) found[0]).getId());
            dao.update(subscription);
            return subscription.getId();
        });
    }

    @Override
    public int ipResourceSubscriptionDelete(int subscriberId) throws BGException {
        return new IpResourceSubscriptionDao(getConnection(), moduleId).deleteBySubsciberId(subscriberId);
    }

    @Override
    public SearchResult<PhoneResourceSubscription> phoneResourceSubscriptionList(int phoneResourceId, Date dateFrom, Date dateTo, Page page)
            throws BGException {
        return tryReturn(() -> withPage(new PhoneResourceSubscriptionDao(getConnection(), moduleId).list(phoneResourceId, dateFrom, dateTo, page), page));
    }

    @Override
    public int phoneResourceSubscriptionUpdate(PhoneResourceSubscription subscription) throws BGException {
        return tryReturn(() -> {
            new PhoneResourceSubscriptionDao(getConnection(), moduleId).update(subscription);
            return subscription.getId();
        });
    }

    @Override
    public int phoneResourceSubscriptionDelete(int subscriberId) throws BGException {
        return tryReturn(() -> new PhoneResourceSubscriptionDao(getConnection(), moduleId).deleteBySubscriberId(subscriberId));
    }

    /**
     * Результат с его страницей, в которую записано число всех записей.
     */
    private static <T> SearchResult<T> withPage(SearchResult<T> result, Page page) {
        result.setPage(page);
        return result;
    }
}
