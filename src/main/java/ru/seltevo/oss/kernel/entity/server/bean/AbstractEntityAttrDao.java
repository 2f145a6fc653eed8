package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IndexHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrContract;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrText;

/**
 * DAO of an entity (a row of the table with an id column) whose attributes are stored in a table
 * per attribute type. The subclass reads the entity from a row ({@link #getFromRS(ResultSet,
 * boolean)}) and writes it ({@link #updateImpl(Id)}); database errors reach the caller as
 * {@link BGException}. The entity specifications (groups of attributes) and the attribute
 * specifications come from the directories the subclass gives; the storage description says, for
 * each attribute type, in which table and columns the values are kept. The names of the attribute
 * tables start with the prefix given to the constructor, for contracts "contract".
 */
public abstract class AbstractEntityAttrDao<T extends Id> extends AbstractDaoConstant implements AutoCloseable {
    /**
     * Contract parameters: the tables contract_parameter_type_1 (text) to _8 (contract), _phone_item
     * and _multilist_item, keyed by the contract id (cid) and the parameter id (pid).
     */
    protected static final EntityAttrSupport CONTRACT_SUPPORT = new EntityAttrSupport("cid", "pid")
            .add(EntitySpecAttrType.TEXT, (con, dao, prefix) -> new EntityAttrTextDao(con, dao, prefix + "_parameter_type_1", "val"))
            .add(EntitySpecAttrType.ADDRESS, (con, dao, prefix) -> new EntityAttrAddressColumnDao(con, dao, prefix + "_parameter_type_2", "hid", "address"))
            .add(EntitySpecAttrType.EMAIL, (con, dao, prefix) -> new EntityAttrEmailDao(con, dao, prefix + "_parameter_type_3", "email"))
            .add(EntitySpecAttrType.BOOLEAN, (con, dao, prefix) -> new EntityAttrBooleanDao(con, dao, prefix + "_parameter_type_5", "val"))
            .add(EntitySpecAttrType.DATE, (con, dao, prefix) -> new EntityAttrDateDao(con, dao, prefix + "_parameter_type_6", "val"))
            .add(EntitySpecAttrType.LIST, (con, dao, prefix) -> new EntityAttrListDao(con, dao, prefix + "_parameter_type_7", prefix + "_parameter_type_7_values"))
            .add(EntitySpecAttrType.CONTRACT, (con, dao, prefix) -> new EntityAttrContractDao(con, dao, prefix + "_parameter_type_8", "val", "contract"))
            .add(EntitySpecAttrType.PHONE, (con, dao, prefix) -> new EntityAttrPhoneDao(con, dao, prefix + "_parameter_type_phone_item"))
            .add(EntitySpecAttrType.MULTILIST, (con, dao, prefix) -> new EntityAttrMultiListDao(con, dao, prefix + "_parameter_type_multilist_item", prefix + "_parameter_type_multilist_values"));

    /**
     * Parameters of contract objects: the tables object_param_value_text, _address, _flag, _date
     * and _list (with the list values in object_param_list_values), keyed by the object id
     * (object_id) and the parameter id (param_id).
     */
    protected static final EntityAttrSupport CONTRACT_OBJECT_SUPPORT = new EntityAttrSupport("object_id", "param_id")
            .add(EntitySpecAttrType.TEXT, (con, dao, prefix) -> new EntityAttrTextDao(con, dao, prefix + "_param_value_text", "value"))
            .add(EntitySpecAttrType.ADDRESS, (con, dao, prefix) -> new EntityAttrAddressColumnDao(con, dao, prefix + "_param_value_address", "hid", "address"))
            .add(EntitySpecAttrType.BOOLEAN, (con, dao, prefix) -> new EntityAttrBooleanDao(con, dao, prefix + "_param_value_flag", "value"))
            .add(EntitySpecAttrType.DATE, (con, dao, prefix) -> new EntityAttrDateDao(con, dao, prefix + "_param_value_date", "value"))
            .add(EntitySpecAttrType.LIST, (con, dao, prefix) -> new EntityAttrListDao(con, dao, prefix + "_param_value_list", prefix + "_param_list_values"));

    /**
     * Class of the value of each attribute type that has a value.
     */
    private static final Map<EntitySpecAttrType, Class<? extends EntityAttr>> ATTR_CLASSES = new EnumMap<>(EntitySpecAttrType.class);

    /**
     * Attribute type searched by each filter class.
     */
    private static final Map<Class<? extends FilterEntityAttr>, EntitySpecAttrType> FILTER_TYPES = new HashMap<>();

    static {
        // Types without an entry here have no value: newEntityAttr returns null for them, and
        // getCheckedAttrDao rejects them.
        ATTR_CLASSES.put(EntitySpecAttrType.TEXT, EntityAttrText.class);
        ATTR_CLASSES.put(EntitySpecAttrType.ADDRESS, EntityAttrAddress.class);
        ATTR_CLASSES.put(EntitySpecAttrType.EMAIL, EntityAttrEmail.class);
        ATTR_CLASSES.put(EntitySpecAttrType.BOOLEAN, EntityAttrBoolean.class);
        ATTR_CLASSES.put(EntitySpecAttrType.DATE, EntityAttrDate.class);
        ATTR_CLASSES.put(EntitySpecAttrType.LIST, EntityAttrList.class);
        ATTR_CLASSES.put(EntitySpecAttrType.CONTRACT, EntityAttrContract.class);
        ATTR_CLASSES.put(EntitySpecAttrType.PHONE, EntityAttrPhone.class);
        ATTR_CLASSES.put(EntitySpecAttrType.MULTILIST, EntityAttrMultiList.class);

        // Lookup uses the exact filter class, so FilterEntityAttrMultiList needs its own entry
        // even though it extends FilterEntityAttrList. An unlisted subclass is rejected by list().
        FILTER_TYPES.put(FilterEntityAttrText.class, EntitySpecAttrType.TEXT);
        FILTER_TYPES.put(FilterEntityAttrAddress.class, EntitySpecAttrType.ADDRESS);
        FILTER_TYPES.put(FilterEntityAttrEmail.class, EntitySpecAttrType.EMAIL);
        FILTER_TYPES.put(FilterEntityAttrDate.class, EntitySpecAttrType.DATE);
        FILTER_TYPES.put(FilterEntityAttrList.class, EntitySpecAttrType.LIST);
        FILTER_TYPES.put(FilterEntityAttrPhone.class, EntitySpecAttrType.PHONE);
        FILTER_TYPES.put(FilterEntityAttrMultiList.class, EntitySpecAttrType.MULTILIST);
    }

    protected final int userId;

    protected Directory<? extends EntitySpec> entitySpecDirectory;

    protected Directory<? extends AbstractSpecAttr> entitySpecAttrDirectory;

    final EntityAttrSupport support;

    private final String attrTablePrefix;

    /**
     * Each type's storage is created on first use and reused for this DAO's lifetime, on its
     * connection. The map is unsynchronized, so share an instance between threads only with
     * outside locking.
     */
    private final Map<EntitySpecAttrType, EntityAttrDefaultDao<?>> attrDaos = new EnumMap<>(EntitySpecAttrType.class);

    /**
     * @param tableName       table of the entities
     * @param attrTablePrefix start of the names of the attribute tables
     * @param support         how the attributes are stored
     * @param moduleId        module, see {@link AbstractDaoConstant}
     * @param userId          user on whose behalf the DAO works
     */
    protected AbstractEntityAttrDao(Connection con, String tableName, String attrTablePrefix, EntityAttrSupport support, int moduleId, int userId) {
        super(con, tableName, moduleId);
        this.attrTablePrefix = attrTablePrefix;
        this.support = support;
        this.userId = userId;
    }

    /**
     * Directory of the entity specifications, each with the list of its attributes.
     */
    public abstract Directory<? extends EntitySpec> getEntitySpecDirectory() throws BGException;

    /**
     * Directory of the attribute specifications.
     */
    protected abstract Directory<? extends AbstractSpecAttr> getEntitySpecAttrDirectory() throws BGException;

    /**
     * The entity from the current row.
     *
     * @param loadAttributes load the attributes of the entity too, where the entity holds them
     */
    protected abstract T getFromRS(ResultSet rs, boolean loadAttributes) throws SQLException;

    /**
     * The entity from the current row, without its attributes.
     */
    protected T getFromRS(ResultSet rs) throws SQLException {
        return getFromRS(rs, false);
    }

    /**
     * Writes the entity: updates the row of an entity with an id greater than 0, otherwise inserts
     * a new row and gives its id to the entity.
     */
    protected abstract void updateImpl(T bean) throws BGException, SQLException;

    /**
     * The entity with the id, or null.
     */
    public T get(int id) throws BGException {
        // Loads the entity without its attributes, because get(String, Object...) reads the row
        // with getFromRS(rs).
        return get("id=?", id);
    }

    /**
     * The first entity that meets the condition where with the parameters params, or null.
     */
    public T get(String where, Object... params) throws BGException {
        // Parameters are bound in order to the ? marks of where.
        try (PreparedStatement ps = con.prepareStatement(sqlSelect(where, null) + " LIMIT 1")) {
            psSetParams(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? getFromRS(rs) : null;
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Writes the entity, see {@link #updateImpl(Id)}.
     */
    public void update(T bean) throws BGException {
        try {
            updateImpl(bean);
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * The entities that meet the condition where with the parameters params, in the order orderBy
     * (null - unordered).
     */
    protected List<T> list(String where, String orderBy, Object... params) throws BGException {
        // No page, join or attribute filters, and attributes are not loaded.
        return list(false, null, null, null, null, where, null, orderBy, params);
    }

    /**
     * Deletes the row of the entity.
     *
     * @return the number of deleted rows
     */
    public int delete(int id) throws Exception {
        // Only the entity row is deleted; this method does not touch the attribute tables.
        // SQLException is thrown unwrapped.
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + tableName + " WHERE id=?")) {
            ps.setInt(1, id);
            return ps.executeUpdate();
        }
    }

    /**
     * Values of the attributes of an entity specification, attribute id - value, in the order of
     * the specification; null when there is no such specification.
     *
     * @param withEmpty also give attributes that have no value, as empty values
     */
    protected Map<Integer, EntityAttr> getEntityAttributes(int entitySpecId, int entityId, boolean withEmpty) throws BGException {
        EntitySpec entitySpec;
        // BGException passes through unchanged, and any other exception from the directory is
        // wrapped, so callers see only BGException. The same pattern appears in
        // getAllEntityAttributes and getSpecAttr.
        try {
            entitySpec = getEntitySpecDirectory().getDirectoryItem(entitySpecId);
        } catch (BGException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new BGException(ex);
        }
        // Null for an unknown spec keeps it apart from a known spec with no values, which gives an
        // empty map.
        return entitySpec != null ? getEntityAttributes(entityId, entitySpec.getAttributeList(), withEmpty) : null;
    }

    /**
     * Values of all the attributes of an entity, attribute id - value, in the order of the
     * attribute directory.
     *
     * @param withEmpty also give attributes that have no value, as empty values
     */
    protected Map<Integer, EntityAttr> getAllEntityAttributes(int entityId, boolean withEmpty) throws BGException {
        try {
            return getEntityAttributes(entityId, getEntitySpecAttrDirectory().directoryItems(), withEmpty);
        } catch (BGException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    private Map<Integer, EntityAttr> getEntityAttributes(int entityId, List<? extends AbstractSpecAttr> specAttrs, boolean withEmpty) throws BGException {
        // A LinkedHashMap keeps the order of specAttrs. An attribute listed twice keeps its first
        // position.
        Map<Integer, EntityAttr> result = new LinkedHashMap<>();
        if (specAttrs == null) {
            return result;
        }
        for (AbstractSpecAttr specAttr : specAttrs) {
            // Types with no storage, such as a separator, or a type this entity does not store,
            // are skipped even when withEmpty is true.
            EntityAttrDefaultDao<?> attrDao = getAttrDao(specAttr.getType());
            if (attrDao == null) {
                continue;
            }
            // One query per attribute.
            EntityAttr attr = attrDao.get(entityId, specAttr.getId());
            if (attr == null && withEmpty) {
                // Can still be null for a type without a value class, so the null check below
                // stays.
                attr = newEntityAttr(specAttr, entityId);
            }
            if (attr != null) {
                result.put(specAttr.getId(), attr);
            }
        }
        return result;
    }

    /**
     * Values of the given attributes of an entity, attribute id - value; attributes without a
     * value are left out.
     */
    protected Map<Integer, EntityAttr> getEntityAttributes(int entityId, Set<Integer> entitySpecAttrIds) throws BGException {
        // A HashMap, so the order of the ids is not kept. A null set gives an empty map, and
        // unknown ids are silently left out.
        Map<Integer, EntityAttr> result = new HashMap<>();
        if (entitySpecAttrIds != null) {
            for (int entitySpecAttrId : entitySpecAttrIds) {
                EntityAttr attr = getEntityAttribute(entityId, entitySpecAttrId);
                if (attr != null) {
                    result.put(entitySpecAttrId, attr);
                }
            }
        }
        return result;
    }

    /**
     * Values of the given attributes of an entity as text ({@link EntityAttr#toString()}),
     * attribute id - text; attributes without a value are left out.
     */
    protected Map<Integer, String> getEntityValueForIds(int entityId, Set<Integer> entitySpecAttrIds) throws BGException {
        Map<Integer, String> result = new HashMap<>();
        // Attributes whose value has no text appear as "", not as missing entries.
        getEntityAttributes(entityId, entitySpecAttrIds).forEach((id, attr) -> result.put(id, attr.toString()));
        return result;
    }

    /**
     * Value of an attribute of an entity, or null when it has none or the attribute is unknown.
     */
    protected EntityAttr getEntityAttribute(int entityId, int entitySpecAttrId) throws BGException {
        // Null either for an unknown attribute id or for a type with no storage; the two cases are
        // not told apart.
        AbstractSpecAttr specAttr = getSpecAttr(entitySpecAttrId);
        EntityAttrDefaultDao<?> attrDao = specAttr != null ? getAttrDao(specAttr.getType()) : null;
        return attrDao != null ? attrDao.get(entityId, entitySpecAttrId) : null;
    }

    /**
     * Value of an attribute of an entity, see {@link #getEntityAttribute(int, int)}.
     */
    protected Optional<EntityAttr> optEntityAttribute(int entityId, int entitySpecAttrId) throws BGException {
        return Optional.ofNullable(getEntityAttribute(entityId, entitySpecAttrId));
    }

    /**
     * Checks that the attribute exists and that the value is of its type and can be stored.
     *
     * @throws BGException naming what is wrong
     */
    protected void checkEntityAttribute(EntityAttr entityAttr) throws BGException {
        // Runs the same checks as updateEntityAttribute without writing anything.
        getCheckedAttrDao(entityAttr);
    }

    /**
     * Stores the value of an attribute of an entity, after {@link #checkEntityAttribute(EntityAttr)}.
     *
     * @return true when the stored value changed
     */
    protected boolean updateEntityAttribute(int entityId, EntityAttr entityAttr) throws SQLException, BGException {
        // Failures: null value gives BGIllegalArgumentException. Unknown attribute id, a type
        // without a value, or a value of the wrong class gives BGMessageException.
        return getCheckedAttrDao(entityAttr).update(entityId, entityAttr);
    }

    /**
     * Stores the values of attributes of an entity, see {@link #updateEntityAttribute(int, EntityAttr)}.
     */
    protected void updateEntityAttributes(int entityId, Map<Integer, EntityAttr> entityAttributes) throws SQLException, BGException {
        // Map keys are ignored; each value's own attribute id decides where it is stored. The
        // first failure stops the loop, leaving earlier values written.
        for (EntityAttr entityAttr : entityAttributes.values()) {
            updateEntityAttribute(entityId, entityAttr);
        }
    }

    /**
     * Removes the value of an attribute of an entity.
     *
     * @return true when there was a value
     */
    protected boolean deleteEntityAttribute(int entityId, int entitySpecAttrId) throws BGException {
        // Unknown attribute or type without storage returns false instead of throwing, unlike
        // updateEntityAttribute.
        AbstractSpecAttr specAttr = getSpecAttr(entitySpecAttrId);
        EntityAttrDefaultDao<?> attrDao = specAttr != null ? getAttrDao(specAttr.getType()) : null;
        if (attrDao == null) {
            return false;
        }
        try {
            return attrDao.deleteImpl(entityId, entitySpecAttrId);
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Passes a change of an item of the address directory (its class and id) to the storage of
     * the address attributes, which rebuilds what it derives from the item, if anything.
     */
    public void onAddressUpdate(ServerContext context, Class<?> itemClass, int itemId) throws SQLException, BGException {
        // Does nothing for an entity whose storage description has no address storage.
        EntityAttrDefaultDao<?> attrDao = getAttrDao(EntitySpecAttrType.ADDRESS.getCode());
        if (attrDao != null) {
            attrDao.onUpdate(context, itemClass, itemId);
        }
    }

    /**
     * Entities of a page of the selection "SELECT what FROM table join WHERE where GROUP BY groupBy
     * ORDER BY orderBy"; the page gets the number of all the selected entities. Each attribute
     * filter further limits the selection to the entities whose attributes meet it.
     *
     * @param what    selected columns, null for all the columns of the table
     * @param join    joins after the table, or null
     * @param where   condition, or null
     * @param groupBy grouping, or null
     * @param orderBy order, or null
     * @param params  parameters of the where condition
     */
    protected List<T> list(boolean loadAttributes, Page page, String what, String join, List<FilterEntityAttr> entityFilter,
                           String where, String groupBy, String orderBy, Object... params) throws BGException {
        // A modifiable copy, because each filter's filterQuery appends its parameters. The where
        // parameters come first, matching their ? marks, which come before the filter subqueries.
        List<Object> queryParams = new ArrayList<>(Arrays.asList(params));
        // SQL_CALC_FOUND_ROWS lets the total ignore the page limit. The total is read after the
        // select.
        StringBuilder query = new StringBuilder("SELECT SQL_CALC_FOUND_ROWS ").append(what != null ? what : tableName + ".*")
                .append(" FROM ").append(tableName);
        if (Utils.notBlankString(join)) {
            query.append(" ").append(join);
        }
        // "true" keeps the query valid when there is no condition. The parentheses keep an OR in
        // where from escaping the ANDed filters: "a=1 OR b=2" becomes "(a=1 OR b=2) AND ...".
        query.append(" WHERE ").append(Utils.isBlankString(where) ? "true" : "(" + where + ")");
        if (entityFilter != null) {
            for (FilterEntityAttr filter : entityFilter) {
                // Rejected before any SQL runs: a null filter, an unregistered filter class, or a
                // type this entity has no storage for. For example, an e-mail filter on contract
                // objects is rejected, since their storage description has no e-mail.
                EntitySpecAttrType type = filter != null ? FILTER_TYPES.get(filter.getClass()) : null;
                EntityAttrDefaultDao<?> attrDao = type != null ? getAttrDao(type.getCode()) : null;
                if (attrDao == null) {
                    throw new BGIllegalArgumentException("Фильтр " + (filter != null ? filter.getClass().getSimpleName() : null) + " не поддерживается");
                }
                // Each filter adds "table.id IN (subquery)", so an entity must meet every filter.
                query.append(" AND ").append(tableName).append(".id IN (").append(attrDao.filterQuery(filter, queryParams)).append(")");
            }
        }
        if (Utils.notBlankString(groupBy)) {
            query.append(" GROUP BY ").append(groupBy);
        }
        if (Utils.notBlankString(orderBy)) {
            query.append(" ORDER BY ").append(orderBy);
        }
        query.append(Page.toSqlLimit(page));

        List<T> result = new ArrayList<>();
        try {
            try (PreparedStatement ps = con.prepareStatement(query.toString())) {
                psSetParams(ps, queryParams.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add(getFromRS(rs, loadAttributes));
                    }
                }
            }
            // Read on the same connection right after the select, so it reports that select's
            // total.
            Page.setRecordCount(page, ServerUtils.foundRows(con));
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
        return result;
    }

    /**
     * Sets the next parameter to the date when set is true.
     */
    protected void psSetDate(PreparedStatement ps, boolean set, IndexHolder index, Date date) throws SQLException {
        // The index advances only when set is true. Pass the same flag that decided whether the ?
        // was added, so later parameters stay aligned.
        if (set) {
            ps.setDate(index.getNext(), TimeUtils.convertDateToSqlDate(date));
        }
    }

    /**
     * Sets the next parameter to the string when set is true.
     */
    protected void psSetString(PreparedStatement ps, boolean set, IndexHolder index, String value) throws SQLException {
        // As in psSetDate: the index moves only when set is true.
        if (set) {
            ps.setString(index.getNext(), value);
        }
    }

    /**
     * Gives the page the number of rows of the (temporary) table.
     */
    protected void setPageRecordCount(String table, Page page) throws SQLException {
        // Counts every row of the table, so fill the temporary table with exactly the selection
        // first.
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            if (rs.next()) {
                Page.setRecordCount(page, rs.getInt(1));
            }
        }
    }

    protected void dropTemporaryTable(String table) throws SQLException {
        try (Statement st = con.createStatement()) {
            // IF EXISTS makes the call harmless when the table was never created.
            st.executeUpdate("DROP TEMPORARY TABLE IF EXISTS " + table);
        }
    }

    /**
     * The DAO works on the caller's connection and holds no resources of its own, so there is
     * nothing to close; the owner of the connection closes it.
     */
    @Override
    public void close() throws BGException {
    }

    private AbstractSpecAttr getSpecAttr(int entitySpecAttrId) throws BGException {
        try {
            return getEntitySpecAttrDirectory().getDirectoryItem(entitySpecAttrId);
        } catch (BGException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Storage of the attributes of a type, or null when the type has no value or this entity
     * does not store it.
     */
    private EntityAttrDefaultDao<?> getAttrDao(int type) {
        // An unknown stored code gives null, so its attributes are skipped rather than failing.
        EntitySpecAttrType attrType = EntitySpecAttrType.optEntitySpecAttrType(type).orElse(null);
        if (attrType == null) {
            return null;
        }
        // A null from the mapping function stores nothing, so an unsupported type is looked up
        // again on each call. Supported types are created only once.
        return attrDaos.computeIfAbsent(attrType, a -> {
            EntityAttrSupport.Factory factory = support.factories.get(a);
            return factory != null ? factory.create(con, this, attrTablePrefix) : null;
        });
    }

    private EntityAttrDefaultDao<?> getCheckedAttrDao(EntityAttr entityAttr) throws BGException {
        if (entityAttr == null) {
            throw new BGIllegalArgumentException("entityAttr==null");
        }
        AbstractSpecAttr specAttr = getSpecAttr(entityAttr.getEntitySpecAttrId());
        if (specAttr == null) {
            throw new BGMessageException("Атрибут с кодом " + entityAttr.getEntitySpecAttrId() + " не найден");
        }
        EntityAttrDefaultDao<?> attrDao = getAttrDao(specAttr.getType());
        // Both are needed: storage from the storage description and a class from ATTR_CLASSES. A
        // type lacking either cannot be written.
        Class<? extends EntityAttr> attrClass = EntitySpecAttrType.optEntitySpecAttrType(specAttr.getType()).map(ATTR_CLASSES::get).orElse(null);
        if (attrDao == null || attrClass == null) {
            throw new BGMessageException("Атрибут \"" + specAttr.getTitle() + "\" не имеет значения");
        }
        // isInstance also accepts subclasses of the value class.
        if (!attrClass.isInstance(entityAttr)) {
            throw new BGMessageException("Значение не соответствует типу атрибута \"" + specAttr.getTitle() + "\"");
        }
        return attrDao;
    }

    /**
     * Empty value of the attribute.
     */
    private static EntityAttr newEntityAttr(AbstractSpecAttr specAttr, int entityId) throws BGException {
        // The value class needs a public no-argument constructor. Otherwise getConstructor fails,
        // and the failure is wrapped in BGException.
        Class<? extends EntityAttr> attrClass = EntitySpecAttrType.optEntitySpecAttrType(specAttr.getType()).map(ATTR_CLASSES::get).orElse(null);
        if (attrClass == null) {
            return null;
        }
        try {
            EntityAttr result = attrClass.getConstructor().newInstance();
            // The empty value carries both ids, so it can be stored later as it is.
            result.setEntityId(entityId);
            result.setEntitySpecAttrId(specAttr.getId());
            return result;
        } catch (ReflectiveOperationException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * How the attributes of an entity are stored: the columns of the entity id and the attribute
     * id, and for each attribute type the storage of its values.
     */
    protected static final class EntityAttrSupport {
        /**
         * Creates the storage of a type for an entity DAO, given the attribute table prefix.
         */
        interface Factory {
            /**
             * Table names are the prefix plus a fixed suffix. Prefix "contract" with
             * "_parameter_type_1" gives contract_parameter_type_1.
             */
            EntityAttrDefaultDao<?> create(Connection con, AbstractEntityAttrDao<?> entityAttrDao, String attrTablePrefix);
        }

        /**
         * Column names: "cid" and "pid" for contracts, "object_id" and "param_id" for contract
         * objects.
         */
        final String idName;

        final String typeName;

        /**
         * One factory per type. Types absent here, such as servicing person and separator, have no
         * storage.
         */
        final Map<EntitySpecAttrType, Factory> factories = new EnumMap<>(EntitySpecAttrType.class);

        EntityAttrSupport(String idName, String typeName) {
            this.idName = idName;
            this.typeName = typeName;
        }

        /**
         * Returns this so supports can be built in one chained expression. Adding a type twice
         * keeps the later factory.
         */
        EntityAttrSupport add(EntitySpecAttrType type, Factory factory) {
            factories.put(type, factory);
            return this;
        }
    }
}
