package ru.seltevo.oss.kernel.directories.address.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityData;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseCoordinates;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseData;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

/**
 * Address directory service: countries, cities, their areas, quarters and streets, houses, post
 * indexes, extra parameters of the records and address formats.
 */
@WebService
@XmlSeeAlso({Country.class, City.class, Area.class, Quarter.class, Street.class})
public interface AddressService {
    /**
     * Titles of the address in every format that applies to the attribute: the key of the format
     * and the address written in it. The default format has the key "0" and comes first.
     *
     * @param attrAddress address attribute
     * @param entityType  kind of entity the attribute belongs to
     * @return format key - address title pairs
     * @throws BGException
     */
    @WebMethod
    List<KeyValue> addressFormat(@WebParam(name = "attrAddress") EntityAttrAddress attrAddress,
                                 @WebParam(name = "entityType") EntityType entityType) throws BGException;

    /**
     * Страна с кодом id или null.
     */
    @WebMethod
    Country countryGet(@WebParam(name = "id") int id) throws BGException;

    /**
     * Страны с названием title: без searchMode и page - по началу названия (пустое - все), иначе
     * страница стран по маске (searchMode start, end, subs или null - подстрока).
     */
    @WebMethod
    SearchResult<Country> searchCountryList(@WebParam(name = "title") String title,
                                            @WebParam(name = "searchMode") String searchMode,
                                            @WebParam(name = "page") Page page) throws Exception;

    /**
     * Записывает страну (новая получает код).
     *
     * @return код страны
     */
    @WebMethod
    int countryUpdate(@WebParam(name = "country") Country country) throws BGException;

    /**
     * Удаляет страну.
     */
    @WebMethod
    void countryDelete(@WebParam(name = "id") int id) throws BGException;

    /**
     * Город с кодом id или null.
     */
    @WebMethod
    City cityGet(@WebParam(name = "id") int id) throws BGException;

    /**
     * Города страны countryId (&lt;= 0 - всех стран) с названием title,
     * см. {@link #searchCountryList}.
     */
    @WebMethod
    SearchResult<City> searchCityList(@WebParam(name = "countryId") int countryId,
                                      @WebParam(name = "title") String title,
                                      @WebParam(name = "searchMode") String searchMode,
                                      @WebParam(name = "page") Page page) throws Exception;

    /**
     * Записывает город (новый получает код).
     *
     * @return код города
     */
    @WebMethod
    int cityUpdate(@WebParam(name = "city") City city) throws BGException;

    /**
     * Удаляет город.
     */
    @WebMethod
    void cityDelete(@WebParam(name = "id") int id) throws BGException;

    /**
     * Города страны countryId (&lt;= 0 - все).
     */
    @WebMethod
    List<City> cityList(@WebParam(name = "countryId") int countryId) throws Exception;

    /**
     * Район с кодом id или null.
     */
    @WebMethod
    Area areaGet(@WebParam(name = "id") int id) throws BGException;

    /**
     * Районы города cityId (&lt;= 0 - всех городов) с названием title,
     * см. {@link #searchCountryList}.
     */
    @WebMethod
    SearchResult<Area> searchAreaList(@WebParam(name = "cityId") int cityId,
                                      @WebParam(name = "title") String title,
                                      @WebParam(name = "searchMode") String searchMode,
                                      @WebParam(name = "page") Page page) throws Exception;

    /**
     * Записывает район (новый получает код).
     *
     * @return код района
     */
    @WebMethod
    int areaUpdate(@WebParam(name = "area") Area area) throws BGException;

    /**
     * Удаляет район.
     */
    @WebMethod
    void areaDelete(@WebParam(name = "id") int id) throws BGException;

    /**
     * Районы города cityId (&lt;= 0 - все).
     */
    @WebMethod
    List<Area> areaList(@WebParam(name = "cityId") int cityId) throws BGException;

    /**
     * Улица с кодом id или null.
     */
    @WebMethod
    Street streetGet(@WebParam(name = "id") int id) throws BGException;

    /**
     * Улицы города cityId (&lt;= 0 - всех городов) с названием title,
     * см. {@link #searchCountryList}.
     */
    @WebMethod
    SearchResult<Street> searchStreetList(@WebParam(name = "cityId") int cityId,
                                          @WebParam(name = "title") String title,
                                          @WebParam(name = "searchMode") String searchMode,
                                          @WebParam(name = "page") Page page) throws BGException;

    /**
     * Улицы города cityId (&lt;= 0 - любого) с названием, начинающимся с title, в городе с
     * названием, начинающимся с cityTitle; без условий и страницы - все.
     */
    @WebMethod
    List<Street> streetSearch(@WebParam(name = "cityId") int cityId,
                              @WebParam(name = "title") String title,
                              @WebParam(name = "cityTitle") String cityTitle,
                              @WebParam(name = "page") Page page) throws Exception;

    /**
     * Записывает улицу (новая получает код).
     *
     * @return код улицы
     */
    @WebMethod
    int streetUpdate(@WebParam(name = "street") Street street) throws BGException;

    /**
     * Удаляет улицу.
     */
    @WebMethod
    void streetDelete(@WebParam(name = "id") int id) throws BGException;

    /**
     * Улицы города cityId (&lt;= 0 - все).
     */
    @WebMethod
    List<Street> streetList(@WebParam(name = "cityId") int cityId) throws Exception;

    /**
     * Квартал с кодом id или null.
     */
    @WebMethod
    Quarter quarterGet(@WebParam(name = "id") int id) throws BGException;

    /**
     * Кварталы города cityId (&lt;= 0 - всех городов) с названием title,
     * см. {@link #searchCountryList}.
     */
    @WebMethod
    SearchResult<Quarter> searchQuarterList(@WebParam(name = "cityId") int cityId,
                                            @WebParam(name = "title") String title,
                                            @WebParam(name = "searchMode") String searchMode,
                                            @WebParam(name = "page") Page page) throws Exception;

    /**
     * Записывает квартал (новый получает код).
     *
     * @return код квартала
     */
    @WebMethod
    int quarterUpdate(@WebParam(name = "quarter") Quarter quarter) throws BGException;

    /**
     * Удаляет квартал.
     */
    @WebMethod
    void quarterDelete(@WebParam(name = "id") int id) throws BGException;

    /**
     * Кварталы города cityId (&lt;= 0 - все).
     */
    @WebMethod
    List<Quarter> quarterList(@WebParam(name = "cityId") int cityId) throws Exception;

    /**
     * Почтовый индекс дома (номер house и дробь frac или строка houseAndFrac) улицы streetId:
     * индекс улицы, иначе по диапазонам домов параметра улицы boxIndexRange
     * ("462630:1-85,2001;462624:*"), иначе от плагина; неизвестный - null.
     */
    @WebMethod
    String postIndexGet(@WebParam(name = "streetId") int streetId,
                        @WebParam(name = "houseAndFrac") String houseAndFrac,
                        @WebParam(name = "house") int house,
                        @WebParam(name = "frac") String frac) throws BGException;

    /**
     * Дом с кодом id или null.
     */
    @WebMethod
    House houseGet(@WebParam(name = "id") int id) throws BGException;

    /**
     * Дом с его дополнительными параметрами (настройка "address.house").
     */
    @WebMethod
    HouseData houseDataGet(@WebParam(name = "id") int id) throws BGException;

    /**
     * Страница домов по городу, району, улице, кварталу, номеру и дроби (коды и номер &lt;= 0 и
     * дробь null - любые).
     */
    @WebMethod
    List<House> houseList(@WebParam(name = "cityId") int cityId,
                          @WebParam(name = "areaId") int areaId,
                          @WebParam(name = "streetId") int streetId,
                          @WebParam(name = "quarterId") int quarterId,
                          @WebParam(name = "house") int house,
                          @WebParam(name = "frac") String frac,
                          @WebParam(name = "page") Page page) throws BGException;

    /**
     * Записывает дом (новый получает код).
     *
     * @return код дома
     */
    @WebMethod
    int houseUpdate(@WebParam(name = "house") House house) throws BGException;

    /**
     * Удаляет дом.
     */
    @WebMethod
    void houseDelete(@WebParam(name = "id") int id) throws BGException;

    /**
     * Почтовый индекс дома: индекс улицы, иначе от плагина; неизвестный - пустая строка.
     */
    @WebMethod
    String houseIndexGet(@WebParam(name = "streetId") int streetId,
                         @WebParam(name = "houseAndFrac") String houseAndFrac,
                         @WebParam(name = "house") int house,
                         @WebParam(name = "frac") String frac) throws BGException, BGMessageException;

    /**
     * Записывает дополнительные параметры записи справочника (ключ - значение; пустое значение
     * удаляет параметр).
     */
    @WebMethod
    void extraParamsUpdate(@WebParam(name = "addressEntityType") AddressEntityType addressEntityType,
                           @WebParam(name = "recordId") int recordId,
                           @WebParam(name = "params") List<KeyValue> params) throws BGException, BGMessageException;

    /**
     * Запись справочника вида addressEntityType с кодом recordId для редактора, с её
     * дополнительными параметрами (настройка "address.&lt;вид&gt;").
     */
    @WebMethod
    AddressEntityData addressEntityDataGet(@WebParam(name = "addressEntityType") AddressEntityType addressEntityType,
                                           @WebParam(name = "recordId") int recordId) throws Exception;

    /**
     * Записывает запись справочника из редактора (код 0 - новая) с её дополнительными параметрами.
     */
    @WebMethod
    void addressEntityDataUpdate(@WebParam(name = "addressEntityData") AddressEntityData addressEntityData)
            throws BGException, BGMessageException;

    /**
     * Удаляет запись справочника, если у неё нет дочерних записей.
     */
    @WebMethod
    void addressEntityDataDelete(@WebParam(name = "addressEntityType") AddressEntityType addressEntityType,
                                 @WebParam(name = "recordId") int recordId) throws BGException, BGMessageException;

    /**
     * Загружает в справочник вида с кодом mode элементы родителя id: по одному в строке data (для
     * домов - номер с дробью).
     */
    @WebMethod
    void addressImport(@WebParam(name = "mode") int mode,
                       @WebParam(name = "id") int id,
                       @WebParam(name = "data") String data) throws BGException, BGMessageException;

    /**
     * Коды и названия записей вида addressEntityType родителя parentId (страны - все).
     */
    @WebMethod
    List<IdTitle> addressEntityItems(@WebParam(name = "addressEntityType") AddressEntityType addressEntityType,
                                     @WebParam(name = "parentId") int parentId) throws BGException, BGMessageException;

    /**
     * Установлен ли плагин ГАР.
     */
    @WebMethod
    boolean checkGarPluginInstalled() throws BGException, BGMessageException;

    /**
     * Записывает координаты дома; широта и долгота должны быть больше 0.
     */
    @WebMethod
    void saveCoordinates(@WebParam(name = "houseCoordinates") HouseCoordinates houseCoordinates) throws Exception;

    /**
     * Записанные координаты дома или null.
     */
    @WebMethod
    HouseCoordinates getCoordinatesByHouse(@WebParam(name = "houseId") int houseId) throws Exception;

    /**
     * Координаты дома: записанные, иначе от плагина ГАР (и записываются).
     */
    @WebMethod
    HouseCoordinates searchCoordinatesByHouseId(@WebParam(name = "houseId") int houseId) throws Exception;
}
