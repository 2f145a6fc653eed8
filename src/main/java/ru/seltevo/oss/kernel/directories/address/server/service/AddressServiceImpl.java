/*
 * Serves the address directory (countries, cities, areas, streets, quarters and houses) as a web
 * service. Reads, searches, edits and deletes go either to container-provided Directory objects or
 * to DAOs that init builds over connections from the base service. Houses have no directory, so
 * they go straight to their DAO, as do extra parameters, coordinates and the generic
 * AddressEntityData calls, which handle any level through a type switch. addressEntityDataUpdate
 * saves the record, then writes its extra parameters under the id it received, then publishes a
 * modified event carrying the old and new bean. Postal indexes come from the street, then from a
 * per-street house range parameter, then from at most one GetIndexPoint plugin; coordinates come
 * from storage or, failing that, from the GAR plugin through reflection.
 */
package ru.seltevo.oss.kernel.directories.address.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.GetIndexPoint;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityData;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityParam;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressPrefixSuffix;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseCoordinates;
import ru.seltevo.oss.kernel.directories.address.common.bean.HouseData;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.event.AreaModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.CityModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.CountryModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.HouseModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.QuarterModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.StreetModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.directories.address.server.bean.AddressUtils;
import ru.seltevo.oss.kernel.directories.address.server.bean.AreaDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CityDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CountryDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseCoordinatesDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.QuarterDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntityType;

/**
 * Web service endpoint for the address directory. Every public method relies on fields that init
 * fills, so none can be used before the container has run it. Most bodies are passed as lambdas to
 * tryReturn or tryCall from the base service, while a few call the DAOs directly or catch
 * exceptions and wrap them in BGException themselves.
 */
@WebService(endpointInterface = "ru.seltevo.oss.kernel.directories.address.common.service.AddressService")
public class AddressServiceImpl extends AbstractService implements AddressService {
    /**
     * Directory views for the five upper address levels, fetched from the container context with
     * id 0. Single-item reads, full lists, updates and deletes for those levels go through them.
     */
    private Directory<Country> countryDirectory;
    private Directory<City> cityDirectory;
    private Directory<Area> areaDirectory;
    private Directory<Street> streetDirectory;
    private Directory<Quarter> quarterDirectory;
    /**
     * DAOs for the SQL-side work: filtered and paged searches, child counts before deletes, house
     * records, and the extra key/value parameters kept per address table and record id.
     */
    private AreaDao areaDao;
    private CountryDao countryDao;
    private CityDao cityDao;
    private StreetDao streetDao;
    private QuarterDao quarterDao;
    private HouseDao houseDao;
    private ParameterDao parameterDao;

    /**
     * Runs once after construction. Each DAO receives the result of its own getConnection() call;
     * the same call is repeated later for the coordinate DAO, the plugin index lookup and imports.
     */
    @PostConstruct
    protected void init() throws BGException {
        countryDirectory = context.getDirectory(Country.class, 0);
        cityDirectory = context.getDirectory(City.class, 0);
        areaDirectory = context.getDirectory(Area.class, 0);
        streetDirectory = context.getDirectory(Street.class, 0);
        quarterDirectory = context.getDirectory(Quarter.class, 0);

        countryDao = new CountryDao(getConnection());
        cityDao = new CityDao(getConnection());
        areaDao = new AreaDao(getConnection());
        streetDao = new StreetDao(getConnection());
        quarterDao = new QuarterDao(getConnection());
        houseDao = new HouseDao(getConnection());
        parameterDao = new ParameterDao(getConnection());
    }

    /**
     * Reads of single records for the upper levels come from the directory by id; houses use
     * houseDao instead.
     */
    @Override
    public Country countryGet(int id) throws BGException {
        return tryReturn(() -> countryDirectory.getDirectoryItem(id));
    }

    /**
     * Works in two modes. With searchMode and page both null the call is unpaged: a blank title
     * returns the whole directory, and any other title goes to countryDao.list(title). If either
     * is set, the title becomes a %-wildcard mask through getMask and the DAO fills searchResult
     * in place, so title "Ru" with mode "start" searches for "Ru%".
     */
    @Override
    public SearchResult<Country> searchCountryList(String title, String searchMode, Page page) throws Exception {
        return tryReturn(() -> {
            SearchResult<Country> searchResult = new SearchResult<>(page);
            if (searchMode == null && page == null) {
                if (Utils.isBlankString(title)) {
                    searchResult.setList(countryDirectory.directoryItems());
                } else {
                    searchResult.setList(countryDao.list(title));
                }
            } else {
                String mask = getMask(title, searchMode);
                countryDao.searchCountryList(searchResult, mask);
            }
            return searchResult;
        });
    }

    /**
     * Writes through the directory and reads the bean's id afterwards, so for a new country the
     * returned id is whatever the update left on the bean.
     */
    @Override
    public int countryUpdate(Country country) throws BGException {
        return tryReturn(() -> {
            countryDirectory.updateDirectoryItem(country);
            return country.getId();
        });
    }

    /**
     * This method makes no child check itself, unlike addressEntityDataDelete, which refuses while
     * dependent records exist.
     */
    @Override
    public void countryDelete(int id) throws BGException {
        tryCall(() -> countryDirectory.deleteDirectoryItem(id));
    }

    @Override
    public City cityGet(int id) throws BGException {
        return tryReturn(() -> cityDirectory.getDirectoryItem(id));
    }

    /**
     * Uses the same two modes as searchCountryList, narrowed by country. In the unpaged mode the
     * full directory is returned only when countryId is 0 or negative and the title is blank;
     * countryId 3 with a blank title still goes to cityDao.list(3, title).
     */
    @Override
    public SearchResult<City> searchCityList(int countryId, String title, String searchMode, Page page) throws Exception {
        return tryReturn(() -> {
            SearchResult<City> searchResult = new SearchResult<>(page);
            if (searchMode == null && page == null) {
                if (countryId <= 0 && Utils.isBlankString(title)) {
                    searchResult.setList(cityDirectory.directoryItems());
                    return searchResult;
                }
                searchResult.setList(cityDao.list(countryId, title));
            } else {
                String mask = getMask(title, searchMode);
                cityDao.searchCityList(searchResult, countryId, mask);
            }
            return searchResult;
        });
    }

    @Override
    public int cityUpdate(City city) throws BGException {
        return tryReturn(() -> {
            cityDirectory.updateDirectoryItem(city);
            return city.getId();
        });
    }

    @Override
    public void cityDelete(int id) throws BGException {
        tryCall(() -> cityDirectory.deleteDirectoryItem(id));
    }

    /**
     * Filters the full directory in memory by getCountryId; a countryId of 0 or less returns every
     * city. The filtered branch returns the unmodifiable list that Stream.toList produces.
     */
    @Override
    public List<City> cityList(int countryId) throws Exception {
        return tryReturn(() -> {
            List<City> citys = cityDirectory.directoryItems();
            if (countryId > 0) {
                return citys.stream()
                        .filter(city -> city.getCountryId() == countryId)
                        .toList();
            }
            return citys;
        });
    }

    @Override
    public Area areaGet(int id) throws BGException {
        return tryReturn(() -> areaDirectory.getDirectoryItem(id));
    }

    /**
     * Mirrors searchCityList, with cityId as the parent filter for both the unpaged list and the
     * masked search.
     */
    @Override
    public SearchResult<Area> searchAreaList(int cityId, String title, String searchMode, Page page) throws Exception {
        return tryReturn(() -> {
            SearchResult<Area> searchResult = new SearchResult<>(page);
            if (searchMode == null && page == null) {
                if (cityId <= 0 && Utils.isBlankString(title)) {
                    searchResult.setList(areaDirectory.directoryItems());
                } else {
                    searchResult.setList(areaDao.list(cityId, title));
                }
            } else {
                String mask = getMask(title, searchMode);
                areaDao.searchAreaList(searchResult, cityId, mask);
            }
            return searchResult;
        });
    }

    @Override
    public int areaUpdate(Area area) throws BGException {
        return tryReturn(() -> {
            areaDirectory.updateDirectoryItem(area);
            return area.getId();
        });
    }

    @Override
    public void areaDelete(int id) throws BGException {
        tryCall(() -> areaDirectory.deleteDirectoryItem(id));
    }

    /**
     * Unlike cityList, this matches on area.getCity().getId(), so each area's city reference is
     * dereferenced while filtering. A cityId of 0 or less returns the whole directory.
     */
    @Override
    public List<Area> areaList(int cityId) throws BGException {
        return tryReturn(() -> {
            List<Area> areas = areaDirectory.directoryItems();
            if (cityId > 0) {
                return areas.stream()
                        .filter(area -> area.getCity().getId() == cityId)
                        .toList();
            }
            return areas;
        });
    }

    @Override
    public Street streetGet(int id) throws BGException {
        return tryReturn(() -> streetDirectory.getDirectoryItem(id));
    }

    /**
     * Same two-mode search as the other levels; a cityId of 0 or less together with a blank title
     * is the only unpaged case that returns the directory.
     */
    @Override
    public SearchResult<Street> searchStreetList(int cityId, String title, String searchMode, Page page) throws BGException {
        return tryReturn(() -> {
            SearchResult<Street> searchResult = new SearchResult<>(page);
            if (searchMode == null && page == null) {
                if (cityId <= 0 && Utils.isBlankString(title)) {
                    searchResult.setList(streetDirectory.directoryItems());
                } else {
                    searchResult.setList(streetDao.list(cityId, title));
                }
            } else {
                String mask = getMask(title, searchMode);
                streetDao.searchStreetList(searchResult, cityId, mask);
            }
            return searchResult;
        });
    }

    /**
     * Returns the directory only when there is no city id, no street title, no city title and no
     * page. Any one of them sends the call to streetDao.search, which also receives the city title
     * as a filter.
     */
    @Override
    public List<Street> streetSearch(int cityId, String title, String cityTitle, Page page) throws Exception {
        return tryReturn(() -> {
            if (cityId <= 0 && Utils.isBlankString(title) && Utils.isBlankString(cityTitle) && page == null) {
                return streetDirectory.directoryItems();
            }
            return streetDao.search(cityId, title, cityTitle, page);
        });
    }

    @Override
    public int streetUpdate(Street street) throws BGException {
        return tryReturn(() -> {
            streetDirectory.updateDirectoryItem(street);
            return street.getId();
        });
    }

    @Override
    public void streetDelete(int id) throws BGException {
        tryCall(() -> streetDirectory.deleteDirectoryItem(id));
    }

    /**
     * Filters in memory by street.getCity().getId(); a cityId of 0 or less returns all streets.
     */
    @Override
    public List<Street> streetList(int cityId) throws Exception {
        return tryReturn(() -> {
            List<Street> streets = streetDirectory.directoryItems();
            if (cityId > 0) {
                return streets.stream()
                        .filter(street -> street.getCity().getId() == cityId)
                        .toList();
            }
            return streets;
        });
    }

    @Override
    public Quarter quarterGet(int id) throws BGException {
        return tryReturn(() -> quarterDirectory.getDirectoryItem(id));
    }

    /**
     * Same two-mode search as the other levels, with cityId as the parent filter.
     */
    @Override
    public SearchResult<Quarter> searchQuarterList(int cityId, String title, String searchMode, Page page) throws Exception {
        return tryReturn(() -> {
            SearchResult<Quarter> searchResult = new SearchResult<>(page);
            if (searchMode == null && page == null) {
                if (cityId <= 0 && Utils.isBlankString(title)) {
                    searchResult.setList(quarterDirectory.directoryItems());
                } else {
                    searchResult.setList(quarterDao.list(cityId, title));
                }
            } else {
                String mask = getMask(title, searchMode);
                quarterDao.searchQuarterList(searchResult, cityId, mask);
            }
            return searchResult;
        });
    }

    @Override
    public int quarterUpdate(Quarter quarter) throws BGException {
        return tryReturn(() -> {
            quarterDirectory.updateDirectoryItem(quarter);
            return quarter.getId();
        });
    }

    /**
     * Unlike the other deletes, this one wraps any failure in a BGException itself instead of
     * going through tryCall.
     */
    @Override
    public void quarterDelete(int id) throws BGException {
        try {
            quarterDirectory.deleteDirectoryItem(id);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Filters in memory by quarter.getCity().getId(); a cityId of 0 or less returns all quarters.
     */
    @Override
    public List<Quarter> quarterList(int cityId) throws Exception {
        return tryReturn(() -> {
            List<Quarter> quarters = quarterDirectory.directoryItems();
            if (cityId > 0) {
                return quarters.stream()
                        .filter(quarter -> quarter.getCity().getId() == cityId)
                        .toList();
            }
            return quarters;
        });
    }

    /**
     * Resolves a postal index in three stages and returns null when none yields one. A
     * street-level index always wins, then the street's boxIndexRange parameter is matched against
     * the house number, then a single GetIndexPoint plugin is asked. Only a streetId of exactly -1
     * stops at once; other non-positive ids still reach the DAO.
     */
    @Override
    public String postIndexGet(int streetId, String houseAndFrac, int house, String frac) throws BGException {
        // Если не указана улица, то не определяем индекс
        if (streetId == -1) {
            return null;
        }

        // Если у улицы задан индекс, то он возвращается в любом случае
        String index = streetDao.getPostIndex(streetId);
        if (!Utils.isEmptyString(index)) {
            return index;
        }

        // Если задан дом в формате house/frac и не задан house,
        // преобразуем к формату house frac
        if (houseAndFrac != null && house <= 0) {
            // Leading digits form the number, and the rest from the first non-digit on replaces
            // frac: "12A" gives house 12 and frac "A", and "7/1" gives 7 and "/1". An all-digit
            // value such as "15" leaves the passed frac unchanged. An explicit house above 0 skips
            // this step, and houseAndFrac is then ignored.
            StringBuilder digits = new StringBuilder();
            char ch;
            for (int i = 0; i < houseAndFrac.length(); i++) {
                ch = houseAndFrac.charAt(i);
                if (!Character.isDigit(ch)) {
                    frac = houseAndFrac.substring(i);
                    break;
                }
                digits.append(ch);
            }
            // -1 is the fallback passed to parseInt, so a number that cannot be read makes the
            // next check return null.
            house = Utils.parseInt(digits.toString(), -1);
        }

        // Если дом не определен, значит индекс неопределим
        if (house < 1) {
            return null;
        }

        // Получение индекса, специфичного для указанного дома
        // В формате boxIndexRange хранятся данные в виде: 462630:1-85,2001,223;462624:1-200
        String boxIndexRange = parameterDao.getAddressParam("address_street", streetId, "boxIndexRange");
        // Pairs and tokens are scanned in written order and the first hit returns, so overlapping
        // entries resolve to the earlier one.
        if (!Utils.isEmptyString(boxIndexRange)) {
            // Разбиваем список на пары: 462630 --> (1-85,2001,223) и 462624 --> (1-200)
            for (String tokens : boxIndexRange.split(";")) {
                // Разбиваем строку на <индекс> --> (<дом>)
                String[] indexData = tokens.split(":");
                // Only pairs with exactly one colon and an index of exactly six digits are used. A
                // malformed pair, such as one with a five-digit index or no house list, is skipped
                // silently.
                if (indexData.length != 2 || !indexData[0].matches("^\\d{6}$")) {
                    continue;
                }

                // Проверяем на вхождение номера дома
                for (String houseToken : indexData[1].split(",")) {
                    // A "*" token matches any house. Otherwise an exact match needs the house
                    // number with frac appended, so house 12 with frac "A" matches "12A" but not
                    // "12", and with a null frac it matches "12".
                    if ("*".equals(houseToken)
                            || houseToken.equals(String.valueOf(house).concat(frac != null ? frac : ""))) {
                        // единичное совпадение
                        return indexData[0];
                    }
                    // если формат описания диапазона корректен
                    if (!houseToken.matches("^\\d+\\-(\\d+)?$")) {
                        continue;
                    }
                    // а так, начинаем отделять числа
                    String[] range = houseToken.split("-");
                    int rangeStart = Utils.parseInt(range[0], -1);
                    // и считаем диапазон
                    int rangeStop = range.length > 1 ? Utils.parseInt(range[1], -1) : -1;

                    // -1 on either side means no bound; otherwise the bound must be positive and
                    // is inclusive. With token "10-20", house 15 passes 10 <= 15 <= 20 and returns
                    // this pair's index, while house 21 fails. Token "0-20" never matches, because
                    // a start of 0 is neither -1 nor positive.
                    if ((rangeStart == -1 || rangeStart > 0 && rangeStart <= house)
                            && (rangeStop == -1 || rangeStop > 0 && house <= rangeStop)) {
                        return indexData[0];
                    }
                }
            }
        }

        // Определение индекса подключённым плагином
        Collection<GetIndexPoint> pluginsImpls = BGPluginManagerServer.getManager().getInvokeables(GetIndexPoint.class, true);
        // More than one registered GetIndexPoint is reported to the user as a configuration error
        // instead of one being picked.
        if (pluginsImpls.size() > 1) {
            throw new BGMessageException("Более одного плагина подключено к интерфейсу выдачи индекса дома");
        }

        GetIndexPoint finder = null;
        if (pluginsImpls.size() == 1) {
            finder = pluginsImpls.iterator().next();
        }
        if (finder != null) {
            // Only reached with a house number of at least 1. An empty answer from the plugin
            // falls through to the null result.
            index = finder.getIndex(getConnection(), streetId, house, frac);
            if (!Utils.isEmptyString(index)) {
                return index;
            }
        }

        return null;
    }

    /**
     * Houses have no Directory field, so reads go straight to the DAO without tryReturn.
     */
    @Override
    public House houseGet(int id) throws BGException {
        return houseDao.get(id);
    }

    /**
     * Builds HouseData from the stored house, then adds extra fields from configuration. The setup
     * key address.<house type> lists the parameter names, and each value comes from the parameters
     * stored for this house id, with an empty string when absent.
     */
    @Override
    public HouseData houseDataGet(int id) throws BGException {
        HouseData houseData = new HouseData(houseDao.get(id));

        // загрузить доп.параметры
        Setup setup = Setup.getSetup();
        String paramString = "address." + AddressEntityType.HOUSE.getType();
        List<String> paramList = Utils.toList(setup.get(paramString, null));
        Map<String, String> paramMap = parameterDao.getAddressParams(AddressEntityType.HOUSE.getTableName(), id);

        List<KeyValue> configParams = new ArrayList<>();
        // floorRange and entranceRange go to their own HouseData fields. Every other name becomes
        // a KeyValue keyed by its configured title from address.<type>.<name>.title rather than by
        // its name, with an empty title when unset.
        for (String paramName : paramList) {
            if ("floorRange".equals(paramName)) {
                houseData.setFloorRange(paramMap.getOrDefault(paramName, ""));
            } else if ("entranceRange".equals(paramName)) {
                houseData.setEntranceRange(paramMap.getOrDefault(paramName, ""));
            } else {
                configParams.add(new KeyValue(
                        setup.get(paramString + "." + paramName + ".title", ""),
                        paramMap.getOrDefault(paramName, "")));
            }

        }
        houseData.setParams(configParams);

        return houseData;
    }

    /**
     * All filtering and paging are left to the DAO.
     */
    @Override
    public List<House> houseList(int cityId, int areaId, int streetId, int quarterId, int house, String frac, Page page) throws BGException {
        return houseDao.list(cityId, areaId, streetId, quarterId, house, frac, page);
    }

    /**
     * Any failure from the DAO, checked or not, reaches the caller as BGException. The id is read
     * after the update, so a new house returns whatever id the DAO left on the bean.
     */
    @Override
    public int houseUpdate(House house) throws BGException {
        try {
            houseDao.update(house);
            return house.getId();
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    @Override
    public void houseDelete(int id) throws BGException {
        try {
            houseDao.delete(id);
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Returns the address under key "0" first, then one entry for each format key in the setup
     * value addrs.format.list that passes the filter below. The same attrAddress gets its format
     * key overwritten for each entry, so on return it holds the last key used. The house is read
     * once; later entries get an empty title when it is null.
     */
    @Override
    public List<KeyValue> addressFormat(EntityAttrAddress attrAddress, EntityType entityType) throws BGException {
        List<KeyValue> result = new ArrayList<>();
        Setup setup = context.getSetup();
        AddressUtils addressUtils = new AddressUtils(context);
        House house = houseGet(attrAddress.getHouseId());

        attrAddress.setFormatKey("0");
        result.add(new KeyValue("0", addressUtils.getAddress(setup, house, attrAddress)));

        String sortOrder = setup.get("addrs.format.list", null);
        if (sortOrder != null) {
            // Only the whole string is trimmed, so spaces around individual items stay part of
            // them and stop them matching cp or op keys.
            String[] sortOrderValues = sortOrder.trim().split(";");
            String cp = "cp" + attrAddress.getEntitySpecAttrId();
            String op = "op" + attrAddress.getEntitySpecAttrId();
            for (String item : sortOrderValues) {
                // && binds tighter than ||. An item passes when it does not start with cp, or when
                // it is exactly cp<attr id> and the entity is not an object parameter; the inner
                // test does the same for op and contract parameters. With attr id 7 and a
                // CONTRACT_PARAMETER entity, only "a" and "cp7" survive from "a;cp7;cp3;op7".
                if (!item.startsWith("cp") || entityType != EntityType.OBJECT_PARAMETER && item.equals(cp)) {
                    if (!item.startsWith("op") || entityType != EntityType.CONTRACT_PARAMETER && item.equals(op)) {
                        attrAddress.setFormatKey(item);
                        String title = house != null ? addressUtils.getAddress(setup, house, attrAddress) : "";
                        result.add(new KeyValue(item, title));
                    }
                }
            }
        }

        return result;
    }

    /**
     * Turns a title into a %-wildcard pattern: mode "start" gives "abc%", "end" gives "%abc",
     * "subs" or null gives "%abc%", and any other mode gives "abc" unchanged. A null or empty
     * title yields an empty mask whatever the mode.
     */
    private String getMask(String searchText, String searchMode) {
        StringBuilder mask = new StringBuilder();
        if (searchText != null && !searchText.isEmpty()) {
            if (searchMode == null || "subs".equals(searchMode) || "end".equals(searchMode)) {
                mask.append('%');
            }
            mask.append(searchText);
            if (searchMode == null || "subs".equals(searchMode) || "start".equals(searchMode)) {
                mask.append('%');
            }
        }
        return mask.toString();
    }

    /**
     * A lighter variant of postIndexGet: it returns an empty string instead of null and skips the
     * boxIndexRange parameter, so only the street index and a single GetIndexPoint plugin are
     * consulted. With no plugin, any street without its own index gives "".
     */
    @Override
    public String houseIndexGet(int streetId, String houseAndFrac, int house, String frac) throws BGException, BGMessageException {
        // Если не указана улица, то не определяем индекс
        if (streetId == -1) {
            return "";
        }

        // Если у улицы задан индекс, то он возвращается в любом случае
        String index = streetDao.getPostIndex(streetId);
        if (!Utils.isEmptyString(index)) {
            return index;
        }

        // Определение индекса подключённым плагином
        Collection<GetIndexPoint> pluginsImpls = BGPluginManagerServer.getManager().getInvokeables(GetIndexPoint.class, true);
        if (pluginsImpls.size() > 1) {
            throw new BGMessageException("Более одного плагина подключено к интерфейсу выдачи индекса дома");
        }

        GetIndexPoint finder = null;

        if (pluginsImpls.size() == 1) {
            finder = pluginsImpls.iterator().next();
        }
        if (finder != null) {
            int houseNumber = -1;
            String houseFrac = null;
            // Parsing happens only when a plugin exists, and explicit arguments win: a house above
            // 0 and a non-null frac are kept, and the parsed values fill only the gaps.
            // houseAndFrac "15/2" with house 0 and frac null calls the plugin with 15 and "/2".
            // The fallback here is 0, not -1, and the house is not range-checked, so the plugin
            // may receive 0 or -1.
            if (houseAndFrac != null) {
                StringBuilder digits = new StringBuilder();
                char ch;
                for (int i = 0; i < houseAndFrac.length(); i++) {
                    ch = houseAndFrac.charAt(i);
                    if (!Character.isDigit(ch)) {
                        houseFrac = houseAndFrac.substring(i);
                        break;
                    } else {
                        digits.append(ch);
                    }
                }
                houseNumber = Utils.parseInt(digits.toString(), 0);
            }

            house = (house > 0) ? house : houseNumber;
            frac = frac != null ? frac : houseFrac;

            index = finder.getIndex(getConnection(), streetId, house, frac);
            if (!Utils.isEmptyString(index)) {
                return index;
            }
        }

        return "";
    }

    /**
     * Rejects a null type, a record id below 1 or a null list up front. Each parameter is then
     * saved on its own; a failing one is logged and skipped, so the rest are still written and the
     * caller sees no error.
     */
    @Override
    public void extraParamsUpdate(AddressEntityType addressEntityType, int recordId, List<KeyValue> params) throws BGException, BGMessageException {
        if (addressEntityType == null || recordId < 1 || params == null) {
            throw new BGIllegalArgumentException();
        }
        String tableId = addressEntityType.getTableName();
        params.forEach(param -> {
            try {
                parameterDao.updateAddressParams(tableId, recordId, param.getKey(), param.getValue());
            } catch (Exception ex) {
                logError(ex);
            }
        });
    }

    /**
     * Builds a generic editing view of one record. The DAO for the chosen level supplies the
     * title, plus prefix and suffix where the bean has them, and loadAddressEntityParams then adds
     * the configured extra parameters. A null type throws NullPointerException at once.
     */
    @Override
    public AddressEntityData addressEntityDataGet(AddressEntityType addressEntityType, int recordId) throws Exception {
        Objects.requireNonNull(addressEntityType);
        AddressEntityData addressEntityData = new AddressEntityData();
        addressEntityData.setAddressEntityType(addressEntityType);
        addressEntityData.setRecordId(recordId);
        Object entity = null;
        switch (addressEntityType) {
            case COUNTRY -> entity = countryDao.get(recordId);
            case CITY -> entity = cityDao.get(recordId);
            case STREET -> entity = streetDao.get(recordId);
            case AREA -> entity = areaDao.get(recordId);
            case QUARTER -> entity = quarterDao.get(recordId);
            // A house has no single title, so its number with frac becomes the title through an
            // IdTitle. The other house fields travel as string parameters under fixed keys that
            // addressEntityDataUpdate reads back. A house id that finds nothing leaves the title
            // unset but still gets the configured parameters.
            case HOUSE -> {
                House house = houseDao.get(recordId);
                if (house != null) {
                    entity = new IdTitle(0, house.getHouseFrac());

                    addressEntityData.addEntityParameter("postIndex", house.getPostIndex());
                    addressEntityData.addEntityParameter("areaId", String.valueOf(house.getArea().getId()));
                    addressEntityData.addEntityParameter("quarterId", String.valueOf(house.getQuarter().getId()));
                    addressEntityData.addEntityParameter("amount", String.valueOf(house.getAmount()));
                    addressEntityData.addEntityParameter("podCount", String.valueOf(house.getPodCount()));
                    addressEntityData.addEntityParameter("comment", house.getComment());

                    // Coordinates are added only when a stored row exists; no plugin lookup is
                    // made here.
                    HouseCoordinates coordinates = getCoordinatesByHouse(recordId);
                    if (coordinates != null) {
                        addressEntityData.addEntityParameter("latitude", String.valueOf(coordinates.getLatitude()));
                        addressEntityData.addEntityParameter("longitude", String.valueOf(coordinates.getLongitude()));
                    }
                }
            }
        }
        // Null titles, prefixes and suffixes are stored as empty strings.
        if (entity instanceof IdTitle idTitle) {
            addressEntityData.setTitle(idTitle.getTitle() != null ? idTitle.getTitle() : "");
        }
        if (entity instanceof AddressPrefixSuffix prefixSuffix) {
            addressEntityData.setTitlePrefix(prefixSuffix.getTitlePrefix() != null ? prefixSuffix.getTitlePrefix() : "");
            addressEntityData.setTitleSuffix(prefixSuffix.getTitleSuffix() != null ? prefixSuffix.getTitleSuffix() : "");
        }

        loadAddressEntityParams(addressEntityData);
        return addressEntityData;
    }

    /**
     * Adds one AddressEntityParam for each name listed under the setup key address.<type>. Title
     * and type come from address.<type>.<name>.title and .type and stay null when unset; the value
     * is the stored one or an empty string. The entries go into the list returned by
     * getConfigParams.
     */
    private void loadAddressEntityParams(AddressEntityData addressEntityData) {
        Setup setup = Setup.getSetup();
        AddressEntityType entityType = addressEntityData.getAddressEntityType();
        String paramString = "address." + entityType.getType();
        List<String> paramList = Utils.toList(setup.get(paramString, null));
        Map<String, String> paramMap = parameterDao.getAddressParams(entityType.getTableName(), addressEntityData.getRecordId());

        List<AddressEntityParam> configParams = addressEntityData.getConfigParams();
        for (String paramName : paramList) {
            AddressEntityParam param = new AddressEntityParam()
                    .setId(paramName)
                    .setTitle(setup.get(paramString + "." + paramName + ".title", null))
                    .setType(setup.get(paramString + "." + paramName + ".type", null))
                    .setValue(paramMap.getOrDefault(paramName, ""));
            configParams.add(param);
        }

        // поле по умолчанию для дома
        if (addressEntityData.getAddressEntityType() == AddressEntityType.HOUSE
                && paramList.stream()
                .filter(item -> item.equals("entranceRange"))
                .findFirst()
                .isEmpty()
        ) {
            AddressEntityParam param = new AddressEntityParam()
                    .setId("entranceRange")
                    .setTitle(setup.get(paramString + ".entranceRange.title", "Диапазон подъездов"))
                    .setType(setup.get(paramString + ".entranceRange.type", "string"))
                    .setValue(paramMap.getOrDefault("entranceRange", ""));
            configParams.add(param);
        }
    }

    /**
     * Creates or updates one record of any level. A recordId above 0 loads the current bean and
     * copies it with from, so fields not edited here survive; otherwise a new bean is attached to
     * getParentId. The save must come before updateAddressParams, because the id written back into
     * addressEntityData keys the parameters. An event with the old bean, null for a new record,
     * and the new bean follows. Anything thrown inside is rethrown wrapped in BGException.
     */
    @Override
    public void addressEntityDataUpdate(AddressEntityData addressEntityData) throws BGException, BGMessageException {
        Objects.requireNonNull(addressEntityData);

        try {
            Setup setup = Setup.getSetup();
            switch (addressEntityData.getAddressEntityType()) {
                case COUNTRY -> {
                    Country oldCountry = null;
                    Country newCountry = null;
                    if (addressEntityData.getRecordId() > 0) {
                        oldCountry = (Country) countryDao.get(addressEntityData.getRecordId());
                        newCountry = Country.from(oldCountry);
                    } else {
                        newCountry = new Country();
                    }
                    // A country takes only the title; any prefix or suffix in the request is not
                    // applied.
                    newCountry.setTitle(addressEntityData.getTitle());
                    countryDao.update(newCountry);
                    addressEntityData.setRecordId(newCountry.getId());

                    updateAddressParams(addressEntityData, parameterDao);

                    EventProcessor.getInstance().publish(
                            new CountryModifiedEvent(0, userId, oldCountry, newCountry)
                    );
                }
                case CITY -> {
                    City oldCity = null;
                    City newCity = null;
                    if (addressEntityData.getRecordId() > 0) {
                        oldCity = (City) cityDao.get(addressEntityData.getRecordId());
                        newCity = City.from(oldCity);
                    } else {
                        newCity = new City().setCountryId(addressEntityData.getParentId());
                    }
                    // Every saved city gets position index 1. Null prefix and suffix become empty
                    // strings here, while the area and quarter branches pass them on as given.
                    newCity.setPositionIndex(1)
                            .setTitlePrefix(Utils.maskNull(addressEntityData.getTitlePrefix(), ""))
                            .setTitle(addressEntityData.getTitle())
                            .setTitleSuffix(Utils.maskNull(addressEntityData.getTitleSuffix(), ""));

                    cityDao.update(newCity);
                    addressEntityData.setRecordId(newCity.getId());

                    updateAddressParams(addressEntityData, parameterDao);

                    EventProcessor.getInstance().publish(
                            new CityModifiedEvent(0, userId, oldCity, newCity)
                    );

                    // After the event, the entity-side AddressUtils is given the city id. The
                    // street, area and quarter branches do the same; country and house do not.
                    ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.onUpdateAddressCity(setup, newCity.getId());
                }
                case STREET -> {
                    Street oldStreet = null;
                    Street newStreet = null;
                    if (addressEntityData.getRecordId() > 0) {
                        oldStreet = (Street) streetDao.get(addressEntityData.getRecordId());
                        newStreet = Street.from(oldStreet);
                    } else {
                        newStreet = new Street().setCityId(addressEntityData.getParentId());
                    }
                    newStreet.setTitlePrefix(Utils.maskNull(addressEntityData.getTitlePrefix(), ""))
                            .setTitle(addressEntityData.getTitle())
                            .setTitleSuffix(Utils.maskNull(addressEntityData.getTitleSuffix(), ""));

                    streetDao.update(newStreet);
                    addressEntityData.setRecordId(newStreet.getId());

                    updateAddressParams(addressEntityData, parameterDao);

                    EventProcessor.getInstance().publish(
                            new StreetModifiedEvent(0, userId, oldStreet, newStreet)
                    );

                    ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.onUpdateAddressStreet(setup, newStreet.getId());
                }
                case AREA -> {
                    Area oldArea = null;
                    Area newArea = null;
                    if (addressEntityData.getRecordId() > 0) {
                        oldArea = (Area) areaDao.get(addressEntityData.getRecordId());
                        newArea = Area.from(oldArea);
                    } else {
                        newArea = new Area().setCityId(addressEntityData.getParentId());
                    }
                    newArea.setTitlePrefix(addressEntityData.getTitlePrefix())
                            .setTitle(addressEntityData.getTitle())
                            .setTitleSuffix(addressEntityData.getTitleSuffix());

                    areaDao.update(newArea);
                    addressEntityData.setRecordId(newArea.getId());

                    updateAddressParams(addressEntityData, parameterDao);

                    EventProcessor.getInstance().publish(
                            new AreaModifiedEvent(0, userId, oldArea, newArea)
                    );

                    ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.onUpdateAddressArea(setup, newArea.getId());
                }
                case QUARTER -> {
                    Quarter oldQuarter = null;
                    Quarter newQuarter = null;
                    if (addressEntityData.getRecordId() > 0) {
                        oldQuarter = (Quarter) quarterDao.get(addressEntityData.getRecordId());
                        newQuarter = Quarter.from(oldQuarter);
                    } else {
                        newQuarter = new Quarter().setCityId(addressEntityData.getParentId());
                    }
                    newQuarter.setTitlePrefix(addressEntityData.getTitlePrefix())
                            .setTitle(addressEntityData.getTitle())
                            .setTitleSuffix(addressEntityData.getTitleSuffix());

                    quarterDao.update(newQuarter);
                    addressEntityData.setRecordId(newQuarter.getId());

                    updateAddressParams(addressEntityData, parameterDao);

                    EventProcessor.getInstance().publish(
                            new QuarterModifiedEvent(0, userId, oldQuarter, newQuarter)
                    );

                    ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.onUpdateAddressQuarter(setup, newQuarter.getId());
                }
                // A new house is attached to the street given by getParentId; the parent is a
                // street here, not a city.
                case HOUSE -> {
                    House oldHouse = null;
                    House newHouse = null;
                    if (addressEntityData.getRecordId() > 0) {
                        oldHouse = houseDao.get(addressEntityData.getRecordId());
                        newHouse = House.from(oldHouse);
                    } else {
                        newHouse = new House()
                                .setStreet(new IdTitle().setId(addressEntityData.getParentId()));
                    }

                    // Area and quarter ids, amount and podCount default to 0 when missing or
                    // unreadable; cityId is parsed without an explicit fallback.
                    int areaId = Utils.parseInt(addressEntityData.getEntityParameter("areaId"), 0);
                    int quarterId = Utils.parseInt(addressEntityData.getEntityParameter("quarterId"), 0);

                    newHouse.setHouseAndFrac(addressEntityData.getTitle())
                            .setPostIndex(addressEntityData.getEntityParameter("postIndex"))
                            .setAmount(Utils.parseInt(addressEntityData.getEntityParameter("amount"), 0))
                            .setPodCount(Utils.parseInt(addressEntityData.getEntityParameter("podCount"), 0))
                            .setArea(new IdTitle().setId(areaId))
                            .setQuarter(new IdTitle().setId(quarterId))
                            .setComment(addressEntityData.getEntityParameter("comment"))
                            .setCityId(Utils.parseInt(addressEntityData.getEntityParameter("cityId")));

                    houseDao.update(newHouse);
                    addressEntityData.setRecordId(newHouse.getId());

                    // Coordinates are saved only when both parse to positive numbers, since
                    // saveCoordinates throws otherwise. An empty or zero pair leaves any stored
                    // coordinates as they are.
                    double latitude = Utils.parseDouble(addressEntityData.getEntityParameter("latitude"), 0.0);
                    double longitude = Utils.parseDouble(addressEntityData.getEntityParameter("longitude"), 0.0);
                    if (latitude > 0 && longitude > 0) {
                        saveCoordinates(new HouseCoordinates(addressEntityData.getRecordId(), latitude, longitude));
                    }

                    updateAddressParams(addressEntityData, parameterDao);

                    EventProcessor.getInstance().publish(
                            new HouseModifiedEvent(0, userId, oldHouse, newHouse)
                    );
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Writes every config parameter under the table of the entity type and the current recordId,
     * so it must run after the save has set that id.
     */
    private void updateAddressParams(AddressEntityData addressEntityData, ParameterDao parameterDao) throws BGException {
        for (AddressEntityParam param : addressEntityData.getConfigParams()) {
            parameterDao.updateAddressParams(
                    addressEntityData.getAddressEntityType().getTableName(),
                    addressEntityData.getRecordId(),
                    param.getId(), param.getValue()
            );
        }
    }

    /**
     * Refuses to delete a record that still has children: a country with cities, a city with
     * areas, quarters or streets, and a street, area or quarter with houses. Houses are deleted
     * without a check. Extra parameters are removed before the record itself. Each refusal is
     * thrown inside the try, so callers receive it wrapped in BGException.
     */
    @Override
    public void addressEntityDataDelete(AddressEntityType addressEntityType, int recordId) throws BGException, BGMessageException {
        try {
            switch (addressEntityType) {
                case COUNTRY -> {
                    if (cityDao.countryCityCount(recordId) > 0) {
                        throw new BGMessageException("Удаление не возможно, есть города, использующие этот параметр. Удалите сначала их.");
                    }
                    parameterDao.deleteExctraAddressParams(addressEntityType.getTableName(), Arrays.asList(recordId), null);
                    countryDao.delete(recordId);
                }
                case CITY -> {
                    if (areaDao.cityAreaCount(recordId) > 0) {
                        throw new BGMessageException("Удаление не возможно, есть районы, использующие этот параметр. Удалите сначала их.");
                    }
                    if (quarterDao.cityQuarterCount(recordId) > 0) {
                        throw new BGMessageException("Удаление не возможно, есть кварталы, использующие этот параметр. Удалите сначала их.");
                    }
                    if (streetDao.cityStreetCount(recordId) > 0) {
                        throw new BGMessageException("Удаление не возможно, есть улицы, использующие этот параметр. Удалите сначала их.");
                    }
                    parameterDao.deleteExctraAddressParams(addressEntityType.getTableName(), Arrays.asList(recordId), null);
                    cityDao.delete(recordId);
                }
                case STREET -> {
                    if (houseDao.streetHouseCount(recordId) > 0) {
                        throw new BGMessageException("Удаление не возможно, есть дома, использующие этот параметр. Удалите сначала их.");
                    }
                    parameterDao.deleteExctraAddressParams(addressEntityType.getTableName(), Arrays.asList(recordId), null);
                    streetDao.delete(recordId);
                }
                case AREA -> {
                    if (houseDao.areaHouseCount(recordId) > 0) {
                        throw new BGMessageException("Удаление не возможно, есть дома, использующие этот параметр. Удалите сначала их.");
                    }
                    parameterDao.deleteExctraAddressParams(addressEntityType.getTableName(), Arrays.asList(recordId), null);
                    areaDao.delete(recordId);
                }
                case QUARTER -> {
                    if (houseDao.quarterHouseCount(recordId) > 0) {
                        throw new BGMessageException("Удаление не возможно, есть дома, использующие этот параметр. Удалите сначала их.");
                    }
                    parameterDao.deleteExctraAddressParams(addressEntityType.getTableName(), Arrays.asList(recordId), null);
                    quarterDao.delete(recordId);
                }
                case HOUSE -> {
                    parameterDao.deleteExctraAddressParams(addressEntityType.getTableName(), Arrays.asList(recordId), null);
                    houseDao.delete(recordId);
                }
            }
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Does nothing, without error, for an id below 1 or a mode with no matching entity type.
     * Cities are imported under a country id column, and streets, areas and quarters under a city
     * id column. Houses use their own import into address_house, and a country type matches no
     * case and imports nothing.
     */
    @Override
    public void addressImport(int mode, int id, String data) throws BGException, BGMessageException {
        if (id < 1) {
            return;
        }
        Optional<AddressEntityType> addressEntityType = AddressEntityType.getAddressEntityTypeByCode(mode);
        if (addressEntityType.isEmpty()) {
            return;
        }
        Connection con = getConnection();
        switch (addressEntityType.get()) {
            case CITY ->
                    ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.importData(con, addressEntityType.get(), "country_id", id, data);
            case STREET, AREA, QUARTER ->
                    ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.importData(con, addressEntityType.get(), "cityid", id, data);
            case HOUSE ->
                    ru.seltevo.oss.kernel.entity.server.utils.AddressUtils.importHouseData(con, "address_house", id, data);
        }
    }


    /**
     * Returns id/title pairs for a picker: all countries, or the children of parentId for the
     * other levels. HOUSE, or any type without a case, yields an empty mutable list, unlike the
     * unmodifiable lists of the other branches.
     */
    @Override
    public List<IdTitle> addressEntityItems(AddressEntityType addressEntityType, int parentId) throws BGException, BGMessageException {
        Objects.requireNonNull(addressEntityType);
        return tryReturn(() -> {
            List<IdTitle> list = switch (addressEntityType) {
                case COUNTRY -> countryDao.directoryItems().stream()
                        .map(IdTitle::toIdTitle)
                        .toList();
                case CITY -> cityDao.list(parentId).stream()
                        .map(IdTitle::toIdTitle)
                        .toList();
                case STREET -> streetDao.list(parentId).stream()
                        .map(IdTitle::toIdTitle)
                        .toList();
                case AREA -> areaDao.list(parentId).stream()
                        .map(IdTitle::toIdTitle)
                        .toList();
                case QUARTER -> quarterDao.list(parentId).stream()
                        .map(IdTitle::toIdTitle)
                        .toList();
                default -> new ArrayList<>();
            };
            return list;
        });
    }


    /**
     * True when the module cache holds the GAR plugin module under its fixed id.
     */
    @Override
    public boolean checkGarPluginInstalled() throws BGException, BGMessageException {
        return ModuleCache.getInstance().getInstalledModule("ru.seltevo.bgbilling.plugins.gar") != null;
    }

    /**
     * Requires a positive house id and strictly positive latitude and longitude. The negated form
     * !(x > 0) also rejects NaN, because every comparison with NaN is false. A new
     * HouseCoordinatesDao is created on each call.
     */
    @Override
    public void saveCoordinates(HouseCoordinates houseCoordinates) throws Exception {
        if (houseCoordinates.getHouseId() <= 0) {
            throw new BGException("Не указан id дома для сохранения координат");
        }
        if (!(houseCoordinates.getLatitude() > 0) || !(houseCoordinates.getLongitude() > 0)) {
            throw new BGException("Не корректно указаны или отсутствуют координаты для houseId=" + houseCoordinates.getHouseId());
        }
        new HouseCoordinatesDao(getConnection()).save(houseCoordinates);
    }

    @Override
    public HouseCoordinates getCoordinatesByHouse(int houseId) throws Exception {
        return new HouseCoordinatesDao(getConnection()).getCoordinatesByHouseId(houseId);
    }

    /**
     * Returns stored coordinates when present. Otherwise it asks the GAR plugin and saves the
     * answer, so a later call finds the stored row. Without the plugin installed it throws
     * BGException.
     */
    @Override
    public HouseCoordinates searchCoordinatesByHouseId(int houseId) throws Exception {
        HouseCoordinates coordinates = getCoordinatesByHouse(houseId);
        if (coordinates != null) {
            return coordinates;
        }

        BGInstalledModule garPlugin = ModuleCache.getInstance().getInstalledModule("ru.seltevo.bgbilling.plugins.gar");
        if (garPlugin == null) {
            throw new BGException("Не установлен плагин ГАР");
        }
        try {
            // The GAR service is reached only through reflection: its interface is loaded by name,
            // the instance comes from the context under the plugin's module id, and
            // getCoordinatesByAddress(int) is invoked with the house id, with its result read as a
            // JSON string.
            @SuppressWarnings("unchecked")
            Class<Object> clazz = (Class<Object>) Class.forName("ru.seltevo.bgbilling.plugins.gar.common.service.GarService");
            Object garServiceImpl = context.getService(clazz, garPlugin.getId());
            String result = (String) garServiceImpl.getClass().getMethod("getCoordinatesByAddress", int.class).invoke(garServiceImpl, houseId);
            JSONObject json = new JSONObject(result);
            // optDouble gives NaN for a missing key. A NaN coordinate is rejected by the
            // positive check in saveCoordinates.
            coordinates = new HouseCoordinates(houseId, json.optDouble("latitude"), json.optDouble("longitude"));
            // The save comes before the return, so a reply with missing or non-positive
            // coordinates ends in BGException instead of a returned value.
            saveCoordinates(coordinates);
            return coordinates;
        } catch (InvocationTargetException ite) {
            throw new BGException(ite.getTargetException().getMessage());
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            throw new BGException(e);
        }
    }
}
