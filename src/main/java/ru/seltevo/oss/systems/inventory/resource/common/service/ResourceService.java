package ru.seltevo.oss.systems.inventory.resource.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.Date;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.systems.inventory.resource.common.bean.IpResourceSubscription;
import ru.seltevo.oss.systems.inventory.resource.common.bean.PhoneResourceSubscription;

/**
 * Подключения подписчиков (договоров) к адресным и телефонным ресурсам модуля.
 */
@WebService
@XmlSeeAlso({IpResourceSubscription.class, PhoneResourceSubscription.class})
public interface ResourceService {

    /**
     * Подключения адресного ресурса, действующие в период, по начальному адресу.
     */
    @WebMethod
    SearchResult<IpResourceSubscription> ipResourceSubscriptionList(@WebParam(name = "ipResourceId") int ipResourceId,
                                                                    @WebParam(name = "dateFrom") Date dateFrom,
                                                                    @WebParam(name = "dateTo") Date dateTo,
                                                                    @WebParam(name = "page") Page page) throws BGException;

    /**
     * Подключение подписчика к адресному ресурсу или null.
     */
    @WebMethod
    IpResourceSubscription ipResourceSubscriptionGet(@WebParam(name = "subscriberId") int subscriberId) throws BGException;

    /**
     * Сохранение подключения (код 0 - новое) в адресном ресурсе подключения (0 - в любом ресурсе
     * категорий ipResourceCategoryIds), который содержит его адреса на его период и где они не
     * заняты другим подписчиком.
     *
     * @return код подключения
     */
    @WebMethod
    int ipResourceSubscriptionUpdate(@WebParam(name = "ipResourceCategoryIds") Set<Integer> ipResourceCategoryIds,
                                     @WebParam(name = "subscription") IpResourceSubscription subscription) throws BGException;

    /**
     * Удаление подключений подписчика к адресным ресурсам.
     *
     * @return число удалённых подключений
     */
    @WebMethod
    int ipResourceSubscriptionDelete(@WebParam(name = "subscriberId") int subscriberId) throws BGException;

    /**
     * Подключения телефонного ресурса, действующие в период, по номеру.
     */
    @WebMethod
    SearchResult<PhoneResourceSubscription> phoneResourceSubscriptionList(@WebParam(name = "phoneResourceId") int phoneResourceId,
                                                                          @WebParam(name = "dateFrom") Date dateFrom,
                                                                          @WebParam(name = "dateTo") Date dateTo,
                                                                          @WebParam(name = "page") Page page) throws BGException;

    /**
     * Сохранение подключения к номеру (код 0 - новое).
     *
     * @return код подключения
     */
    @WebMethod
    int phoneResourceSubscriptionUpdate(@WebParam(name = "subscription") PhoneResourceSubscription subscription) throws BGException;

    /**
     * Удаление подключений подписчика к телефонным ресурсам.
     *
     * @return число удалённых подключений
     */
    @WebMethod
    int phoneResourceSubscriptionDelete(@WebParam(name = "subscriberId") int subscriberId) throws BGException;
}
