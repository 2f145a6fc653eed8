/*
 * Fluent bean for a product specification that is also a tree node: getParentId and getChildren
 * implement Node. Most members only store and return fields. getModeId and getNPayServiceId
 * instead parse the data string afresh on each call, so a setData change shows up at once. The set
 * fields start as empty LinkedHashSet, so their getters return non-null sets in insertion order
 * unless a setter puts in null. Nothing here links children to parentId; the caller fills
 * children.
 */
package ru.seltevo.oss.systems.inventory.product.common.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Node;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Спецификация (вид) продукта: узел дерева продуктов модуля с периодом действия, режимами
 * активации и дополнительными данными в JSON (data).
 */
public class ProductSpec extends IdTitle implements Node<ProductSpec> {
    private int entityId;
    private int moduleId;
    private int parentId;
    private boolean periodic;
    private String identifier;
    /**
     * Starts empty rather than null and keeps insertion order; a setter may replace it with any
     * Set, or with null.
     */
    private Set<Integer> tariffIds = new LinkedHashSet<>();
    private Set<Integer> contractLabels = new LinkedHashSet<>();
    private String comment;
    private String description;
    private Date dateFrom;
    private Date dateTo;
    /**
     * depends and incompatible are stored ids only; nothing here keeps an id out of both sets.
     */
    private Set<Integer> depends = new LinkedHashSet<>();
    private Set<Integer> incompatible = new LinkedHashSet<>();
    private boolean hideForCustomer;
    private Set<Integer> hideForContractLabels = new LinkedHashSet<>();
    private int hideForContractGroupsMode;
    private boolean activationByCustomer;
    private boolean deactivationByCustomer;
    private boolean notRealtime;
    /**
     * priority and sort are stored as given; nothing in this class orders by them.
     */
    private int priority;
    private int sort;
    /**
     * Starts as an empty string, which dataJson reads as an empty object, so getModeId and
     * getNPayServiceId return 0 until data is set.
     */
    private String data = "";
    /**
     * Held apart from the activationModes key in data; nothing in this class keeps the two in
     * step.
     */
    private List<ProductSpecActivationMode> activationModeList = new ArrayList<>();
    private int entitySpecId;
    /**
     * Starts null, unlike the other collections here.
     */
    private Map<Integer, EntityAttr> entityAttributes;
    /**
     * Starts empty; the getter returns this list itself, so callers may add to it directly.
     */
    private List<ProductSpec> children = new ArrayList<>();

    /**
     * Overridden to return ProductSpec so setId and setTitle chain with the other setters.
     */
    @Override
    public ProductSpec setId(int id) {
        super.setId(id);
        return this;
    }

    @Override
    public ProductSpec setTitle(String title) {
        super.setTitle(title);
        return this;
    }

    public int getEntityId() {
        return entityId;
    }

    public ProductSpec setEntityId(int entityId) {
        this.entityId = entityId;
        return this;
    }

    public int getModuleId() {
        return moduleId;
    }

    public ProductSpec setModuleId(int moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    /**
     * Part of Node; returns the stored parentId as is.
     */
    @Override
    public int getParentId() {
        return parentId;
    }

    public ProductSpec setParentId(int parentId) {
        this.parentId = parentId;
        return this;
    }

    public boolean isPeriodic() {
        return periodic;
    }

    public ProductSpec setPeriodic(boolean periodic) {
        this.periodic = periodic;
        return this;
    }

    public String getIdentifier() {
        return identifier;
    }

    public ProductSpec setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public Set<Integer> getTariffIds() {
        return tariffIds;
    }

    public ProductSpec setTariffIds(Set<Integer> tariffIds) {
        this.tariffIds = tariffIds;
        return this;
    }

    public Set<Integer> getContractLabels() {
        return contractLabels;
    }

    public ProductSpec setContractLabels(Set<Integer> contractLabels) {
        this.contractLabels = contractLabels;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public ProductSpec setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ProductSpec setDescription(String description) {
        this.description = description;
        return this;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public ProductSpec setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
        return this;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public ProductSpec setDateTo(Date dateTo) {
        this.dateTo = dateTo;
        return this;
    }

    /**
     * Продукты, без которых этот продукт не подключается.
     */
    public Set<Integer> getDepends() {
        return depends;
    }

    public ProductSpec setDepends(Set<Integer> depends) {
        this.depends = depends;
        return this;
    }

    /**
     * Продукты, несовместимые с этим.
     */
    public Set<Integer> getIncompatible() {
        return incompatible;
    }

    public ProductSpec setIncompatible(Set<Integer> incompatible) {
        this.incompatible = incompatible;
        return this;
    }

    public boolean isHideForCustomer() {
        return hideForCustomer;
    }

    public ProductSpec setHideForCustomer(boolean hideForCustomer) {
        this.hideForCustomer = hideForCustomer;
        return this;
    }

    public Set<Integer> getHideForContractLabels() {
        return hideForContractLabels;
    }

    public ProductSpec setHideForContractLabels(Set<Integer> hideForContractLabels) {
        this.hideForContractLabels = hideForContractLabels;
        return this;
    }

    public int getHideForContractGroupsMode() {
        return hideForContractGroupsMode;
    }

    public ProductSpec setHideForContractGroupsMode(int hideForContractGroupsMode) {
        this.hideForContractGroupsMode = hideForContractGroupsMode;
        return this;
    }

    public boolean isActivationByCustomer() {
        return activationByCustomer;
    }

    public ProductSpec setActivationByCustomer(boolean activationByCustomer) {
        this.activationByCustomer = activationByCustomer;
        return this;
    }

    public boolean isDeactivationByCustomer() {
        return deactivationByCustomer;
    }

    public ProductSpec setDeactivationByCustomer(boolean deactivationByCustomer) {
        this.deactivationByCustomer = deactivationByCustomer;
        return this;
    }

    public boolean isNotRealtime() {
        return notRealtime;
    }

    public ProductSpec setNotRealtime(boolean notRealtime) {
        this.notRealtime = notRealtime;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public ProductSpec setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * Порядок среди продуктов того же родителя.
     */
    public int getSort() {
        return sort;
    }

    public ProductSpec setSort(int sort) {
        this.sort = sort;
        return this;
    }

    /**
     * Дополнительные данные в JSON: режимы активации (activationModes), режим продукта (modeId) и
     * услуга модуля начислений для режима 1 (nPayServiceId).
     */
    public String getData() {
        return data;
    }

    public ProductSpec setData(String data) {
        this.data = data;
        return this;
    }

    /**
     * Режим продукта из data: 1 - услуги продукта ведёт модуль начислений (npay), 0 - сам продукт.
     */
    public int getModeId() {
        // optInt gives 0 when the key is absent or its value cannot be read as a number, so data
        // {"modeId":1} gives 1 and "" gives 0.
        return dataJson().optInt("modeId");
    }

    /**
     * Услуга модуля начислений, которую подключает продукт режима 1, из data.
     */
    public int getNPayServiceId() {
        // Same parsing as getModeId: data {"modeId":1,"nPayServiceId":12} gives 12, and data
        // without the key gives 0.
        return dataJson().optInt("nPayServiceId");
    }

    private JSONObject dataJson() {
        // Null or blank data yields an empty object instead of a parse error. Any other text must
        // be valid JSON, or the JSONObject constructor throws JSONException. The object is rebuilt
        // on every call and never cached.
        return data == null || data.isBlank() ? new JSONObject() : new JSONObject(data);
    }

    public List<ProductSpecActivationMode> getActivationModeList() {
        return activationModeList;
    }

    public ProductSpec setActivationModeList(List<ProductSpecActivationMode> activationModeList) {
        this.activationModeList = activationModeList;
        return this;
    }

    public int getEntitySpecId() {
        return entitySpecId;
    }

    public ProductSpec setEntitySpecId(int entitySpecId) {
        this.entitySpecId = entitySpecId;
        return this;
    }

    public Map<Integer, EntityAttr> getEntityAttributes() {
        return entityAttributes;
    }

    public ProductSpec setEntityAttributes(Map<Integer, EntityAttr> entityAttributes) {
        this.entityAttributes = entityAttributes;
        return this;
    }

    /**
     * Part of Node; returns the stored list itself, not a copy.
     */
    @Override
    public List<ProductSpec> getChildren() {
        return children;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be chained.
     */
    public void setChildren(List<ProductSpec> children) {
        this.children = children;
    }
}
