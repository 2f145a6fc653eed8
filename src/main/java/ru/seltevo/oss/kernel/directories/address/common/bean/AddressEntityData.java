/*
 * Mutable bean exchanged with the address directory editor; every setter returns this so a record
 * can be built in one chain. The title and its prefix and suffix are kept as separate strings, the
 * named house fields travel as string entries of entityParameters, and configParams holds the
 * typed extra parameters.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Запись справочника адресов для редактора: вид и код записи (0 - новая), код родителя (страны
 * для города, города для района, квартала и улицы, улицы для дома), название с приставкой и
 * окончанием, поля дома по именам (postIndex, areaId, quarterId, amount, podCount, comment,
 * cityId, latitude, longitude) и дополнительные параметры.
 */
public class AddressEntityData {
    /**
     * The kind selects the table and which parent parentId refers to; null until set.
     */
    private AddressEntityType addressEntityType;
    private int recordId;
    private int parentId;
    private String title;
    private String titlePrefix;
    private String titleSuffix;
    /**
     * Starts as an empty mutable HashMap so addEntityParameter can be called at once; all values
     * are strings, so numbers such as latitude are carried as text.
     */
    private Map<String, String> entityParameters = new HashMap<>();
    private List<AddressEntityParam> configParams = new ArrayList<>();

    public AddressEntityType getAddressEntityType() {
        return addressEntityType;
    }

    public AddressEntityData setAddressEntityType(AddressEntityType addressEntityType) {
        this.addressEntityType = addressEntityType;
        return this;
    }

    public int getRecordId() {
        return recordId;
    }

    public AddressEntityData setRecordId(int recordId) {
        this.recordId = recordId;
        return this;
    }

    public int getParentId() {
        return parentId;
    }

    public AddressEntityData setParentId(int parentId) {
        this.parentId = parentId;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public AddressEntityData setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitlePrefix() {
        return titlePrefix;
    }

    public AddressEntityData setTitlePrefix(String titlePrefix) {
        this.titlePrefix = titlePrefix;
        return this;
    }

    public String getTitleSuffix() {
        return titleSuffix;
    }

    public AddressEntityData setTitleSuffix(String titleSuffix) {
        this.titleSuffix = titleSuffix;
        return this;
    }

    public Map<String, String> getEntityParameters() {
        return entityParameters;
    }

    /**
     * The map is stored as given, not copied, so addEntityParameter then writes into the caller's
     * map; with a null map both getEntityParameter and addEntityParameter throw
     * NullPointerException.
     */
    public AddressEntityData setEntityParameters(Map<String, String> entityParameters) {
        this.entityParameters = entityParameters;
        return this;
    }

    /**
     * Returns null both for an absent key and for a key stored with a null value.
     */
    public String getEntityParameter(String key) {
        return entityParameters.get(key);
    }

    /**
     * An existing key is overwritten, so the last value put wins.
     */
    public AddressEntityData addEntityParameter(String key, String value) {
        entityParameters.put(key, value);
        return this;
    }

    public List<AddressEntityParam> getConfigParams() {
        return configParams;
    }

    /**
     * Stored as given, like the parameter map.
     */
    public AddressEntityData setConfigParams(List<AddressEntityParam> configParams) {
        this.configParams = configParams;
        return this;
    }
}
