package ru.seltevo.oss.systems.inventory.product.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.xml.XmlAdapters;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.systems.inventory.product.common.bean.Product;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductPeriod;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;

/**
 * Продукты: дерево спецификаций продуктов, режимы активации, услуги спецификаций, продукты
 * договора и периоды их абонирования.
 */
@WebService
@XmlSeeAlso({EntityAttr.class, FilterEntityAttr.class})
public interface ProductService {

    // Spec by its code. Unlike productSpecGetByIdentifier, this one is not limited to the
    // service's module.
    @WebMethod
    ProductSpec productSpecGet(@WebParam(name = "id") int id) throws BGException;

    /**
     * Спецификация продукта модуля сервиса по идентификатору или null.
     */
    @WebMethod
    ProductSpec productSpecGetByIdentifier(@WebParam(name = "identifier") String identifier) throws BGException;

    /**
     * Спецификации продуктов модуля (null - модуля сервиса), действующие в период и с названием,
     * содержащим title; без условий - все.
     */
    @WebMethod
    List<ProductSpec> productSpecList(@WebParam(name = "moduleId") Integer moduleId,
                                      @WebParam(name = "dateFrom") Date dateFrom,
                                      @WebParam(name = "dateTo") Date dateTo,
                                      @WebParam(name = "title") String title,
                                      @WebParam(name = "entityFilter") List<FilterEntityAttr> entityFilter) throws Exception;

    /**
     * Спецификации {@link #productSpecList} деревом под корнем "Продукты".
     */
    @WebMethod
    ProductSpec productSpecRoot(@WebParam(name = "moduleId") Integer moduleId,
                                @WebParam(name = "dateFrom") Date dateFrom,
                                @WebParam(name = "dateTo") Date dateTo,
                                @WebParam(name = "title") String title,
                                @WebParam(name = "entityFilter") List<FilterEntityAttr> entityFilter) throws Exception;

    /**
     * Сохранение спецификации (код 0 - новая).
     *
     * @return код спецификации
     */
    @WebMethod
    int productSpecUpdate(@WebParam(name = "productSpec") ProductSpec productSpec) throws BGException;

    /**
     * Удаление спецификации, на которую нет продуктов.
     */
    @WebMethod
    void productSpecDelete(@WebParam(name = "id") int id) throws BGException;

    // All activation modes. This and the other mode methods declare Exception instead of
    // BGException, so callers must handle any checked exception.
    @WebMethod
    List<ProductSpecActivationMode> productSpecActivationModeList() throws Exception;

    // Mode by its code, as edited by productSpecActivationModeUpdate.
    @WebMethod
    ProductSpecActivationMode productSpecActivationModeGet(@WebParam(name = "id") int id) throws Exception;

    /**
     * Сохранение режима активации (код 0 - новый).
     *
     * @return код режима
     */
    @WebMethod
    int productSpecActivationModeUpdate(@WebParam(name = "productSpecActivationMode") ProductSpecActivationMode productSpecActivationMode)
            throws Exception;

    /**
     * Удаление режима активации, который не указан ни в одной спецификации.
     */
    @WebMethod
    void productSpecActivationModeDelete(@WebParam(name = "id") int id) throws Exception;

    /**
     * Перенос спецификаций moveSet под спецификацию orderId (0 - на верхний уровень).
     */
    @WebMethod
    void productSpecMove(@WebParam(name = "orderId") int orderId, @WebParam(name = "moveSet") Set<Integer> moveSet) throws BGException;

    /**
     * Услуги спецификации, действующие на дату date (null - все).
     */
    @WebMethod
    List<ProductSpecServiceLink> serviceLinkList(@WebParam(name = "productSpecId") int productSpecId,
                                                 @WebParam(name = "date") Date date) throws BGException;

    /**
     * Замена услуг спецификации списком linkList.
     */
    @WebMethod
    void serviceLinkUpdate(@WebParam(name = "productSpecId") int productSpecId,
                           @WebParam(name = "linkList") List<ProductSpecServiceLink> linkList) throws Exception;

    /**
     * Продукты договора; с needProductPeriods - с текущим периодом абонирования.
     */
    @WebMethod
    List<Product> productList(@WebParam(name = "moduleId") int moduleId,
                              @WebParam(name = "contractId") int contractId,
                              @WebParam(name = "accountId") int accountId,
                              @WebParam(name = "kernel") boolean kernel,
                              @WebParam(name = "timeFrom") Date timeFrom,
                              @WebParam(name = "timeTo") Date timeTo,
                              @WebParam(name = "intersectTimeFrom") Date intersectTimeFrom,
                              @WebParam(name = "intersectTimeTo") Date intersectTimeTo,
                              @WebParam(name = "nonActive") boolean nonActive,
                              @WebParam(name = "needProductPeriods") boolean needProductPeriods) throws Exception;

    /**
     * Продукт договора или null.
     */
    @WebMethod
    Product productGet(@WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId) throws BGException;

    /**
     * Сохранение продукта (код 0 - новый) с услугами по услугам его спецификации.
     *
     * @return код продукта
     */
    @WebMethod
    int productUpdate(@WebParam(name = "product") Product product) throws BGException;

    /**
     * Удаление продукта договора с его услугами и периодами абонирования.
     */
    @WebMethod
    void productDelete(@WebParam(name = "contractId") int contractId, @WebParam(name = "productId") int productId) throws BGException;

    /**
     * Сохранение периода абонирования продукта договора (код 0 - новый).
     *
     * @return код периода
     */
    @WebMethod
    int productPeriodUpdate(@WebParam(name = "contractId") int contractId,
                            @WebParam(name = "productPeriod") ProductPeriod productPeriod) throws BGException;

    /**
     * Удаление периода абонирования, кроме последнего периода продукта.
     */
    @WebMethod
    void productPeriodDelete(@WebParam(name = "contractId") int contractId,
                             @WebParam(name = "productPeriodId") int productPeriodId) throws BGException;

    // Subscription periods of product productId of contract contractId. Any of them can be removed
    // with productPeriodDelete except the product's last one.
    @WebMethod
    List<ProductPeriod> productPeriodList(@WebParam(name = "contractId") int contractId,
                                          @WebParam(name = "productId") int productId) throws BGException;

    /**
     * Значения признака несовместимости продуктов модуля: пары "значение", "название" из настройки
     * tv.product.incompatible.items.
     */
    @WebMethod
    List<String[]> getIncompatibleItems(@WebParam(name = "moduleId") int moduleId) throws BGException;

    /**
     * Дерево спецификаций модуля в JSON: id, parentId, title, comment, children.
     */
    @WebMethod
    @XmlJavaTypeAdapter(value = XmlAdapters.JSONAdapter.class, type = JSONObject.class)
    JSONObject productSpecTree(@WebParam(name = "moduleId") int moduleId) throws BGException;

    /**
     * Перенос спецификации srcProductId под parentProductId на место childIndex (-1 - в конец).
     */
    @WebMethod
    void productTreeReorder(@WebParam(name = "srcProductId") int srcProductId,
                            @WebParam(name = "parentProductId") int parentProductId,
                            @WebParam(name = "childIndex") int childIndex) throws BGException;
}
