package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import jakarta.xml.ws.Holder;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.ConfigParameter;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCard;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractIdTitleComment;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractSearchParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractMode;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterHistoryData;
import ru.seltevo.bgbilling.kernel.contract.api.common.dto.ContractSearchDto;
import ru.seltevo.bgbilling.kernel.contract.search.common.ContractHistoryRecord;
import ru.seltevo.common.model.IdTitleValue;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.common.xml.XmlAdapters;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrContract;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrInt;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;

/**
 * Работа с договорами.
 */
@WebService
@XmlSeeAlso({EntityAttr.class, ContractHistoryRecord.class,
        FilterEntityAttr.class, ConfigParameter.class,
        ContractParameterHistoryData.class, CustomerContract.class,
        IdTitleValue.class, ContractPasswordLogItem.class,
        ContractSearchDto.class})
public interface ContractService {

    /**
     * Возвразает договор по идентификатору
     *
     * @param contractId идентификатор договора
     * @return договор с заданным идентификатором
     * @throws BGException
     */
    @WebMethod
    Contract contractGet(@WebParam(name = "contractId") int contractId)
            throws BGException;

    /**
     * Возвращает договор по названию
     *
     * @param contractTitle название договора
     * @return договор с заданным названием
     * @throws BGException
     */
    @WebMethod
    Contract contractByTitle(
            @WebParam(name = "contractTitle") String contractTitle)
            throws BGException;

    /**
     * Возвращает идентификатор-название-комментарий договора
     *
     * @param contractId идентификатор договора
     * @return идентификатор-название-комментарий договора
     * @throws BGException
     */
    @WebMethod
    ContractIdTitleComment contractIdTitleCommentGet(
            @WebParam(name = "contractId") int contractId)
            throws BGException;

    /**
     * Изменяет договор.
     *
     * @param contractId идентификатор изменяемого договора
     * @param contract   договор
     * @throws BGException
     */
    @WebMethod
    void contractUpdate(@WebParam(name = "contractId") int contractId,
                        @WebParam(name = "contract") Contract contract
    ) throws BGException;

    /**
     * Возвращяет список субконтрактов по идентификатору контракта
     *
     * @param contractId  идентификатор договора
     * @param subMode     способ получения списка субконтрактов
     * @param withSuperCid необходимость возвращать головной контракт
     * @param onDate      дата актуальности подконтрактов
     * @return список субконтрактов
     * @throws BGException
     */
    @WebMethod
    List<Contract> contractSubList(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "subMode") int subMode,
            @WebParam(name = "withSuperCid") boolean withSuperCid,
            @WebParam(name = "onDate") Date onDate)
            throws BGException;

    /**
     * Возвращает список договоров, удовлетворяющих условиям поиска
     *
     * @param contractSearchParam условия поиска
     * @return список найденных договоров
     * @throws BGException
     */
    @WebMethod
    SearchResult<ContractSearchDto> searchContractByParameter(
            @WebParam(name = "contractSearchParam")
            ContractSearchParam contractSearchParam)
            throws BGException;

    /**
     * Возвращает список договоров, содержащих объекты с заданными параметрами
     *
     * @param contractSearchParam условия поиска
     * @return список найденных договоров
     * @throws BGException
     */
    @WebMethod
    SearchResult<ContractSearchDto> searchContractByObjectParameter(
            @WebParam(name = "contractSearchParam")
            ContractSearchParam contractSearchParam)
            throws BGException;

    /**
     * Возвращает список договоров, удовлетворяющих условиям поиска
     *
     * @param contractSearchParam условия поиска
     * @return список найденных договоров
     * @throws BGException
     */
    @WebMethod
    SearchResult<ContractSearchDto> searchContractList(
            @WebParam(name = "contractSearchParam") ContractSearchParam contractSearchParam)
            throws BGException;

    /**
     * Возвращает список договоров
     *
     * @param contractId   идентификатор договора
     * @param title        наименование договора
     * @param comment      комментарий к договору
     * @param fc           тип шаблона расширенных параметров
     * @param groupMask    маска группы
     * @param entityFilter фильтр
     * @param subContracts учитывать субконтракты
     * @param closed       учитывать закрытые контракты
     * @param hidden       учитывать скрытые контракты
     * @param page         пагинация
     * @return список договоров
     * @throws BGException
     */
    @WebMethod
    SearchResult<ContractSearchDto> contractList(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "title") String title,
            @WebParam(name = "comment") String comment,
            @WebParam(name = "fc") int fc,
            @WebParam(name = "groupMask") long groupMask,
            @WebParam(name = "entityFilter") List<FilterEntityAttr> entityFilter,
            @WebParam(name = "subContracts") boolean subContracts,
            @WebParam(name = "closed") boolean closed,
            @WebParam(name = "hidden") boolean hidden,
            @WebParam(name = "page") Page page
    ) throws BGException;

    /**
     * Возвращает список договоров, удовлетворяющих параметрам фильтра
     *
     * @param contractFilters параметры фильтра
     * @param entityFilter    фильтр расширенных параметров
     * @param page            пагинация
     * @return список договоров
     * @throws BGException
     */
    @WebMethod
    String contractListByFilter(
            @WebParam(name = "contractFilters")
            ContractFilters contractFilters,

            @WebParam(name = "entityFilter")
            List<FilterEntityAttr> entityFilter,

            @WebParam(name = "page", mode =  WebParam.Mode.INOUT)
            Holder<Page> page
    ) throws BGException;

    /**
     * Проверяет наличие задействованного модуля для заданного договора.
     *
     * @param contractId идентификатор договора
     * @param moduleId   идентификатор модуля
     * @return флаг, указывающий, был ли задействован модуль с идентификатором
     * moduleId для договора contractId.
     */
    @WebMethod
    boolean hasModuleInstance(int contractId, int moduleId) throws BGException;

    /**
     * Сбрасывает пароль на веб и отправляет информацию об этом на email
     *
     * @param contractId идентификатор договора
     * @param email      email, на который следует отправить уведомление
     */
    void contractPasswordReset(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "email") String email
    ) throws BGException;

    /**
     * Проверка одноразового пароля
     *
     * @param passwordOnce одноразовый пароль
     * @return идентификатор договора или -1, если паролья не найден
     * @throws BGException
     */
    int contractPasswordOnceCheck(
            @WebParam(name = "passwordOnce") String passwordOnce
    ) throws BGException;

    /**
     * Копирует список расшареных параметров из одного контракта в другой.
     *
     * @param fromContractId из какого контракта
     * @param toContractId   в какой контракт
     * @param parameterIds   идентификаторы скопируемых параметров, если null - то скопировать все
     * @param mode           режим копирования, если переданы parameterIds, то
     *                       все параметры с этими идентификаторами указанные в режиме
     *                       'replace' не будут скопированы, если в toContract есть
     *                       параметры с аналогичными идентификаторами.
     * @throws BGException
     */
    void contractParametersCopy(
            @WebParam(name = "fromContractId") int fromContractId,
            @WebParam(name = "toContractId") int toContractId,
            @WebParam(name = "parameterIds") List<Integer> parameterIds,
            @WebParam(name = "mode") String mode)
            throws BGException;

    /**
     * Возвращает параметры контракта в виде идентификатор-параметр
     *
     * @param contractId   идентификатор договора
     * @param paramGroupId идентификатор группы
     * @return параметры контракта в виде идентификатор-параметр
     * @throws BGException
     */
    MapHolder<Integer, EntityAttr> contractParameterMap(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "paramGroupId") int paramGroupId)
            throws BGException;

    /**
     * Поиск идентификаторов и названий параметров по идентификатору контракта
     *
     * @param contractId идентификатор договора
     * @return массив идентификаторов и названий параметров
     * @throws BGException
     */
    List<IdTitleValue> contractParameterList(
            @WebParam(name = "contractId") int contractId)
            throws BGException;

    /**
     * Установка группы параметра контракта
     *
     * @param contractId   идентификатор договора
     * @param paramGroupId идентификатор группы
     * @throws BGException
     */
    void contractParameterGroupSet(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "paramGroupId") int paramGroupId)
            throws BGException;

    /**
     * Возвращает группу расширенных параметров
     *
     * @param id идентификатор группы
     * @return группу расширенных параметров
     * @throws BGException
     */
    @Deprecated
    ContractParameterGroup contractParameterGroupGet(
            @WebParam(name = "id") int id)
            throws BGException;

    /**
     * Возвращает список всех групп расширенных параметров
     *
     * @return список всех групп расширенных параметров
     * @throws BGException
     */
    @Deprecated
    List<ContractParameterGroup> contractParameterGroupList()
            throws BGException;

    /**
     * Находит записи в таблице аналитики
     *
     * @param page пагинация
     * @return найденные записи
     * @throws BGException
     */
    SearchResult<ContractHistoryRecord> searchContractHistoryRecord(
            @WebParam(name = "page") Page page)
            throws BGException;

    /**
     * Обновляет данные для заданного договора в таблице аналитики
     *
     * @param contractId идентификатор договора
     * @throws BGException
     */
    void updateContractHistoryRecord(
            @WebParam(name = "contractId") int contractId)
            throws BGException;

    /**
     * Получить настройку заданного модуля, для заданного договора, по ключу.
     *
     * @param contractId идентификатор договора
     * @param moduleId   идентификатор модуля
     * @param key        ключ настройки модуля
     * @return значение настройки
     * @throws BGException
     */
    String contractModuleConfigGet(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "moduleId") int moduleId,
            @WebParam(name = "key") String key)
            throws BGException;

    /**
     * Установить настройку заданного модуля, для заданного договора, по ключу.
     *
     * @param contractId идентификатор договора
     * @param moduleId   идентификатор модуля
     * @param key        ключ настройки модуля
     * @param value      значение настройки
     * @throws BGException
     */
    void contractModuleConfigSet(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "moduleId") int moduleId,
            @WebParam(name = "key") String key,
            @WebParam(name = "value") String value)
            throws BGException;

    /**
     * Обновляет домен договора
     *
     * @param contractId идентификатор договора
     * @param domainId   идентификатор домена
     * @throws BGException
     */
    void contractDomainUpdate(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "domainId") int domainId)
            throws BGException;

    /**
     * Обновляет домен договоров
     *
     * @param contractIds идентификаторы договоров
     * @param domainId    идентификатор домена
     */
    void contractsDomainUpdate(
            @WebParam(name = "contractIds") List<Integer> contractIds,
            @WebParam(name = "domainId") int domainId);

    /**
     * Обновить внутреннее значение расширенного параметра и его значение в БД.
     *
     * @param contractId идентификатор договора
     * @param parameter  расширенный параметр
     */
    void contractParameterUpdate(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "parameter") EntityAttr parameter
    ) throws BGException;

    /**
     * Обновить значение текстового параметра.
     *
     * @param contractId идентификатор договора
     * @param parameter  текстовый параметр
     * @throws BGException
     */
    void contractParameterTextUpdate(@WebParam(name = "contractId") int contractId,
                                     @WebParam(name = "parameter") EntityAttrText parameter
    ) throws BGException;

    /**
     * Обновить значение параметра с датой.
     *
     * @param contractId идентификатор договора
     * @param parameter  параметр с датой
     * @throws BGException
     */
    void contractParameterDateUpdate(@WebParam(name = "contractId") int contractId,
                                     @WebParam(name = "parameter") EntityAttrDate parameter
    ) throws BGException;

    /**
     * Обновить значение bool-параметра.
     *
     * @param contractId идентификатор договора
     * @param parameter  bool-параметр
     * @throws BGException
     */
    void contractParameterBooleanUpdate(@WebParam(name = "contractId") int contractId,
                                        @WebParam(name = "parameter") EntityAttrBoolean parameter
    ) throws BGException;

    /**
     * Обновить значение телефонного параметра.
     *
     * @param contractId идентификатор договора
     * @param parameter  телефонный параметр
     * @throws BGException
     */
    void contractParameterPhoneUpdate(@WebParam(name = "contractId") int contractId,
                                      @WebParam(name = "parameter") EntityAttrPhone parameter
    ) throws BGException;

    /**
     * Обновить значение параметра со списком.
     *
     * @param contractId идентификатор договора
     * @param parameter  параметр со списком
     * @throws BGException
     */
    void contractParameterListUpdate(@WebParam(name = "contractId") int contractId,
                                     @WebParam(name = "parameter") EntityAttrList parameter
    ) throws BGException;

    /**
     * Обновить значение числового параметра.
     *
     * @param contractId идентификатор договора
     * @param parameter  числовой параметр
     * @throws BGException
     */
    void contractParameterIntUpdate(@WebParam(name = "contractId") int contractId,
                                    @WebParam(name = "parameter") EntityAttrInt parameter
    ) throws BGException;

    /**
     * Обновить значение адресного параметра.
     *
     * @param contractId идентификатор договора
     * @param parameter  адресный паарметр
     * @throws BGException
     */
    void contractParameterAddressUpdate(@WebParam(name = "contractId") int contractId,
                                        @WebParam(name = "parameter") EntityAttrAddress parameter
    ) throws BGException;

    /**
     * Обновить значение параметра email.
     *
     * @param contractId идентификатор договора
     * @param parameter  параметр email
     * @throws BGException
     */
    void contractParameterEmailUpdate(@WebParam(name = "contractId") int contractId,
                                      @WebParam(name = "parameter") EntityAttrEmail parameter
    ) throws BGException;

    /**
     * Обновить значение параметра договора.
     *
     * @param contractId идентификатор договора
     * @param parameter  параметр договора
     * @throws BGException
     */
    void contractParameterContractUpdate(@WebParam(name = "contractId") int contractId,
                                         @WebParam(name = "parameter") EntityAttrContract parameter
    ) throws BGException;

    /**
     * Обновить значение мульти-параметра.
     *
     * @param contractId идентификатор договора
     * @param parameter  мульти-параметр
     * @throws BGException
     */
    void contractParameterMultiListUpdate(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "parameter") EntityAttrMultiList parameter
    ) throws BGException;

    /**
     * Получить расширенный параметр по идентификатору применительно к
     * указанному контракту.
     *
     * @param contractId  идентификатор договора
     * @param parameterId идентифкатор параметра
     * @return найденый параметр
     * @throws BGException
     */
    EntityAttr contractParameterGet(@WebParam(name = "contractId") int contractId,
                                    @WebParam(name = "parameterId") int parameterId
    ) throws BGException;

    /**
     * Получить расширенные параметры указанного контракта по типу.
     *
     * @param contractId    идентификатор договора
     * @param parameterType идентификатор типа параметра
     * @return список найденных параметров заданного типа
     * @throws BGException
     */
    MapHolder<Integer, EntityAttr> contractParameterMapByType(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "parameterType") int parameterType)
            throws BGException;

    /**
     * Отправляет пароль на веб для договора на указанный email
     *
     * @param email      email получателя
     * @param contractId идентификатор договора
     * @throws BGException
     */
    void sendWebPasswordOfContractToEmail(
            @WebParam(name = "email") String email,
            @WebParam(name = "contractId") int contractId)
            throws BGException;

    /**
     * Удаляет договор.
     *
     * @param contractId идентификатор удаляемого договора
     * @param save       сохранить
     * @param folder     папка бекапов
     * @throws BGException
     */
    void contractDelete(@WebParam(name = "contractId") int contractId,
                        @WebParam(name = "save") boolean save,
                        @WebParam(name = "folder") String folder
    ) throws BGException;

    /**
     * Возвращает основную информацию о договоре
     *
     * @param contractId идентификатор договора
     * @return основная информация о договоре
     * @throws BGException
     */
    @XmlJavaTypeAdapter(value = XmlAdapters.JSONAdapter.class, type = JSONObject.class)
    JSONObject contractInfoGet(@WebParam(name = "contractId") int contractId) throws BGException;

    /**
     * Возвращает основную информацию о договоре - название и комментарий
     *
     * @param contractId идентификатор договора
     * @return основная информация о договоре - название и комментарий
     * @throws BGException
     */
    @XmlJavaTypeAdapter(value = XmlAdapters.JSONAdapter.class, type = JSONObject.class)
    JSONObject contractTitleAndCommentGet(@WebParam(name = "contractId") int contractId) throws BGException;

    /**
     * Возвращает шаблоны комментариев, с установкой шаблона по умолчанию,
     * если его нету
     *
     * @param contractId идентификатор договора
     * @return шаблоны комментариев
     * @throws BGException
     */
    @XmlJavaTypeAdapter(value = XmlAdapters.JSONAdapter.class, type = JSONObject.class)
    JSONObject contractCommentPatternList(@WebParam(name = "contractId") int contractId) throws BGException;

    /**
     * Изменяет названеи и комментарий к договору, и шаблон
     *
     * @param contractId идентификатор договора
     * @param title      название договора
     * @param comment    комментарий к договору
     * @param patternId  идентификатор шаблона
     * @throws BGException
     */
    void contractTitleAndCommentUpdate(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "title") String title,
            @WebParam(name = "comment") String comment,
            @WebParam(name = "patternId") int patternId)
            throws BGException;

    /**
     * Возвращает значение шаблона комментария
     *
     * @param contractId идентификатор договора
     * @param patternId  идентификатор шаблона
     * @return значение шаблона комментария
     * @throws BGException
     */
    String contractCommentPatternValue(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "patternId") int patternId)
            throws BGException;

    /**
     * Возвращает список карточек договора
     *
     * @param contractId идентификатор договора
     * @return список карточек договора
     * @throws Exception
     */
    List<ContractCard> contractCardList(@WebParam(name = "contractId") int contractId) throws Exception;

    /**
     * Возвращает список ConfigParameter по значению класса
     *
     * @param className имя класса
     * @return список ConfigParameter
     * @throws BGException если произойдет ошибка
     */
    List<ConfigParameter> configParameterList(@WebParam(name = "className") String className) throws BGException;

    /**
     * Возвращает шаблон комментария, разобранный по идентификатору ( 0 - тут шаблон по умолчанию)
     *
     * @param id идентификатор шаблона
     * @return значение шаблона
     * @throws BGException
     */
    ContractPattern contractPatternGet(
            @WebParam(name = "id") int id)
            throws BGException;

    /**
     * Удаляет шаблон по идентификатор ( 0 - игнорируется )
     *
     * @param id идентификатор шаблона
     * @throws BGException
     */
    void contractPatternDelete(
            @WebParam(name = "id") int id)
            throws BGException;

    /**
     * Возвращяет историю изменения значений расширенных параметров
     *
     * @param contractId    идентификатор договора
     * @param parameterId   идентификатор расширенного параметра
     * @param parameterType тип расширенного параметра
     * @return список данных истории изменения значений расширенных параметров
     * @throws BGException
     */
    List<ContractParameterHistoryData> contractParameterHistoryList(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "parameterId") int parameterId,
            @WebParam(name = "parameterType") int parameterType) throws BGException;

    /**
     * Создание нового контракта
     *
     * @param contractCreateData данные для создания контракта
     * @return идентификатор созданного контракта
     * @throws BGException
     */
    int contractCreate(@WebParam(name = "contractCreateData") ContractCreateData contractCreateData) throws BGException;

    /**
     * Валидация расширенных параметров
     *
     * @param contractCreateData данные для создания контракта
     * @throws BGException
     */
    void contractCreateValidateParameters(@WebParam(name = "contractCreateData") ContractCreateData contractCreateData) throws BGException;

    /**
     * Валидация тарифов
     *
     * @param contractCreateData данные для создания контракта
     * @throws BGException
     */
    void contractCreateValidateTariffs(@WebParam(name = "contractCreateData") ContractCreateData contractCreateData) throws BGException;

    /**
     * Добавление подключение модулей
     *
     * @param contractId идентификатор договора
     * @param moduleIds  идентификаторы модулей
     * @throws BGException
     */
    void contractModuleAdd(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "moduleIds") List<Integer> moduleIds)
            throws BGException;

    /**
     * Отключение модулей
     *
     * @param contractId идентификатор договора
     * @param moduleIds   идентификаторы модулей
     * @throws BGException
     */
    void contractModuleDelete(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "moduleIds") List<Integer> moduleIds)
            throws BGException;

    /**
     * Обновление даты "Контракт действителен по".
     *
     * @param contractId идентификатор договора
     * @param dateTo     новое значение поля
     * @throws BGException
     */
    void contractDateToUpdate(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "dateTo") Date dateTo)
            throws BGException;

    /**
     * @param contractId идентификатор договора
     * @param sort       параметры сортировки
     * @param page       данные постраничной навигации
     * @return список изменений пароля в контракте
     * @throws BGException
     */
    SearchResult<ContractPasswordLogItem> contractPasswordLogs(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "sort") String[] sort,
            @WebParam(name = "page") Page page)
            throws BGException;

    /**
     * Устанавливает пароль в договоре
     *
     * @param contractId идентификатор договора
     * @param password   пароль
     * @param generate   флаг генерации нового пароля
     * @throws BGException
     */
    @WebMethod
    void contractPasswordUpdate(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "password") String password,
            @WebParam(name = "generate") boolean generate)
            throws BGException;

    /**
     * Изменяет режим договора
     *
     * @param contractId   идентификатор договора
     * @param contractMode режим договора
     * @throws BGException
     */
    @WebMethod
    void contractModeUpdate(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "contractMode") ContractMode contractMode)
            throws BGException;

    /**
     * Изменяет тип лица договора
     *
     * @param contractId   идентификатор договора
     * @param contractFace тип лица
     * @throws BGException
     */
    @WebMethod
    void contractFaceUpdate(
            @WebParam(name = "contractId") int contractId,
            @WebParam(name = "contractFace") ContractFace contractFace)
            throws BGException;
}
