/*
 * Reads and writes billing contracts and their typed parameters over the JDBC connection held by
 * the inherited entity-attribute DAO, and uses the acting user id for change logs and events.
 * Parameter reads go through the base class and are narrowed by type into Optionals. Each
 * parameter search builds a session temporary table of matching contracts, reads one page of it,
 * counts its rows and then drops it. The general contract list builds a WHERE text whose
 * positional values must follow placeholder order. Creation from a pattern, sub-contract linking
 * and closing chain several inserts, balance recalculations and event requests on that one
 * connection, and createFromPattern commits it once before it inserts.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.bean.ContractScriptManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebMenuDao;
import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractCreateData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractFace;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.enums.ContractMode;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.dto.ContractSearchDto;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffGroupDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.util.BalanceUtils;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.kernel.directory.api.server.dao.ContractCommentPatternDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCloseEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCreateEvent;
import ru.seltevo.bgbilling.kernel.generator.server.bean.BGGeneratorDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IndexHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.entity.common.bean.AbstractSpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrText;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityAttrDao;

public class ContractDao
    extends AbstractEntityAttrDao<Contract>
{
    /**
     * Message text for a duplicate title. createFromPattern throws it as a BGMessageException, and
     * its catch block compares the exception message with this text to decide whether the
     * attempted title is removed from the pattern DAO's list of last titles.
     */
    public static final String MESSAGE_ABOUT_DUPLICATE = "Договор с таким именем уже существует!";

    /**
     * Runs once when the class loads and creates an anonymous AddressItemModifiedEventListener
     * whose newDao builds a ContractDao from the context's connection and user id. Any Throwable,
     * including one thrown while the listener is constructed, is only logged, so loading this
     * class still succeeds.
     */
    static
    {
        try
        {
            new AddressItemModifiedEventListener()
            {

                @Override
                protected AbstractEntityAttrDao<?> newDao(ServerContext context)
                {
                    return new ContractDao(context.getConnection(), context.getUserId());
                }
            };
        }
        catch (Throwable ex)
        {
            BGLogger.error(ex);
        }
    }

    /**
     * Passes the name "contract" to the base DAO together with the connection and the acting user
     * id. userId is later written into parameter logs, mode and face logs, and published events.
     */
    public ContractDao(Connection con, int userId)
    {
        super(con, "contract", "contract", CONTRACT_SUPPORT, 0, userId);
    }

    @Override
    public Directory<? extends EntitySpec> getEntitySpecDirectory() throws BGException
    {
        // Built on first use and then cached in the inherited field, so later calls on the same
        // DAO reuse one unmodifiable directory of parameter groups.
        if (entitySpecDirectory == null)
        {
            entitySpecDirectory = ServerDirectoryFactory.newUnmodifiableDirectory(ContractParameterGroup.class, con, 0, true);
        }
        return entitySpecDirectory;
    }

    @Override
    protected Directory<? extends AbstractSpecAttr> getEntitySpecAttrDirectory() throws BGException
    {
        if (entitySpecAttrDirectory == null)
        {
            // Same lazy caching as the group directory, here for the attributes that belong to the
            // groups.
            entitySpecAttrDirectory = ServerDirectoryFactory.newUnmodifiableDirectory(ContractParameterGroupAttr.class, con, 0, true);
        }
        return entitySpecAttrDirectory;
    }

    /**
     * Maps one contract row column by column. loadAttributes is not read, so no parameters are
     * loaded here. The scid column becomes the super contract id: this class keeps it at 0 for an
     * independent contract, at -1 for a contract that has subs, and at the super's id for a
     * sub-contract. title_pattern_id becomes the comment pattern id.
     */
    @Override
    protected Contract getFromRS(
        ResultSet rs,
        boolean loadAttributes) throws SQLException
    {
        return new Contract().setId(rs.getInt("id")).setTitle(rs.getString("title")).setPassword(rs.getString("pswd"))
            .setComment(rs.getString("comment")).setBalanceMode(rs.getByte("mode")).setBalanceLimit(rs.getBigDecimal("closesumma"))
            .setGroups(rs.getLong("gr")).setPersonType(rs.getByte("fc")).setParamGroupId(rs.getInt("pgid"))
            .setDateFrom(rs.getDate("date1")).setDateTo(rs.getDate("date2")).setHidden(rs.getBoolean("del"))
            .setSuperContractId(rs.getInt("scid")).setDependSubList(rs.getString("sub_list")).setBalanceSubMode(rs.getByte("sub_mode"))
            .setStatus(rs.getByte("status")).setCommentPatternId(rs.getInt("title_pattern_id")).setStatusTimeChange(rs.getDate("status_date"))
            .setDomainId(rs.getInt("domainId"));
    }

    /**
     * Добавление/обновление параметра определенного договора
     */
    public boolean updateContractParameter(int contractId, EntityAttr entityAttr)
        throws BGException
    {
        try
        {
            // The ContractParameterManager log call runs only when the base update reports that
            // the stored value changed, so saving an identical value writes no log entry.
            boolean changed = super.updateEntityAttribute(contractId, entityAttr);
            if (changed)
            {
                new ContractParameterManager(con).logParameterValue(contractId, entityAttr.getEntitySpecAttrId(), userId);
            }
            return changed;
        }
        catch (BGException e)
        {
            // Rethrown as is, so a BGException is not wrapped a second time by the generic catch
            // below; every other failure becomes a BGException.
            throw e;
        }
        catch (Exception e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Удаление параметра из договора
     */
    public boolean deleteContractParameter(int entityId, int entitySpecAttrId)
        throws BGException
    {
        // The delete runs outside the try, so its own errors propagate as the base method throws
        // them. Only a failure of the log write below is wrapped in BGException.
        boolean deleted = super.deleteEntityAttribute(entityId, entitySpecAttrId);
        try
        {
            if (deleted)
            {
                // A removal is logged the same way as an update, using the attribute id of the
                // deleted parameter.
                new ContractParameterManager(con).logParameterValue(entityId, entitySpecAttrId, userId);
            }
        }
        catch (Exception e)
        {
            throw new BGException(e);
        }
        return deleted;
    }

    /**
     * Добавление/обновление параметров определенного договора
     */
    @Deprecated
    public void updateContractParameters(int contractId, Map<Integer, EntityAttr> entityAttributes)
            throws BGException
    {
        try
        {
            // Bulk update through the base class. Unlike updateContractParameter, this path makes
            // no ContractParameterManager log call.
            super.updateEntityAttributes(contractId, entityAttributes);
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Получение параметров определенного договора в определенной группе параметров
     */
    public Map<Integer, EntityAttr> getContractParameters(final int contractId, final int paramGroupId)
            throws Exception
    {
        Map<Integer, EntityAttr> result;
        // A positive group id limits the result to that group's attributes; zero or a negative id
        // returns every attribute the contract has.
        if (paramGroupId > 0)
        {
            result = super.getEntityAttributes(paramGroupId, contractId, false);
        }
        else
        {
            result = super.getAllEntityAttributes(contractId, false);
        }

        // A null result from the base class is replaced with an empty map, so callers never get
        // null.
        return result != null ? result : new HashMap<Integer, EntityAttr>(4);
    }

    /**
     * Получение из настройки договора списка параметров
     */
    public Map<Integer, EntityAttr> getContractParameters(final int entityId, Set<Integer> entitySpecAttrIds)
            throws Exception
    {
        return super.getEntityAttributes(entityId, entitySpecAttrIds);
    }

    /**
     * Получение значений параметров договора
     */
    public Map<Integer, String> getContractParameterValuesForParameterIds(final int contractId, final Set<Integer> parameterIds)
            throws Exception
    {
        return super.getEntityValueForIds(contractId, parameterIds);
    }

    /**
     * Получение параметра из настройки договора
     */
    public EntityAttr getContractParameter(final int contractId, final int parameterId)
            throws BGException
    {
        return super.getEntityAttribute(contractId, parameterId);
    }

    /**
     * Поиск заданных договоров для параметра типа строка
     */
    public void searchContractByParameterText(SearchResult<ContractSearchDto> searchResult, ContractFilters contractFilters,
            FilterEntityAttrText filterEntityAttrText) throws SQLException
    {
        // All parameter searches share one shape. They create a session temporary table of
        // matching rows ordered by title, copy one page of it into the result list, store the
        // total row count in the page, and drop the table in finally.
        Objects.requireNonNull(searchResult, "searchResult must be not null");
        Objects.requireNonNull(contractFilters, "contractFilters must be not null");
        Objects.requireNonNull(filterEntityAttrText, "filterEntityAttrText must be not null");
        String tableName = "contract_by_param_text";
        // Only the pattern is a placeholder. Parameter ids and contract filters are appended as
        // literal SQL built from integers and flags, and each appended fragment ends with a space
        // so that ORDER BY stays separated.
        String query = "CREATE TEMPORARY TABLE " + tableName +
                " AS SELECT contract.id AS contract_id, contract.title AS contract_title," +
                " contract.comment AS contract_comment, param.val AS parameter_value" +
                " FROM contract_parameter_type_1 AS param" +
                " LEFT JOIN contract ON contract.id=param.cid" +
                " WHERE true AND UPPER(param.val) REGEXP ? " +
                getWhereParameterIds(filterEntityAttrText.getEntitySpecAttrIds(),"pid") +
                getFilter(contractFilters, "contract") +
                "ORDER BY contract.title";


        // The finally block drops the table even when the insert or the paging fails, so a later
        // search on the same connection can create a table with this fixed name again.
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            IndexHolder index = new IndexHolder();
            // Both the column and the pattern are uppercased, which makes the REGEXP match
            // case-insensitive: the value "ab" becomes "AB" and matches a stored "xAbY".
            ps.setString(index.getNext(), filterEntityAttrText.getValue().toUpperCase());
            ps.executeUpdate();

            Page page = searchResult.getPage();
            // The formatter decides the text shown as the search value; for text parameters it is
            // the raw stored string.
            listContractSearchDto(tableName, searchResult.getList(), page, rs -> rs.getString("parameter_value"));
            setPageRecordCount(tableName, page);
        }
        finally
        {
            dropTemporaryTable(tableName);
        }
    }

    /**
     * Поиск заданных договоров по значению параметра объекта с типом "Строка"
     */
    public void searchContractByobjectParameterText(SearchResult<ContractSearchDto> searchResult, ContractFilters contractFilters,
            FilterEntityAttrText filterEntityAttrText) throws SQLException
    {
        Objects.requireNonNull(searchResult, "searchResult must be not null");
        Objects.requireNonNull(contractFilters, "contractFilters must be not null");
        Objects.requireNonNull(filterEntityAttrText, "filterEntityAttrText must be not null");
        String tableName = "contract_by_object_param_text";
        // The value is first compiled as a Java regular expression. If compilation fails it is
        // treated as plain text and matched with LIKE instead of REGEXP.
        boolean isRegexp = true;
        try
        {
            Pattern.compile(filterEntityAttrText.getValue().toUpperCase());
        }
        catch (Exception ex)
        {
            isRegexp = false;
        }
        // Object text parameters are reached through the object table: the parameter row's
        // object_id finds the object, and the object's cid finds the contract.
        String query = "CREATE TEMPORARY TABLE " + tableName +
                " AS SELECT contract.id AS contract_id, contract.title AS contract_title," +
                " contract.comment AS contract_comment, param.value AS parameter_value" +
                " FROM object_param_value_text AS param" +
                " LEFT JOIN object ON object.id=param.object_id" +
                " LEFT JOIN contract ON contract.id=object.cid" +
                " WHERE true" + (isRegexp ? " AND UPPER(param.value) REGEXP ? " : " AND UPPER(param.value) like ? ") +
                getWhereParameterIds(filterEntityAttrText.getEntitySpecAttrIds(),"param_id") +
                getFilter(contractFilters, "contract") +
                "ORDER BY contract.title";


        try (PreparedStatement ps = con.prepareStatement(query))
        {
            IndexHolder index = new IndexHolder();
            String value = filterEntityAttrText.getValue().toUpperCase();
            // In the LIKE branch the uppercased value is wrapped in percent signs, so "[ab"
            // becomes "%[AB%" and matches any value that contains that text.
            ps.setString(index.getNext(), isRegexp ? value : "%" + value + "%");
            ps.executeUpdate();

            Page page = searchResult.getPage();
            listContractSearchDto(tableName, searchResult.getList(), page, rs -> rs.getString("parameter_value"));
            setPageRecordCount(tableName, page);
        }
        finally
        {
            dropTemporaryTable(tableName);
        }
    }

    /**
     * Получение из настройки договора определенного параметры
     */
    public Optional<EntityAttrText> optContractParameterText(final int contractId, final int parameterId)
            throws BGException
    {
        // The instanceof filter turns an attribute of another type into an empty Optional instead
        // of a ClassCastException. Every typed getter below uses the same pattern.
        return super.optEntityAttribute(contractId, parameterId).filter(a -> (a instanceof EntityAttrText)).map(a -> (EntityAttrText) a);
    }

    /**
     * Получение из настройки договора определенного параметры
     */
    public Optional<String> optContractParameterTextAsString(final int contractId, final int parameterId)
            throws BGException
    {
        return optContractParameterText(contractId, parameterId).map(EntityAttrText::getValue);
    }

    /**
     * Поиск всех договоров по параметру даты
     */
    public void searchContractByParameterDate(SearchResult<ContractSearchDto> searchResult,
            ContractFilters contractFilters, FilterEntityAttrDate filterEntityAttrDate) throws SQLException
    {
        Objects.requireNonNull(searchResult, "searchResult must be not null");
        Objects.requireNonNull(contractFilters, "contractFilters must be not null");
        Objects.requireNonNull(filterEntityAttrDate, "filterEntityAttrDate must be not null");
        // Either bound may be null, and a missing bound adds no condition. A null start with an
        // end date therefore finds every value up to and including that end.
        Date date1 = filterEntityAttrDate.getPeriodFrom();
        Date date2 = filterEntityAttrDate.getPeriodTo();

        String tableName = "contract_by_param_date";

        // The date conditions are appended after the filters, in from-then-to order, which matches
        // the order in which psSetDate binds them below.
        String query = "CREATE TEMPORARY TABLE " + tableName +
                " AS SELECT contract.id AS contract_id, contract.title AS contract_title," +
                " contract.comment AS contract_comment, param.val AS parameter_value" +
                " FROM contract_parameter_type_6 AS param" +
                " LEFT JOIN contract ON contract.id=param.cid" +
                " WHERE true " +
                getWhereParameterIds(filterEntityAttrDate.getEntitySpecAttrIds(),"pid")+
                getFilter(contractFilters, "contract") +
                Optional.ofNullable(date1).map(a -> "AND param.val>=? ").orElse("") +
                Optional.ofNullable(date2).map(a -> "AND param.val<=? ").orElse("") +
                "ORDER BY contract.title";


        try (PreparedStatement ps = con.prepareStatement(query))
        {
            IndexHolder index = new IndexHolder();
            // psSetDate binds and advances the index only when its flag is true, so when only
            // date2 is given, date2 takes placeholder 1.
            psSetDate(ps, date1 != null, index, date1);
            psSetDate(ps, date2 != null, index, date2);
            ps.executeUpdate();

            Page page = searchResult.getPage();
            // Dates are shown as day.month.year text in the search result.
            listContractSearchDto(tableName, searchResult.getList(), page, rs -> TimeUtils.format(rs.getDate("parameter_value"), "dd.MM.yyyy"));
            setPageRecordCount(tableName, page);
        }
        finally
        {
            dropTemporaryTable(tableName);
        }
    }

    /**
     * Получение из настройки договора определенного параметра с типом дата
     */
    public Optional<EntityAttrDate> optContractParameterDate(final int contractId, final int parameterId)
            throws BGException
    {
        return super.optEntityAttribute(contractId, parameterId).filter(a -> (a instanceof EntityAttrDate)).map(a -> (EntityAttrDate) a);
    }

    /**
     * @return дата параметра указанного типа или значение по умолчанию
     */
    public Date getContractParameterDate(final int contractId, final int parameterId, Date defaultValue) throws BGException
    {
        // Falls back to defaultValue both when the parameter is missing and when it holds a
        // different type.
        return optContractParameterDate(contractId, parameterId).map(EntityAttrDate::getValue).orElse(defaultValue);
    }

    /**
     * Получение из настройки договора определенного параметра с типом Логическое значение(CheckBox)
     */
     public Optional<EntityAttrBoolean> optContractParameterBoolean(final int contractId, final int parameterId)
            throws BGException
    {
        return super.optEntityAttribute(contractId, parameterId).filter(a -> (a instanceof EntityAttrBoolean)).map(a -> (EntityAttrBoolean) a);
    }

    /**
     * @return логическое значение параметра указанного типа или значение по умолчанию
     */
    public Boolean getContractParameterBoolean(final int contractId, final int parameterId, Boolean defaultValue) throws BGException
    {
        // Same fallback rule as getContractParameterDate: a missing or differently typed parameter
        // gives defaultValue.
        return optContractParameterBoolean(contractId, parameterId).map(EntityAttrBoolean::getValue).orElse(defaultValue);
    }

    /**
     * Поиск всех договоров по заданному параметру с типом телефон
     */
    public List<Integer> searchContractByParameterPhone(int parameterId, String value) throws SQLException
    {
        List<Integer> contractIds = new ArrayList<>();
        // Exact match on phone item rows. Each matching row adds its cid, so the list follows the
        // rows and is not de-duplicated.
        String query = "SELECT cid FROM contract_parameter_type_phone_item WHERE pid=? AND phone=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, parameterId);
            ps.setString(2, value);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    contractIds.add(rs.getInt(1));
                }
            }
        }
        return contractIds;
    }

    /**
     * Поиск заданных договоров для параметра типа телефон
     */
    public void searchContractByParameterPhone(SearchResult<ContractSearchDto> searchResult, ContractFilters contractFilters,
            FilterEntityAttrPhone filterEntityAttrPhone) throws SQLException
    {
        Objects.requireNonNull(searchResult, "searchResult must be not null");
        Objects.requireNonNull(contractFilters, "contractFilters must be not null");
        Objects.requireNonNull(filterEntityAttrPhone, "filterEntityAttrPhone must be not null");
        // A null phone leaves out the REGEXP condition, so every phone of the selected parameters
        // matches.
        String phone = filterEntityAttrPhone.getValue();
        String tableName = "contract_by_param_phone";

        String query = "CREATE TEMPORARY TABLE " + tableName +
                    " AS SELECT contract.id AS contract_id, contract.title AS contract_title," +
                    " contract.comment AS contract_comment, param.phone AS parameter_value" +
                    " FROM contract_parameter_type_phone_item AS param" +
                    " LEFT JOIN contract ON contract.id=param.cid" +
                    " WHERE true " +
                    getWhereParameterIds(filterEntityAttrPhone.getEntitySpecAttrIds(),"pid")+
                    getFilter(contractFilters, "contract") +
                    Optional.ofNullable(phone).map(a -> "AND param.phone REGEXP ? ").orElse("") +
                    "ORDER BY contract.title";


            try (PreparedStatement ps = con.prepareStatement(query))
            {
                IndexHolder index = new IndexHolder();
                // Bound only when present, which keeps placeholder numbering in step with the
                // query text.
                psSetString(ps, phone != null, index, phone);
                ps.executeUpdate();

                Page page = searchResult.getPage();
                listContractSearchDto(tableName, searchResult.getList(), page, rs -> rs.getString("parameter_value"));
                setPageRecordCount(tableName, page);
            }
            finally
            {
                dropTemporaryTable(tableName);
            }
    }

    /**
     * Получение из настройки договора определенного параметра с типом телефон
     */
    public Optional<EntityAttrPhone> getContractParameterPhone(final int contractId, final int parameterId)
            throws BGException
    {
        return super.optEntityAttribute(contractId, parameterId).filter(a -> (a instanceof EntityAttrPhone)).map(a -> (EntityAttrPhone) a);
    }

    /**
     * Возвращает первый телефонный номер из определенного параметра с типом телефон по идентификаторам договора и параметра
     */
    public String getContractParameterPhoneFirst(final int contractId, final int parameterId) throws BGException
    {
        // Returns the first unformatted phone. The result is null when the parameter is missing,
        // has another type or holds no numbers, because the filter rejects an empty list before
        // get(0) runs.
        return super.optEntityAttribute(contractId, parameterId)
                        .filter(a -> (a instanceof EntityAttrPhone) && !((EntityAttrPhone) a).toUnformattedPhoneList().isEmpty())
                        .map(a -> ((EntityAttrPhone) a).toUnformattedPhoneList().get(0))
                        .orElse(null);
    }

    /**
     * Поиск заданных договоров для параметра типа email
     */
    public void searchContractByParameterEmail(SearchResult<ContractSearchDto> searchResult, ContractFilters contractFilters,
            FilterEntityAttrEmail filterEntityAttrEmail) throws SQLException
    {
        Objects.requireNonNull(searchResult, "searchResult must be not null");
        Objects.requireNonNull(contractFilters, "contractFilters must be not null");
        Objects.requireNonNull(filterEntityAttrEmail, "filterEntityAttrEmail must be not null");
        // As with phones, a null email drops the REGEXP condition and lists every email value of
        // the chosen parameters.
        String email = filterEntityAttrEmail.getValue();
        String tableName = "contract_by_param_email";

        String query = "CREATE TEMPORARY TABLE " + tableName +
                    " AS SELECT contract.id AS contract_id, contract.title AS contract_title," +
                    " contract.comment AS contract_comment, param.email AS parameter_value" +
                    " FROM contract_parameter_type_3 AS param" +
                    " LEFT JOIN contract ON contract.id=param.cid" +
                    " WHERE true " +
                    getWhereParameterIds(filterEntityAttrEmail.getEntitySpecAttrIds(),"pid")+
                    getFilter(contractFilters, "contract") +
                    Optional.ofNullable(email).map(a -> "AND param.email REGEXP ? ").orElse("") +
                    "ORDER BY contract.title";

            try (PreparedStatement ps = con.prepareStatement(query))
            {
                IndexHolder index = new IndexHolder();
                psSetString(ps, email != null, index, email);
                ps.executeUpdate();

                Page page = searchResult.getPage();
                listContractSearchDto(tableName, searchResult.getList(), page, rs -> rs.getString("parameter_value"));
                setPageRecordCount(tableName, page);
            }
            finally
            {
                dropTemporaryTable(tableName);
            }
    }

    /**
     * Получение по заданному идентификатору договора и параметра его настроек
     */
    public Optional<EntityAttrEmail> getContractParameterEmail(final int contractId, final int parameterId)
            throws BGException
    {
        return super.optEntityAttribute(contractId, parameterId).filter(a -> (a instanceof EntityAttrEmail)).map(a -> (EntityAttrEmail) a);
    }

    /**
     * Возвращает первый email из определенного параметра с типом Email по идентификаторам договора и параметра
     */
    public Optional<String> optContractParameterEmailFirst(final int contractId, final int parameterId) throws BGException
    {
        // Empty when the parameter is missing, is not an email parameter or has no addresses; the
        // emptiness check guards get(0).
        return super.optEntityAttribute(contractId, parameterId)
                        .filter(a -> (a instanceof EntityAttrEmail) && !((EntityAttrEmail) a).getAddressList().isEmpty())
                        .map(a -> ((EntityAttrEmail) a).getAddressList().get(0));
    }


    /**
     * Получить в строковом представлении email указанного договора и параметра
     */
    public Optional<String> optContractParameterEmailAsString(final int contractId, final int parameterId) throws BGException
    {
        // Uses the EntityAttrEmail text form of the whole parameter, not only its first address.
        return getContractParameterEmail(contractId, parameterId).map(EntityAttrEmail::toString);
    }

    /**
     * Поиск всех договоров по заданному параметра типа список
     */
    public void searchContractByParameterList(SearchResult<ContractSearchDto> searchResult, ContractFilters contractFilters,
            FilterEntityAttrList filterEntityAttrList) throws SQLException
    {

        Objects.requireNonNull(searchResult, "searchResult must be not null");
        Objects.requireNonNull(contractFilters, "contractFilters must be not null");
        Objects.requireNonNull(filterEntityAttrList, "filterEntityAttrList must be not null");
        // Unlike the other searches, the list search filters on the single attribute id from
        // getEntitySpecAttrId. Zero or a negative id searches every list parameter.
        int parameterId = filterEntityAttrList.getEntitySpecAttrId();
        Set<Integer> valueIds = filterEntityAttrList.getValueIds();
        String tableName = "contract_by_param_list";
        // The value table is joined on both id and pid, so a title is taken only from values of
        // the same parameter, and an unmatched value leaves parameter_value null. Selected value
        // ids are inlined as an IN list; a null or empty set adds no value condition.
        String query = "CREATE TEMPORARY TABLE " + tableName +
                " AS SELECT contract.id AS contract_id, contract.title AS contract_title, contract.comment AS contract_comment," +
                " t3.title AS parameter_value" +
                " FROM contract_parameter_type_7 AS param" +
                " LEFT JOIN contract ON contract.id=param.cid" +
                " LEFT JOIN contract_parameter_type_7_values AS t3 ON t3.id=param.val AND t3.pid=param.pid" +
                " WHERE true " +
                (parameterId > 0 ? "AND param.pid=" + parameterId + " " : "") +
                getFilter(contractFilters, "contract") +
                (valueIds != null && !valueIds.isEmpty() ? "AND param.val IN ( " + Utils.toString(valueIds) + " ) " : "") +
                "ORDER BY contract.title";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
                // The statement has no placeholders, so it runs without binding anything.
                ps.executeUpdate();

                Page page = searchResult.getPage();
                listContractSearchDto(tableName, searchResult.getList(), page, rs -> rs.getString("parameter_value"));
                setPageRecordCount(tableName, page);
        }
        finally
        {
            dropTemporaryTable(tableName);
        }
    }

    /**
     * Получение параметра определенного договора с типом список
     */
    public Optional<EntityAttrList> getContractParameterList(final int contractId, final int parameterId)
            throws BGException
    {
        return super.optEntityAttribute(contractId, parameterId).filter(a -> (a instanceof EntityAttrList)).map(a -> (EntityAttrList) a);
    }

    /**
     * Получить строковое значения параметра с типом "список"
     */
    public Optional<String> getContractParameterListAsString(final int contractId, final int parameterId)
            throws BGException
    {
        try
        {
            Optional<EntityAttrList> attrList = super.optEntityAttribute(contractId, parameterId)
                                    .filter(a -> (a instanceof EntityAttrList))
                                    .map(a -> (EntityAttrList) a);

            // The directory of this parameter's list items is opened before the value is checked,
            // so it is built even when the contract has no value.
            Directory<ContractParameterListItem> directory = ServerDirectoryFactory.newUnmodifiableDirectory(ContractParameterListItem.class,
                    con, parameterId, true);

            // A positive value id is resolved to the item title through the directory; zero or a
            // negative id means the custom text stored in the attribute is returned. For example,
            // value 3 yields item 3's title, while value 0 yields getCustomValue().
            return Optional.ofNullable( attrList.isEmpty() ? null :
                    attrList.get().getValue() > 0 ?
                    directory.getDirectoryItem(attrList.get().getValue()).getTitle() : attrList.get().getCustomValue() );
        }
        catch (Exception ex)
        {
            // Any failure, including a directory lookup error, is wrapped in BGException.
            throw new BGException(ex);
        }
    }

    /**
     * Поиск всех договоров по заданному параметра типа список с множеством значений
     */
    public void searchContractByParameterMultiList(SearchResult<ContractSearchDto> searchResult, ContractFilters contractFilters,
            FilterEntityAttrMultiList filterEntityAttrMultiList) throws SQLException
    {

        Objects.requireNonNull(searchResult, "searchResult must be not null");
        Objects.requireNonNull(contractFilters, "contractFilters must be not null");
        Objects.requireNonNull(filterEntityAttrMultiList, "filterEntityAttrMultiList must be not null");
        int parameterId = filterEntityAttrMultiList.getEntitySpecAttrId();
        Set<Integer> valueIds = filterEntityAttrMultiList.getValueIds();
        String tableName = "contract_by_param_multilist";
        // Same structure as the list search, over the multi-list item and value tables. A contract
        // with several matching values yields one temporary row per value.
        String query = "CREATE TEMPORARY TABLE " + tableName +
                " AS SELECT contract.id AS contract_id, contract.title AS contract_title, contract.comment AS contract_comment," +
                " t3.title AS parameter_value" +
                " FROM contract_parameter_type_multilist_item AS param" +
                " LEFT JOIN contract ON contract.id=param.cid" +
                " LEFT JOIN contract_parameter_type_multilist_values AS t3 ON t3.id=param.val AND t3.pid=param.pid" +
                " WHERE true " +
                (parameterId > 0 ? "AND param.pid=" + parameterId + " " : "") +
                getFilter(contractFilters, "contract") +
                (valueIds != null && !valueIds.isEmpty() ? "AND param.val IN ( " + Utils.toString(valueIds) + " ) " : "") +
                "ORDER BY contract.title";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
                ps.executeUpdate();

                Page page = searchResult.getPage();
                listContractSearchDto(tableName, searchResult.getList(), page, rs -> rs.getString("parameter_value"));
                setPageRecordCount(tableName, page);
        }
        finally
        {
            dropTemporaryTable(tableName);
        }
    }

    /**
     * Получение определенного параметра определенного договора
     */
    public Optional<EntityAttrMultiList> getContractParameterMultiList(final int contractId, final int parameterId)
            throws BGException
    {
        return super.optEntityAttribute(contractId, parameterId).filter(a -> (a instanceof EntityAttrMultiList)).map(a -> (EntityAttrMultiList) a);
    }

    /**
     * Получить значения в виде строки со значениями из директории с типом множественны список
     */
    public Optional<String> getContractParameterMultiListAsString(final int contractId, final int parameterId)
        throws BGException
    {
        Optional<EntityAttrMultiList> attrMultiList = getContractParameterMultiList(contractId, parameterId);
        // The title comes from EntityAttrMultiList itself. The result is empty when the parameter
        // is missing or has another type.
        return Optional.ofNullable(attrMultiList.isEmpty() ? null : attrMultiList.get().getTitle());
    }

    /**
     * Поиск всех договоров по заданному параметра типа адрес
     */
    public void searchContractByParameterAddress(SearchResult<ContractSearchDto> searchResult, ContractFilters contractFilters,
            FilterEntityAttrAddress filterEntityAttrAddress) throws SQLException
    {
        Objects.requireNonNull(searchResult, "searchResult must be not null");
        Objects.requireNonNull(contractFilters, "contractFilters must be not null");
        Objects.requireNonNull(filterEntityAttrAddress, "filterEntityAttrAddress must be not null");
        int streetId = filterEntityAttrAddress.getStreetId();
        int houseId = filterEntityAttrAddress.getHouseId();
        String flat = filterEntityAttrAddress.getFlat();
        String room = filterEntityAttrAddress.getRoom();
        String whereHouse = "";
        // A house id takes precedence over a street id. With both set only the house is matched;
        // with only a street set, every house of that street in address_house is matched.
        if (houseId > 0)
        {
            whereHouse = "AND param.hid=" + houseId + " ";
        }
        else if (streetId > 0)
        {
            whereHouse = "AND param.hid IN ( SELECT id FROM address_house WHERE street_id=" + streetId + " ) ";
        }
        String tableName = "contract_by_param_address";
        // Flat and room conditions are added only for non-blank input, flat before room, which is
        // the same order in which they are bound below.
        String query = "CREATE TEMPORARY TABLE " + tableName +
                        " AS SELECT contract.id AS contract_id, contract.title AS contract_title," +
                        " contract.comment AS contract_comment, param.address AS parameter_value" +
                        " FROM contract_parameter_type_2 AS param" +
                        " LEFT JOIN contract ON contract.id=param.cid" +
                        " WHERE true " + getWhereParameterIds(filterEntityAttrAddress.getEntitySpecAttrIds(),"pid") + whereHouse +
                        getFilter(contractFilters, "contract") +
                        (Utils.notBlankString(flat) ? "AND param.flat REGEXP ? " : "") +
                        (Utils.notBlankString(room) ? "AND param.room REGEXP ? " : "") +
                        "ORDER BY contract.title";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            IndexHolder index = new IndexHolder();
            // The input may only be surrounded by non-digits. For flat "5" the pattern is
            // "^[^[:digit:]]*5[^[:digit:]]*$", which matches "5" and "5a" but not "15" or "51".
            psSetString(ps, Utils.notBlankString(flat), index, "^[^[:digit:]]*" + flat + "[^[:digit:]]*$");
            psSetString(ps, Utils.notBlankString(room), index, "^[^[:digit:]]*" + room + "[^[:digit:]]*$");
            ps.executeUpdate();

            Page page = searchResult.getPage();
            listContractSearchDto(tableName, searchResult.getList(), page, rs -> rs.getString("parameter_value"));
            setPageRecordCount(tableName, page);
        }
        finally
        {
            dropTemporaryTable(tableName);
        }
    }

    /**
     * Получение определенного параметра договора с типом адрес
     */
    public EntityAttrAddress getContractParameterAddress(final int contractId, final int parameterId)
            throws BGException
    {
        // Null-returning form of optContractParameterAddress.
        return optContractParameterAddress(contractId, parameterId).orElse(null);
    }

    /**
     * Получение определенного параметра договора с типом адрес
     */
    public Optional<EntityAttrAddress> optContractParameterAddress(final int contractId, final int parameterId)
            throws BGException
    {
        return super.optEntityAttribute(contractId, parameterId).filter(a -> (a instanceof EntityAttrAddress)).map(a -> (EntityAttrAddress) a);
    }

    /**
     * Получить представление в виде строки параметра договора с типом адрес
     */
    public Optional<String> getContractParameterAddressAsString(final int contractId, final int parameterId)
            throws BGException
    {
        // Address parameters are shown by their title. The result is empty when the parameter is
        // absent or has another type.
        return Optional.ofNullable(optContractParameterAddress(contractId, parameterId).map(EntityAttrAddress::getTitle).orElse(null));
    }

    /**
     * Ищем E-mail заданного параметра договора. Если в найденном параметре отсутствует E-mail, то возвращаем значение
     * текстового параметра с тем же идентификатором
     */
    public String getEmailFromContractParameter(int contractId, int parameterId) throws BGException
    {
        // Ids below 1 return null at once, without any query.
        if (contractId < 1 || parameterId < 1)
        {
            return null;
        }

        // The email text form wins, the text parameter with the same id is the fallback, and null
        // is returned when neither exists. The text lookup is evaluated before orElse runs, so
        // both queries are made even when an email is found.
        return optContractParameterEmailAsString(contractId, parameterId)
                .orElse(optContractParameterTextAsString(contractId, parameterId).orElse(null));
    }

    @Override
    protected void updateImpl(Contract contract) throws BGException, SQLException
    {
        // Shared by insert and update: a positive id selects UPDATE with a WHERE id clause,
        // otherwise INSERT with the same SET list.
        if (contract == null)
        {
            throw new BGException("contract == null");
        }

        final boolean update = contract.getId() > 0;

        String query = ( update ? "UPDATE " : "INSERT INTO " ) +
            tableName + " SET gr=?, title=?, title_pattern_id=?, pswd=?, date1=?, date2=?, mode=?, closesumma=?, pgid=?, fc=?, " +
            "comment=?, del=?, scid=?, sub_list=?, sub_mode=?, status=?, status_date=?, domainId=?" + ( update ? " WHERE id=?" : "");

        // Generated keys are requested so that an insert can report the new id; the statement is
        // then handed to the inherited executeUpdate.
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            int index = 1;
            ps.setLong(index++, contract.getGroups());
            // Titles are trimmed before saving, so " A-1 " is stored as "A-1"; a null title stays
            // null.
            ps.setString(index++, contract.getTitle() != null ? contract.getTitle().trim() : null);
            ps.setInt(index++, contract.getCommentPatternId());
            ps.setString(index++, contract.getPassword());
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(contract.getDateFrom()));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(contract.getDateTo()));
            ps.setInt(index++, contract.getBalanceMode());
            ps.setBigDecimal(index++, contract.getBalanceLimit());
            ps.setInt(index++, contract.getParamGroupId());
            ps.setInt(index++, contract.getPersonType());
            ps.setString(index++, contract.getComment());
            ps.setBoolean(index++, contract.isHidden());
            ps.setInt(index++, contract.getSuperContractId());
            ps.setString(index++, contract.getDependSubList());
            ps.setInt(index++, contract.getBalanceSubMode());
            ps.setInt(index++, contract.getStatus());
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(contract.getStatusTimeChange()));
            ps.setInt(index++, contract.getDomainId());

            // After the 18 SET values, index is 19, the position of the WHERE id placeholder in an
            // update. The base method receives this index together with the contract.
            executeUpdate(contract, index, ps);

            // Runs after the row is written and inside the same try, so a failure in label
            // synchronisation is also wrapped in BGException.
            new ContractLabelDao(con).syncLabelAndGroupContract(contract.getId());
        }
        catch (Exception e)
        {
            throw new BGException(e);
        }
    }

    /**
     * Deprecated single-parameter update that makes no ContractParameterManager log call.
     */
    @Deprecated
    public void updateParameter(int contractId, EntityAttr a) throws BGException
    {
        try
        {
            super.updateEntityAttribute(contractId, a);
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }


    public void updateMode(int contractId, ContractMode contractMode) throws BGException
    {
        // A negative id or a null mode does nothing; id 0 is not rejected here.
        if(contractId < 0 || contractMode == null)
            return;

        try
        {
            String query = "UPDATE " + tableName + " SET mode=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                // DEBET is stored as 1 and any other mode as 0, and the same value goes into the
                // log row.
                ps.setInt(1, ContractMode.DEBET == contractMode ? 1 : 0);
                ps.setInt(2, contractId);
                ps.executeUpdate();
            }

            // The log row gets the database's current time followed by user, mode and contract. No
            // column list is given, so the values follow the log table's column order.
            query = "INSERT INTO log_contract_mode VALUES ( now(), ?, ?, ? )";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, userId);
                ps.setInt(2, ContractMode.DEBET == contractMode ? 1 : 0);
                ps.setInt(3, contractId);
                ps.executeUpdate();
            }
        }
        catch (Exception ex)
        {
            logError(ex);
            throw new BGException(ex);
        }

        // Published only after both statements succeed, and delivered after the transaction
        // commits.
        EventProcessor.getInstance().publishAfterCommit( new ContractModifiedEvent(userId, contractId));
    }

    public void updateFace(int contractId, ContractFace contractFace) throws BGException
    {
        if(contractId < 0 || contractFace == null)
            return;

        try
        {
            String query = "UPDATE " + tableName + " SET fc=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                // FIZIC is stored as 0 and any other face as 1, in the contract row and in the
                // face log alike.
                ps.setInt(1, ContractFace.FIZIC == contractFace ? 0 : 1);
                ps.setInt(2, contractId);
                ps.executeUpdate();
            }

            query = "INSERT INTO log_contract_face VALUES ( now(), ?, ?, ? )";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, userId);
                ps.setInt(2, ContractFace.FIZIC == contractFace ? 0 : 1);
                ps.setInt(3, contractId);
                ps.executeUpdate();
            }
        }
        catch (Exception ex)
        {
            logError(ex);
            throw new BGException(ex);
        }

        EventProcessor.getInstance().publishAfterCommit( new ContractModifiedEvent(userId, contractId));
    }

    public boolean updatePassword(int contractId, String pswd1, String pswd2, boolean isPswdAuto) throws BGException
    {
        boolean result = false;
        // Automatic passwords skip the Setup-based check. A manual password must pass
        // ContractUtils.checkPassword together with its confirmation, and any error text is raised
        // as a BGMessageException.
        if(!isPswdAuto)
        {

            String error = ContractUtils.checkPassword(Setup.getSetup(), pswd1, pswd2);

            if (error != null)
            {
                throw new BGMessageException(error);
            }
        }

        try
        {
            // The stored password is trimmed, so surrounding spaces are not saved.
            pswd1 = pswd1.trim();

            String query = "UPDATE contract SET pswd=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, pswd1);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();

            result = true;
        }
        catch (SQLException ex)
        {
            // A database error reaches the user through its localized message. The method returns
            // true whenever the update statement completes.
            throw new BGMessageException(ex.getLocalizedMessage());
        }
        return result;
    }

    @Deprecated
    public List<Contract> list(String title, String comment, int fc, long groupMaskAnd, int firm,
            List<FilterEntityAttr> entityFilter, boolean subContracts, boolean closed, boolean hidden, Page page)
            throws BGException
    {
        // Deprecated form that maps its arguments onto ContractFilters and sorts the list by
        // title.
        ContractFilters contractFilters = new ContractFilters().setTitle(title).setComment(comment).setFaceType(fc)
                .setGroupMask(groupMaskAnd).setSubContracts(subContracts).setClosed(closed).setHidden(hidden);
        return list(contractFilters, entityFilter, "title", page);
    }

    public List<Contract> list(ContractFilters contractFilters, List<FilterEntityAttr> entityFilter, Page page) throws BGException
    {
        return list(contractFilters, entityFilter, "title", page);
    }

    @Deprecated
    public List<Contract> list(String title, String comment, int fc, long groupMaskAnd, int firm, List<FilterEntityAttr> entityFilter,
            boolean subContracts, boolean closed, boolean hidden, String orderBy, Page page) throws BGException
    {
        ContractFilters contractFilters = new ContractFilters().setTitle(title).setComment(comment).setFaceType(fc)
                .setGroupMask(groupMaskAnd).setSubContracts(subContracts).setClosed(closed).setHidden(hidden);
        return list(contractFilters, entityFilter, orderBy, page);
    }

    public List<Contract> list(ContractFilters contractFilters, List<FilterEntityAttr> entityFilter, Page page, Set<Integer> labelIds,
            boolean inAllLabels) throws BGException
    {
        return list(contractFilters, entityFilter, "title", page, labelIds, inAllLabels);
    }

    public List<Contract> list(ContractFilters contractFilters, List<FilterEntityAttr> entityFilter, String orderBy, Page page)
            throws BGException
    {
        // Every list overload ends in the six-argument form; this one adds no label filter.
        return list(contractFilters, entityFilter, orderBy, page, null, false);
    }

    /**
     * @param contractFilters фильтры{@link ContractFilters}
     * @param entityFilter параметры договора {@link FilterEntityAttr}
     * @param orderBy сортировка
     * @param page пейджинг {@link Page}
     * @param labelIds - список id меток
     * @param inAllLabels - true если договор содержит все перечисленные метки
     *            false если договор содержит хотя бы одну метку
     */
    public List<Contract> list(ContractFilters contractFilters, List<FilterEntityAttr> entityFilter, String orderBy, Page page,
            Set<Integer> labelIds, boolean inAllLabels) throws BGException
    {
        // Today's date for the open-contract check is bound as a parameter rather than read from
        // the database clock.
        java.sql.Date sqlNow = TimeUtils.convertDateToSqlDate(new Date());

        StringBuilder where = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        // Visibility restrictions apply unless the user is an admin and the permission checker is
        // also disabled.
        if (!PermissionOfRoles.isAdmin(userId) || !PermissionOfRoles.isPermissionCheckerDisabled())
        {
            Optional<User> userOpt = PermissionOfRoles.getUserById(userId);
            if (userOpt.isPresent())
            {
                User user = userOpt.get();
                // A user tied to a contract parameter sees only contracts whose parameter
                // getContractPid() holds the value getContractCid(); such users skip the label and
                // domain filter.
                if (user.getContractCid() > 0 && user.getContractPid() > 0)
                {
                    sb.append("LEFT JOIN contract_parameter_type_8 as par ON par.cid=contract.id ");
                    if (user.getContractCid() > 0 && user.getContractPid() > 0)
                    {
                        where.append(" AND par.pid=" + user.getContractPid() + " AND par.val=" + user.getContractCid());
                    }
                }
                else
                {
                    // Otherwise the permission kits of the user's role narrow the list by domain
                    // and label.
                    addLabelAndDomainFilter(where, user);
                }
            }
        }

        // The label link join is always present because the filter from addLabelAndDomainFilter
        // refers to labels.label_id.
        sb.append("LEFT JOIN contract_label_link AS labels ON contract.id=labels.contract_id");
        String what = null;
        // The label join may give a contract several rows, so rows are always grouped by id.
        String groupBy = "contract.id";

        if (Utils.notEmptyCollection(labelIds))
        {
            // With a label filter the select list is narrowed to the contract table's columns;
            // otherwise what stays null and the base list chooses the columns.
            what = tableName + ".* ";
            addLabelsWhereFilter(labelIds, where, inAllLabels);
        }

        // Decided before params are built because the same flag chooses both the bound value and
        // the SQL operator for title and comment.
        boolean titleRegexp = isRegexp(contractFilters.getTitle());
        boolean commentRegexp = isRegexp(contractFilters.getComment());

        // Values are added in exactly the order of the placeholders in the WHERE text passed
        // below. Adding or moving a condition there needs the same change here.
        List<Object> params = new ArrayList<>();

        if (contractFilters.getContractId() > 0)
        {
            params.add(contractFilters.getContractId());
        }

        // The mask is bound twice for contract.gr&?=?, which keeps contracts that have all the
        // mask bits: mask 6 keeps gr 7 (7&6=6) and drops gr 4 (4&6=4).
        if (contractFilters.getGroupMask() > 0)
        {
            params.add(contractFilters.getGroupMask());
            params.add(contractFilters.getGroupMask());
        }

        // True turns the sub-contract condition off; false keeps only contracts whose scid is 0 or
        // -1.
        params.add(contractFilters.isSubContracts());

        // Face type 0 or 1 adds a face condition; any other value, such as -1, lists every face.
        if (contractFilters.getFaceType() == 0 || contractFilters.getFaceType() == 1)
        {
            params.add(contractFilters.getFaceType());
        }

        // The closed flag and today's date feed "? OR date2 IS NULL OR ?<=date2". With closed
        // false, a contract whose date2 is before today is left out.
        params.add(contractFilters.isClosed());
        params.add(sqlNow);

        if (Utils.notBlankString(contractFilters.getTitle()))
        {
            params.add(contractFilters.getTitle());
            // Each text filter binds two values: the raw text for the IS NULL test and the match
            // value. Text that compiles as a Java regex is uppercased for REGEXP against
            // UPPER(column); otherwise it becomes %text% for LIKE, so "a(b" is searched as
            // "%a(b%".
            params.add((contractFilters.getTitle() != null ? (titleRegexp ? contractFilters.getTitle().toUpperCase()
                                    : "%" + contractFilters.getTitle() + "%") : null));
        }

        if (Utils.notBlankString(contractFilters.getComment()))
        {
            params.add(contractFilters.getComment());
            params.add((contractFilters.getComment() != null ? (commentRegexp ? contractFilters.getComment().toUpperCase()
                                    : "%" + contractFilters.getComment() + "%") : null));
        }

        // True when any label, title, comment, face, parameter or id filter is given. With no
        // filter at all it is false, and "? OR contract.gr=0" then lists only contracts with group
        // mask 0.
        params.add(Utils.notEmptyCollection(labelIds) || contractFilters.getTitle() != null || contractFilters.getComment() != null
                                    || contractFilters.getFaceType() != -1 || (entityFilter != null && entityFilter.size() > 0)
                                    || contractFilters.getContractId() > 0);

        // Rows are grouped by contract id and paged by the base list method.
        return super.list(false, page, what, sb.toString(), entityFilter,
                        "true " + (contractFilters.getContractId() > 0 ? "AND contract.id=? " : "")
                                    + (contractFilters.getGroupMask() > 0 ? "AND contract.gr&?=? " : "") + where.toString()
                                    + " AND (? OR contract.scid IN (0, -1))"
                                    + (contractFilters.getFaceType() == 0
                                                || contractFilters.getFaceType() == 1 ? " AND contract.fc=?"
                                                                            : "")
                                    + " AND (? OR contract.date2 IS NULL OR ?<=contract.date2)"
                                    + (contractFilters.isHidden() ? "" : " AND contract.del=0")
                                    + (Utils.isBlankString(contractFilters.getTitle()) ? ""
                                                                : " AND (? IS NULL OR "
                                                                            + (titleRegexp ? "UPPER(contract.title) REGEXP"
                                                                                                        : "contract.title LIKE")
                                                                            + " ?)")
                                    + (Utils.isBlankString(contractFilters.getComment()) ? ""
                                                                : " AND (? IS NULL OR "
                                                                            + (commentRegexp ? "UPPER(contract.comment) REGEXP"
                                                                                                        : "contract.comment LIKE")
                                                                            + " ?)")
                                    + " AND (? OR contract.gr=0)", groupBy, orderBy, params.toArray());
    }

    /**
     * Фильтрация по меткам
     * @param labelIds - список id меток
     * @param where StringBuilder условие
     * @param inAllLabels - true если договор содержит все перечисленные метки
     * false если договор содержит хотя бы одну метку
     */
    private void addLabelsWhereFilter(Set<Integer> labelIds, StringBuilder where, boolean inAllLabels)
    {
        // In all-labels mode the correlated count must equal the number of requested labels: for
        // labels {3, 7} a contract needs both links, giving COUNT(*) 2. An empty set adds no
        // condition in this mode.
        if (inAllLabels)
        {
            if( !labelIds.isEmpty())
            {
                where.append(" AND (SELECT COUNT(*)=" + labelIds.size() + " FROM contract_label_link WHERE contract_id=contract.id AND label_id IN (" +
                 Utils.toString(labelIds) + ") )");
            }
        }
        else
        {
            where.append(" AND contract.id IN (SELECT contract_id FROM contract_label_link " +
             "WHERE label_id IN (" + Utils.toString(labelIds) + ") )");
        }
    }

    /**
     * True when Java can compile the text as a pattern. A null or invalid pattern gives false,
     * because Pattern.compile throws and the exception is swallowed.
     */
    private boolean isRegexp(String regex)
    {
        boolean result = false;
        try
        {
            Pattern.compile(regex);
            result = true;
        }
        catch (Exception e)
        {
            // do nothing
        }
        return result;
    }

    public List<Contract> getContracts(String idList) throws BGException
    {
        List<Contract> result = new ArrayList<Contract>();

        if (Utils.isBlankString(idList))
        {
            return result;
        }

        // Round-trips the text through an integer list so that only parsed numbers reach the IN
        // clause. Text with no numbers ends as an empty string and returns an empty list.
        idList = Utils.toString(Utils.toIntegerList(idList));

        if (idList.length() == 0)
        {
            return result;
        }

        String query = "SELECT * FROM contract WHERE id IN ( " + idList + " )";
        try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery())
        {
            while(rs.next())
            {
                result.add(getFromRS(rs));
            }
            return result;
        }
        catch (Exception e)
        {
            throw new BGException(e);
        }
    }

    public List<Contract> getSubContracts(int contractId) throws Exception
    {
        List<Contract> result = new ArrayList<Contract>();

        // A non-positive id returns an empty list without a query.
        if (contractId > 0)
        {
            String query = "SELECT * FROM contract WHERE scid=? ORDER BY title";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, contractId);
                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        result.add(getFromRS(rs));
                    }
                }
            }
        }
        return result;
    }

    public List<Contract> getSubContracts(int contractId, int subMode) throws SQLException, BGException
    {
        List<Contract> result = new ArrayList<Contract>();

        if (contractId > 0)
        {
            String query = "SELECT * FROM contract WHERE scid=? AND (? OR sub_mode=?) ORDER BY title";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setInt(1, contractId);

                // subMode -1 makes the first condition true and lists every sub-contract; any
                // other value keeps only subs with that sub_mode.
                ps.setBoolean(2, subMode == -1);
                ps.setInt(3, subMode);

                try (ResultSet rs = ps.executeQuery())
                {
                    while (rs.next())
                    {
                        result.add(getFromRS(rs));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Получение договора по заданному названию договора(title)
     */
    public Contract getByTitle(String title) throws BGException
    {
        // Exact title match through the base get; the result is null when no contract is found.
        return get("`title`=?", title);
    }

    /**
     * Получить контракт по title или null, если ничего не найдено
     */
    public Optional<Contract> optByTitle(String title) throws BGException
    {
        return Optional.ofNullable(getByTitle(title));
    }

    /**
     * Обновляет пароль договора по идентификатору.
     * Пароль не проходит проверку согласно настройкам
     */
    public void updatePassword(int contractId, String password) throws BGException
    {
        // Writes the password exactly as given, with no Setup check and no trimming, unlike the
        // four-argument updatePassword.
        String query = "UPDATE contract SET pswd=? WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setString(1, password);
            ps.setInt(2, contractId);
            ps.executeUpdate();
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }
    }

    public static void addLabelAndDomainFilter(StringBuilder where, User user)
    {
        // No restriction is added for a missing user, user id 0, an admin, or when the permission
        // checker is disabled.
        if (user == null || user.getId() == 0 || PermissionOfRoles.isAdmin(user.getId()) || PermissionOfRoles.isPermissionCheckerDisabled())
        {
            return;
        }

        // A user without a role also gets no restriction.
        Optional<Role> role = PermissionOfRoles.getRoleByUser(user);
        if (role.isEmpty())
        {
            return;
        }

        // Each kit with domains or labels becomes one alternative. With two kits the text is " AND
        // ( domain test OR ( label test ) )": the first kit opens the outer group, later kits get
        // their own parentheses, and the outer group is closed after the loop.
        int count = 0;
        for (PermissionKit kit : role.get().getPermissionKits())
        {
            // A kit with neither domains nor labels is skipped and opens no group.
            if (Utils.isEmptyCollection(kit.getDomenIds()) && Utils.isEmptyCollection(kit.getContractLabels()))
            {
                continue;
            }

            where.append(count == 0 ? " AND ( " : " OR ( ");

            if (Utils.notEmptyCollection(kit.getDomenIds()))
            {
                where.append(" contract.domainId IN (").append(Utils.toString(kit.getDomenIds())).append(") ");
            }

            if (Utils.notEmptyCollection(kit.getContractLabels()))
            {
                // When a kit has both domains and labels, the two tests are joined with AND inside
                // that kit's alternative.
                if (Utils.notEmptyCollection(kit.getDomenIds()))
                {
                    where.append(" AND");
                }

                where.append(" labels.label_id IN (").append(Utils.toString(kit.getContractLabels())).append(") ");
            }
            if(count > 0)
            {
                where.append(" )");
            }
            count++;
        }

        if (count > 0)
        {
            where.append(" )");
        }
    }

    public void updateDomain(int contractId, int domainId) throws BGException
    {
        // Sets domainId with no permission check; an unknown id updates no row.
        String query = "UPDATE contract SET domainId=? WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, domainId);
            ps.setInt(2, contractId);
            ps.executeUpdate();
        }
        catch (SQLException ex)
        {
            throw new BGException(ex);
        }
    }

    public List<Contract> getContractByTextParameter(int parameterId, String value)
        throws BGException
    {
        List<Contract> result = new ArrayList<Contract>();

        // Exact value match on the text parameter table, joined to the contract; every matching
        // row becomes a Contract through getFromRS.
        String query = "SELECT * FROM contract_parameter_type_1 AS p LEFT JOIN contract AS c ON c.id=p.cid " +
            "WHERE p.pid=? AND p.val=?";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;
            ps.setInt(index++, parameterId);
            ps.setString(index++, value);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    result.add(getFromRS(rs));
                }
            }

            return result;
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }
    }

    public int getContractIdByTextParameter(int parameterId, String value)
        throws BGException
    {
        int result = 0;

        // Only the first row ordered by scid ascending is taken, so a super contract (-1) wins
        // over an independent one (0), and both win over a sub-contract. Zero is returned when
        // nothing matches.
        String query = "SELECT p.cid FROM contract_parameter_type_1 AS p LEFT JOIN contract AS c ON c.id=p.cid " +
            "WHERE p.pid=? AND p.val=? ORDER BY c.scid ASC LIMIT 1";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;
            ps.setInt(index++, parameterId);
            ps.setString(index++, value);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    result = rs.getInt(1);
                }
            }

            return result;
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }
    }

    /**
     * Возвращает список контрактов, текстовые параметры которых (строка, телефон, email) с указанным идентификатором
     * имеют схожие значение с value
     * @param parameterId - идентификатор параметра
     * @param value - искомое значение
     * @return list Contract
     */
    public List<Contract> getContractForTextlikeParamValue(int parameterId, String value)
    {
        // A blank value returns null, not an empty list.
        if(Utils.isBlankString(value))
        {
            return null;
        }

        List<Contract> result = new ArrayList<Contract>();

        // One query checks the same parameter id in the text, phone and email tables; a contract
        // matches if any of the three holds the value.
        String query = "SELECT contract.* FROM contract " +
        "LEFT JOIN contract_parameter_type_1 as param_string ON param_string.cid=contract.id AND param_string.pid=? " +
        "LEFT JOIN contract_parameter_type_phone_item as param_phone_item ON param_phone_item.cid = contract.id AND param_phone_item.pid=? " +
        "LEFT JOIN contract_parameter_type_3 as param_email ON param_email.cid = contract.id AND param_email.pid=? " +
        "WHERE param_string.val=? OR param_phone_item.phone=? OR param_email.email LIKE ?";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            int index = 1;
            ps.setInt(index++, parameterId);
            ps.setInt(index++, parameterId);
            ps.setInt(index++, parameterId);
            ps.setString(index++, value.trim());
            // Phones are compared with spaces and plus signs removed, so "+1 234" is searched as
            // "1234".
            ps.setString(index++, value.trim().replace(" ", "").replace("+", ""));
            ps.setString(index++, "%<" + value.trim().replace(" ", "").replace(";", "") + ">%");
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    result.add(getFromRS(rs));
                }
            }
        }
        catch (Exception ex)
        {
            // Errors are logged and the rows read so far are returned, so a failure yields a
            // partial or empty list.
            logError(ex);
        }

        return result;
    }

    public String contractListByFilter(ContractFilters contractFilters, List<FilterEntityAttr> entityFilter, Page page) throws BGException
    {
        return "{}";
    }

    /**
     * Проверка значения параметра {@link EntityAttr} договора
     */
    public void checkContractParameter(final EntityAttr entityAttr) throws BGException
    {
        super.checkEntityAttribute(entityAttr);
    }

    public Contract createFromPattern(ContractCreateData data, boolean inModules) throws Exception
    {
        return createFromPattern(data, null, inModules);
    }

    public Contract createFromPattern(ContractCreateData data, Map<String, Object> params, boolean inModules) throws Exception
    {
        Contract result = null;
        String title = data.getTitle();
        String query = null;
        try (Statement st = con.createStatement())
        {
            ContractPatternDao contractPatternDao = new ContractPatternDao(con);
            int id = -1;
            // A missing pattern is replaced by a new empty ContractPattern so later steps can read
            // it without null checks; the pattern branches run only when its id is positive.
            ContractPattern pattern = contractPatternDao.getPattern(data.getPatternId());

            if (pattern == null)
            {
                pattern = new ContractPattern();
            }

            // Before anything is inserted, modules may veto. A check-mode create event with
            // contract id 0 is requested, and a non-blank error aborts creation.
            if (pattern.getId() > 0 && pattern.getData() != null && inModules)
            {
                ContractCreateEvent checkEvent = new ContractCreateEvent(userId, 0, pattern, params, true);
                checkEvent.setDateFrom(data.getDateFrom());
                checkEvent = EventProcessor.getInstance().request(checkEvent);

                if (Utils.notBlankString(checkEvent.getError()))
                {
                    throw new BGException(checkEvent.getError());
                }
            }

            // Commits the connection's pending work before the inserts below.
            con.commit();

            boolean add = false;
            // из шаблона или из кастомного заголовка
            int namePatternId = - 1;
            // An explicit title is used as given; only a null title starts generation.
            if (data.getTitle() == null)
            {
                // The pattern's name generator supplies the template when its id is positive;
                // otherwise the template starts empty.
                namePatternId = pattern.getNamePatternId();
                String namePattern = namePatternId > 0 ? (new BGGeneratorDao(con).get(namePatternId)).getPattern()
                            : "";
                if(data.getCustomTitle() != null)
                {
                    // A custom title without a ${ placeholder is literal, so it is checked for
                    // duplicates here, before expansion; titles with placeholders are checked
                    // after expansion.
                    if(data.getCustomTitle().indexOf("${") == -1 &&
                            new ContractPatternDao(con).isContractTitleDuplicated(data.getCustomTitle(), false, -1))
                    {
                        throw new BGMessageException(MESSAGE_ABOUT_DUPLICATE);
                    }
                    namePattern = data.getCustomTitle();
                }
                if (Utils.notBlankString(namePattern))
                {
                    // The template is expanded with the start date and title parameters, and add
                    // marks the title as generated.
                    title = new ContractPatternDao(con).getContractTitle(namePattern, data.getDateFrom(), data.getTitleParams());
                    add = true;
                }
            }

            // Generated titles are checked with this class's case-insensitive count query, and
            // explicit titles through ContractPatternDao. Either duplicate aborts creation with
            // the duplicate message.
            if ((add && !checkContractTitleOnDublication(title, -1))
                        || (!add && new ContractPatternDao(con).isContractTitleDuplicated(title, true, -1)))
            {
                throw new BGMessageException(MESSAGE_ABOUT_DUPLICATE);
            }

            // A blank result falls back to the fixed default title.
            if (Utils.isBlankString(title))
            {
                title = "New contract";
            }

            if (pattern.getId() > 0)
            {
                // Starts from the pattern's group mask and sets one bit for each label id below
                // 66, at position id - 2: label 5 sets 1L << 3, which adds 8.
                long groups = pattern.getGroups();
                for (Integer contractLabelId : pattern.getContractLabels())
                {
                    if (contractLabelId < 66)
                    {
                        groups = groups | (1L << (contractLabelId - 2));
                    }
                }

                // With a pattern, the groups, limit sum, balance mode, parameter group, face,
                // comment pattern, status and domain come from the pattern; title and password
                // come from the request.
                query = "INSERT INTO contract SET gr=?, title=?, pswd=?, date1=?, date2=?, closesumma=?, mode=?, pgid=?, fc=?, title_pattern_id=?, status=?, domainId=?";

                try (PreparedStatement ps = con.prepareStatement(query))
                {
                    ps.setLong(1, groups);
                    ps.setString(2, title);
                    ps.setString(3, data.getPassword());
                    ps.setDate(4, TimeUtils.convertDateToSqlDate(data.getDateFrom()));

                    // Zero days to live leaves date2 open. Otherwise the end is inclusive, start
                    // plus daysToLive - 1, so 30 days from the 1st of a month end on the 30th.
                    if (pattern.getDaysToLive() == 0)
                    {
                        ps.setDate(5, null);
                    }
                    else
                    {
                        LocalDate dateFrom = TimeUtils.convertDateToLocalDate(data.getDateFrom());
                        ps.setDate(5,TimeUtils.convertLocalDateToSqlDate(dateFrom.plusDays(pattern.getDaysToLive() - 1)));
                    }
                    ps.setBigDecimal(6, pattern.getClosesumma());
                    ps.setInt(7, pattern.getMode());
                    ps.setInt(8, pattern.getParamsGroupId());
                    ps.setInt(9, pattern.getFc());
                    ps.setInt(10, pattern.getPatternId());
                    ps.setInt(11, pattern.getStatus());
                    ps.setInt(12, pattern.getDomainId());
                    ps.executeUpdate();
                }
            }
            else
            {
                // Without a pattern only title, start date and password are set; the other columns
                // take their database defaults.
                query = "INSERT INTO contract SET title=?, date1=?, pswd=?";

                try (PreparedStatement ps = con.prepareStatement(query))
                {
                    ps.setString(1, title);
                    ps.setDate(2,  TimeUtils.convertDateToSqlDate(data.getDateFrom()));
                    ps.setString(3, data.getPassword());
                    ps.executeUpdate();
                }
            }

            // The new id is read as the connection's last insert id, so no other insert may run on
            // the connection in between.
            id = ServerUtils.lastInsertId(con);
            // Pattern labels are also stored as label links for the new contract, as well as the
            // bits set in gr above.
            new ContractLabelDao(con).setContractLabelIds(id, new ArrayList<Integer>(pattern.getContractLabels()));
            // The contract is reloaded so that later steps use the stored dates.
            result = get(id);

            ContractStatus contractStatus = new ContractStatus()
                .setContractId(id).setStatus(pattern.getStatus()).setDateFrom(data.getDateFrom()).setDateTo(null)
                .setComment("Статус установлен сервером");
            // Writes an initial status record from the start date with an open end and a fixed
            // server comment.
            new ContractStatusDao(con).changeStatus(contractStatus, userId, false);

            if (result != null)
            {
                List<String> moduleList = pattern.getModuleList();

                // Each module id in the pattern gets one contract_module row, reusing one prepared
                // statement.
                if (moduleList != null && !moduleList.isEmpty())
                {
                    query = "INSERT INTO contract_module SET cid=?, mid=?";
                    try (PreparedStatement ps = con.prepareStatement(query))
                    {
                        ps.setInt(1, result.getId());
                        for (String moduleId : moduleList)
                        {
                            ps.setString(2, moduleId);
                            ps.executeUpdate();
                        }
                    }
                }

                if (pattern.getData() != null)
                {
                    // Pattern XML may list objects under an objects element. Each object entry
                    // gives a type and an amount, and that many objects of the type are created
                    // with an empty title from the start date.
                    Element objectsElement = XMLUtils.selectElement(pattern.getData(), "//objects");
                    if (objectsElement != null)
                    {
                        ObjectDao com = new ObjectDao(con);
                        NodeList objects = objectsElement.getElementsByTagName("object");
                        for (int i = 0; i < objects.getLength(); i++)
                        {
                            Element singleObject = (Element) objects.item(i);
                            int oid = Utils.parseInt(singleObject.getAttribute("type"));
                            int amount = Utils.parseInt(singleObject.getAttribute("amount"));
                            for (int j = 0; j < amount; j++)
                            {
                                ContractObject newObj = new ContractObject()
                                    .setTitle("")
                                    .setContractId(id)
                                    .setTypeId(oid)
                                    .setDateFrom(data.getDateFrom());
                                com.update(newObj);
                            }
                        }
                    }
                }

                // Services take the contract's own start and end dates, bound once before the loop
                // because only the service id changes per row.
                List<String> serviceList = pattern.getServiceList();
                if (serviceList != null && !serviceList.isEmpty())
                {
                    query = "INSERT INTO contract_service SET cid=?, sid=?, date1=?, date2=?";
                    try (PreparedStatement ps = con.prepareStatement(query))
                    {
                        ps.setInt(1, result.getId());
                        ps.setDate(3, TimeUtils.convertDateToSqlDate(result.getDateFrom()));
                        ps.setDate(4, TimeUtils.convertDateToSqlDate(result.getDateTo()));

                        for (String serviceId : serviceList)
                        {
                            ps.setString(2, serviceId);
                            ps.executeUpdate();
                        }
                    }
                }

                // Only the first tariff group of the pattern is assigned, and only when its id is
                // positive.
                if(pattern.getTariffGroupList().size() > 0)
                {
                    int tariffGroupId = pattern.getTariffGroupList().get(0);
                    if(tariffGroupId > 0)
                    {
                        ContractTariffGroup contractTariffGroup = new ContractTariffGroup().setContractId(result.getId()).setTariffGroupId(tariffGroupId);
                        new ContractTariffGroupDao(con).update(contractTariffGroup);
                    }
                }

                query = "INSERT INTO contract_tariff SET cid=?, tpid=?, date1=?, date2=?, pos=?, tariff_group_id=?";
                try (PreparedStatement ps = con.prepareStatement(query))
                {
                    ps.setInt(1, result.getId());
                    List<String> tariffData = pattern.getTariffPlanList();
                    // Tariffs given in the request replace the pattern's plan list. They carry
                    // only the plan id, so each one receives the default fields below.
                    if(data.getContractTariffs() != null && !data.getContractTariffs().isEmpty())
                        tariffData = data.getContractTariffs().stream().map(a->String.valueOf(a.getTariffPlanId())).toList();
                    for (String tariffPlan : tariffData)
                    {
                        // Each entry is colon-separated: plan id, position, tariff group, start
                        // kind and offset, end kind and offset. Missing fields are filled with
                        // defaults: "12" becomes "12:0:-1:currentDate:0:unlim:0" and "12:3"
                        // becomes "12:3:-1:currentDate:0:unlim:0".
                        String[] aa = tariffPlan.split(":");

                        if (aa.length < 2)
                        {
                            tariffPlan += ":0:-1:currentDate:0:unlim:0";
                        }
                        else if (aa.length < 3)
                        {
                            tariffPlan += ":-1:currentDate:0:unlim:0";
                        }
                        else if (aa.length < 4)
                        {
                            tariffPlan += ":currentDate:0:unlim:0";
                        }

                        aa = tariffPlan.split(":");

                        // An entry with four to six fields is not padded and still lacks fields,
                        // so it is logged and skipped.
                        if (aa.length < 7)
                        {
                            getLogger().error("createFromPattern: tariffPlan = {}; aa.length = {}", tariffPlan, aa.length);
                            continue;
                        }

                        // The start is derived from the contract start using the start kind and
                        // offset, and the end is derived from that start using the end kind and
                        // offset.
                        LocalDate from = TimeUtils.getPeriodFrom(TimeUtils.convertDateToLocalDate(result.getDateFrom()), aa[3], Utils.parseInt(aa[4]));
                        LocalDate to = TimeUtils.getPeriodTo(from, aa[5], Utils.parseInt(aa[6]));

                        // An unparsable plan id is stored as 0.
                        ps.setInt(2, Utils.parseInt(aa[0], 0));
                        ps.setDate(3, TimeUtils.convertLocalDateToSqlDate(from));
                        ps.setDate(4, TimeUtils.convertLocalDateToSqlDate(to));
                        ps.setInt(5, Utils.parseInt(aa[1])); // position
                        ps.setInt(6, Utils.parseInt(aa[2])); // tariff group
                        ps.executeUpdate();
                    }
                }
                ContractScriptManager contractScriptManager = new ContractScriptManager(con);
                for (Integer scriptId : pattern.getScriptList())
                {
                    ContractScript contractScript = new ContractScript();
                    contractScript.setContractId(result.getId());
                    contractScript.setScriptId(scriptId);
                    // Scripts start now, not at the contract start, and have no end.
                    contractScript.setPeriod(new Period(new Date(), null));
                    contractScriptManager.updateContractScript(contractScript);
                }
                int webMenuId = pattern.getWebMenuId();
                if (webMenuId > 0)
                {
                    new WebMenuDao(con).setWebMenuIdForContract(webMenuId, id);
                }

                // Limit management is switched on only for the exact pattern value "on".
                if ("on".equals(pattern.getLimitMode()))
                {
                    new LimitManager(con).setLimitManageMode(userId, result.getId(), 0);
                }

                // After all rows exist, modules receive the non-check create event with the new id
                // and the stored dates.
                if ((pattern != null && pattern.getData() != null) && inModules)
                {
                    ContractCreateEvent contractCreateEvent = new ContractCreateEvent(userId, id, pattern, params, false);

                    contractCreateEvent.setDateFrom(result.getDateFrom());
                    contractCreateEvent.setDateTo(result.getDateTo());
                    contractCreateEvent = EventProcessor.getInstance().request(contractCreateEvent);
                }
            }
            if (data.getContractSuperId() > 0)
            {
                // A requested super contract is linked through addSub; a returned rule message
                // aborts creation.
                String subError = addSub(data.getContractSuperId(), id, data.getContractSubMode());
                if (subError != null)
                {
                    throw new BGMessageException(subError);
                }
                // The returned object was loaded before addSub ran, so the link is copied onto it
                // in memory.
                result.setSuperContractId(data.getContractSuperId());
                result.setBalanceSubMode((byte)data.getContractSubMode());
            }
        }
        catch (Exception ex)
        {
            // Except for duplicate-title failures, the attempted title is removed from the pattern
            // DAO's last-titles list.
            if(!MESSAGE_ABOUT_DUPLICATE.equals(ex.getMessage()))
                ContractPatternDao.removeContractTitleFromLastTitles(title);

            // User-facing messages propagate unchanged. Any other error is logged and rethrown as
            // a BGException carrying the exception's message and the exception's own cause.
            if (ex instanceof BGMessageException)
            {
                throw ex;
            }
            logError(ex);
            throw new BGException(ex.getMessage(), ex.getCause());
        }
        return result;
    }

    public boolean checkContractTitleOnDublication(String contractTitle, int contractId)
    {
        boolean result = true;
        // True means the title is free. The comparison is case-insensitive, so "ab" collides with
        // an existing "AB". A positive contractId excludes that contract so it can keep its own
        // title.
        String query = "SELECT count(*) FROM contract WHERE " + (contractId > 0 ? "id<>" + contractId + " AND " : "") + "UPPER(title)=?";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setString(1, contractTitle.toUpperCase());
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                result = rs.getInt(1) == 0;
            }
        }
        catch (Exception ex)
        {
            // A query failure is logged, and the method then returns true, treating the title as
            // free.
            logError(ex);
        }

        return result;
    }

    public String addSub(int superId, int subId, int subMode) throws SQLException, BGException
    {
        // Only an independent contract (scid 0) may become a sub, and a contract that is itself a
        // sub cannot act as a super contract. Violations return a message instead of throwing.
        Contract contract = get(subId);
        if (contract.getSuperContractId() != 0)
        {
            return "Субдоговором можно сделать только независимый договор!";
        }

        Contract superContract = get(superId);
        if (superContract.isSub())
        {
            return "Супердоговором не может выступать субдоговор!";
        }

        // A null date means the sub's first balance month lies in the closed period; this blocks
        // linking only in sub mode 0.
        Date recalculateDate = getRecalculateDate(contract.getId());
        if (recalculateDate == null && subMode == 0)
        {
            return "Субдоговор имеет записи баланса в закрытом периоде!!";
        }

        // The sub gets the super's id and its sub mode, and its sub_list is emptied.
        String query = "UPDATE contract SET scid=?, sub_list='', sub_mode=? WHERE id=?";
        PreparedStatement psSetSuper = con.prepareStatement(query);
        psSetSuper.setInt(1, superId);
        psSetSuper.setInt(2, subMode);
        psSetSuper.setInt(3, subId);
        psSetSuper.executeUpdate();
        psSetSuper.close();

        // Refreshes the super's scid and its list of mode-0 subs.
        updateSuperContractDependSubList(superId);

        // In mode 0 the sub's summa1 balance column is zeroed, and both contracts are then
        // recalculated from the sub's first balance month.
        if (subMode == 0)
        {
            query = "UPDATE contract_balance SET summa1=0 WHERE cid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, subId);
            ps.executeUpdate();
            ps.close();

            BalanceUtils bu = new BalanceUtils(con);
            bu.recalculateBalance(superId, recalculateDate);
            bu.recalculateBalance(subId, recalculateDate);
            bu.close();
        }

        // Modified events for both contracts go through the server context after commit when a
        // context exists; without one they are published at once.
        ServerContext context = ServerContext.get();
        if (context != null)
        {
            context.publishAfterCommit(new ContractModifiedEvent(userId, subId));
            context.publishAfterCommit(new ContractModifiedEvent(userId, superId));
        }
        else
        {
            EventProcessor.getInstance().publish(new ContractModifiedEvent(userId, subId));
            EventProcessor.getInstance().publish(new ContractModifiedEvent(userId, superId));
        }

        return null;
    }

    public void updateSuperContractDependSubList(int superId) throws SQLException
    {
        // Rebuilds the super's link fields from its current subs. scid becomes -1 when any sub
        // exists and 0 otherwise, and sub_list holds the ids of mode-0 subs: subs 10 (mode 0), 11
        // (mode 1) and 12 (mode 0) give scid -1 and "10,12".
        StringBuffer subList = new StringBuffer();
        String query = "SELECT id, sub_mode FROM contract WHERE scid=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, superId);

        boolean hasSub = false;
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            hasSub = true;

            int mode = rs.getInt(2);

            if (mode != 0)
            {
                continue;
            }

            if (subList.length() != 0)
            {
                subList.append(",");
            }
            subList.append(rs.getString(1));
        }
        ps.close();

        query = "UPDATE contract SET scid=?, sub_list=? WHERE id=?";
        ps = con.prepareStatement(query);

        // With no subs left, the contract becomes independent again.
        if (!hasSub)
        {
            ps.setInt(1, 0);
            ps.setString(2, "");
        }
        else
        {
            ps.setInt(1, -1);
            ps.setString(2, subList.toString());
        }
        ps.setInt(3, superId);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Возвращает дату 1-го числа месяца первой записи в балансе
     * или null, если она раньше закрытого периода.
     */
    private Date getRecalculateDate(int cid) throws SQLException
    {

        // Defaults to the current time when the contract has no balance rows.
        Calendar recalculateDate = new GregorianCalendar();

        String query = "SELECT yy, mm FROM contract_balance WHERE cid=? ORDER BY yy, mm";
        try (PreparedStatement firstDatePs  = con.prepareStatement(query))
        {
            firstDatePs.setInt(1, cid);

            try (ResultSet rs = firstDatePs.executeQuery())
            {
                if (rs.next())
                {
                    // Takes the earliest year and month, shifting the month because Calendar
                    // months start at 0: mm 3 gives month index 2, day 1.
                    recalculateDate = new GregorianCalendar(rs.getInt(1), rs.getInt(2) - 1, 1);
                }
            }
        }


        // A first month before the closed period date yields null, which callers treat as a
        // refusal for mode-0 subs.
        Calendar closePeriodDate = ClosedDateChecker.getInstance().getClosePeriodDate(1);
        if (closePeriodDate != null && TimeUtils.dateBefore(recalculateDate, closePeriodDate))
        {
            return null;
        }


        return recalculateDate.getTime();
    }

    public String freeContract(int contractId) throws Exception
    {
        // Unlinks a sub from its super. The same closed-period rule as in addSub applies to mode
        // 0; then scid and sub_list are cleared and the super's link fields rebuilt.
        Contract contract = get(contractId);
        int superCid = contract.getSuperContractId();

        Date recalculateDate = getRecalculateDate(contract.getId());
        if (recalculateDate == null && contract.getBalanceSubMode() == 0)
        {
            return "Субдоговор имеет записи баланса в закрытом периоде!!";
        }

        String query = "UPDATE contract SET scid=0, sub_list='' WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, contractId);
        ps.executeUpdate();
        ps.close();

        updateSuperContractDependSubList(superCid);

        // Only mode-0 subs trigger recalculation of both contracts from the first balance month.
        if (contract.getBalanceSubMode() == 0)
        {
            BalanceUtils bu = new BalanceUtils(con);
            bu.recalculateBalance(superCid, recalculateDate);
            bu.recalculateBalance(contractId, recalculateDate);
            bu.close();
        }

        return null;
    }

    /**
     * выставляет контрактом дату закрытия = текущей дате, если она позже заданной настройками
     */
    public void closeContract(int contractId) throws SQLException, BGException
    {
        // Uses module 0 and user 0 for the closed-period check, with today as the close date.
        closeContract(contractId, 0, 0, new Date());
    }

    /**
     * выставляет контрактом дату закрытия = текущей дате, если она позже заданной настройками
     */
    public void closeContract(int contractId, int moduleId, int userId) throws SQLException, BGException
    {
        closeContract(contractId, moduleId, userId, new Date());
    }

    /**
     * выставляет контрактом дату закрытия,  если она позже заданной настройками
     */
    public void closeContract(int contractId, int moduleId, int userId, Date date) throws BGException
    {

        // A missing contract is reported as a user-facing error.
        Contract contract = get(contractId);

        if (contract == null)
        {
            throw new BGMessageException("Договор не найден в базе");
        }

        // A null date reopens the contract: every check is skipped and changeDate2 only clears
        // date2.
        if (date != null)
        {
            Calendar closedDate = null;
            // When the closed-period check applies to this module and user, the old and the new
            // end date are both validated against it.
            if ((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractDate2", moduleId, userId)) != null)
            {
                ClosedDateChecker.checkDatesForUpdate(closedDate, contract.getDateTo(), date);
            }
            List<Contract> dependSubList = new ArrayList<Contract>();
            Contract subContract = null;
            if (contract.getSuperContractId() == -1)
            {
                // For a super contract, every mode-0 sub in sub_list is checked first. Subs
                // already closed on or before the date are skipped, and a module veto names the
                // failing sub in its message.
                for (int subContractId : Utils.toIntegerList(contract.getDependSubList()))
                {
                    subContract = get(subContractId);
                    dependSubList.add(subContract);

                    if (subContract.getDateTo() != null && TimeUtils.dateBeforeOrEq(subContract.getDateTo(), date))
                    {
                        continue;
                    }

                    String error = checkClosePossible(subContractId, date, userId);
                    if (Utils.notBlankString(error))
                    {
                        throw new BGMessageException("Субдоговор #" + subContractId + " " + error);
                    }
                }
            }

            // The contract itself is checked after its subs, so nothing is written until every
            // check has passed.
            String error = checkClosePossible(contractId, date, userId);
            if (Utils.notBlankString(error))
            {
                throw new BGException(error);
            }

            if (contract.getSuperContractId() == -1)
            {
                try
                {
                    // Subs are closed before the super, again skipping those already closed by
                    // that date.
                    for (Contract subC : dependSubList)
                    {
                        if (subC.getDateTo() != null && TimeUtils.dateBeforeOrEq(subC.getDateTo(), date))
                        {
                            continue;
                        }

                        changeDate2(subC.getId(), date, userId);
                    }
                }
                catch (Exception ex)
                {
                    throw new BGException(ex);
                }
            }
        }

        try
        {
            // The contract's own end date is written last, including in the reopen case.
            changeDate2(contractId, date, userId);
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }
    }

    public List<Contract> getContracts(List<Integer> ids) throws BGException
    {
        List<Contract> result = new ArrayList<>();

        if (ids == null ||ids.isEmpty())
        {
            return result;
        }

        // Ids come from a typed list, so only numbers are joined into the IN clause.
        String query = "SELECT * FROM " + tableName + " WHERE id IN ( " + Utils.toString(ids) + " )";
        try(PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery())
        {
            while(rs.next())
            {
                result.add(getFromRS(rs));
            }
            return result;
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }
    }

    public List<Contract> getContractsByTitles(List<String> titles) throws BGException
    {
        List<Contract> result = new ArrayList<>();

        if (titles == null || titles.isEmpty())
        {
            return result;
        }

        // Builds one placeholder per title: for three titles, ", ?, ?, ?" without its first
        // character gives " ?, ?, ?".
        String query = "SELECT * FROM " + tableName + " WHERE title IN (" + ", ?".repeat(titles.size()).substring(1) + " )";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            int len = titles.size();
            for (int index = 1; index <= len; index++)
            {
                ps.setString(index, titles.get(index - 1));
            }

            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    result.add(getFromRS(rs));
                }
            }
            return result;
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }
    }

    public List<Integer> getContractIdsByTitles(List<String> titles) throws BGException
    {
        List<Integer> result = new ArrayList<>();

        if (titles == null || titles.isEmpty())
        {
            return result;
        }

        // Chains one OR per title after a false seed: two titles give "WHERE false  OR title=? OR
        // title=?".
        String query = "SELECT id FROM " + tableName + " WHERE false " + " OR title=?".repeat(titles.size());
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            int len = titles.size();
            for (int index = 1; index <= len; index++)
            {
                ps.setString(index, titles.get(index - 1));
            }

            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    result.add(rs.getInt(1));
                }
            }
            return result;
        }
        catch (Exception ex)
        {
            throw new BGException(ex);
        }
    }

    private String checkClosePossible(int contractId, Date date, int userId) throws BGException
    {
        // Asks modules in check mode whether the contract may close on that date and returns the
        // error text set on the event, if any.
        ContractCloseEvent checkEvent = new ContractCloseEvent(userId, contractId, date, true);
        EventProcessor.getInstance().request(checkEvent);
        return checkEvent.getError();
    }

    private void changeDate2(int contractId, Date date, int userId) throws SQLException, BGException
    {

        // A null date reopens only the contract row; services, tariffs and other dependent rows
        // keep their end dates, and no close event is sent.
        if (date == null)
        {
            String query = "UPDATE contract SET date2=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setNull(1, java.sql.Types.DATE);
                ps.setInt(2, contractId);
                ps.executeUpdate();
            }
        }
        else
        {
            java.sql.Date sqlDate = TimeUtils.convertDateToSqlDate(date);
            String query = "UPDATE contract SET date2=? WHERE id=?";

            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setDate(1, sqlDate);
                ps.setInt(2, contractId);
                ps.executeUpdate();
            }

            // Each dependent table is closed only where date2 is still open, so earlier end dates
            // are kept.
            query = "UPDATE contract_service SET date2=? WHERE isNull( date2 ) AND cid=?";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                ps.setDate(1, sqlDate);
                ps.setInt(2, contractId);
                ps.executeUpdate();
            }

            query = "UPDATE contract_tariff SET date2=? WHERE isNull( date2 ) AND cid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setDate(1, sqlDate);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();

            query = "UPDATE contract_tree_link SET date2=? WHERE isNull( date2 ) AND cid=?";
            ps = con.prepareStatement(query);
            ps.setDate(1, sqlDate);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();

            query = "UPDATE contract_script SET date2=? WHERE isNull( date2 ) AND cid=?";
            ps = con.prepareStatement(query);
            ps.setDate(1, sqlDate);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();

            query = "UPDATE object SET date2=? WHERE isNull( date2 ) AND cid=?";
            ps = con.prepareStatement(query);
            ps.setDate(1, sqlDate);
            ps.setInt(2, contractId);
            ps.executeUpdate();
            ps.close();

            // After every row is closed, modules get the non-check close event synchronously.
            EventProcessor.getInstance().request(new ContractCloseEvent(userId, contractId, date, false));
        }
    }

    public boolean isSubContract(int contractId, int subContractId) throws SQLException
    {
        boolean result = false;

        // True when the scid of subContractId points at contractId.
        String query = "SELECT * FROM " + tableName + " WHERE id=? AND scid=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, subContractId);
            ps.setInt(2, contractId);

            try (ResultSet rs = ps.executeQuery())
            {
                if (rs.next())
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Строковое условие фильтрации для sql запросов
     */
    private String getFilter(ContractFilters contractFilters, String tableNameDate2)
    {
        // Builds literal SQL conditions from the filters. del, fc and scid are unqualified, while
        // the date check uses the given table name; a face type of -1 or lower adds no face
        // condition.
        String filter = (contractFilters.isHidden() ? "" : " AND del=0 ")
            + (contractFilters.getFaceType() > -1 ? " AND fc=" + contractFilters.getFaceType() + " " : "");

        // Unless sub-contracts are requested, only independent (0) and super (-1) contracts
        // remain.
        if (!contractFilters.isSubContracts())
        {
            filter += " AND scid IN ( 0, -1 ) ";
        }
        if (!contractFilters.isClosed())
        {
            // With closed false, contracts whose date2 is before the database's CURRENT_DATE are
            // excluded; list binds the application's date instead.
            filter += " AND (" + tableNameDate2 + ".date2 IS NULL OR CURRENT_DATE<=" + tableNameDate2 + ".date2 ) ";
        }

        return filter;
    }

    private String getWhereParameterIds(Set<Integer> ids, String columnName)
    {
        // Returns an empty string for a null or empty set, so no id condition is added and every
        // parameter of that table is searched.
        return (ids != null && !ids.isEmpty() ? " AND param." + columnName + " IN ( " + Utils.toString(ids) + " ) " : "");
    }

    private void listContractSearchDto(String tableName, List<ContractSearchDto> list, Page page, ParamValueFormater function)
            throws SQLException
    {
        // Page.toSqlLimit appends the limit clause for the requested page.
        String query = "SELECT * FROM " + tableName + Page.toSqlLimit(page);
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query))
        {
            while (rs.next())
            {
                // These column names are the aliases used by every search query, so each query
                // must keep contract_id, contract_title, contract_comment and parameter_value.
                list.add(new ContractSearchDto().setContractId(rs.getInt("contract_id")).setContractTitle(rs.getString("contract_title"))
                    .setContractComment(rs.getString("contract_comment")).setSearchValue(function.format(rs)));
            }
        }
    }

    /**
     * Per-search formatter for parameter_value, so a date search can format dates while text
     * searches return the raw string.
     */
    @FunctionalInterface
    public interface ParamValueFormater
    {
        public String format(ResultSet rs) throws SQLException;
    }

    public Map<Integer, String> getContractTitles(List<Integer> contractIds) throws SQLException
    {
        // Null is rejected outright; an empty list returns an empty map without a query.
        Objects.requireNonNull(contractIds, "contractIds must be not null");

        Map<Integer, String> contractTitles = new HashMap<Integer, String>();
        if (Utils.isEmptyCollection(contractIds))
        {
            return contractTitles;
        }

        String query = "SELECT id, title FROM " + tableName + " WHERE id IN (" + Utils.toString(contractIds) + ")";

        try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                contractTitles.put(rs.getInt(1), rs.getString(2));
            }
        }
        return contractTitles;
    }

    public int[] getSubContractModeStat(int contractId) throws SQLException
    {
        // Index 0 counts subs with sub_mode 0 and index 1 counts all other modes; a contract
        // without subs gives {0, 0}.
        int[] result = new int[] { 0, 0 };

        String query = "SELECT sub_mode FROM " + tableName + " WHERE scid=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractId);

            int dep = 0;
            int indep = 0;

            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    if (rs.getInt(1) == 0)
                    {
                        dep++;
                    }
                    else
                    {
                        indep++;
                    }
                }
            }
            result[0] = dep;
            result[1] = indep;
        }

        return result;
    }

    public List<Integer> getContractIdsByPatternId(int patternId) throws SQLException
    {
        List<Integer> contractIds = new ArrayList<Integer>();

        // Matches on title_pattern_id, the column that getFromRS reads into the comment pattern
        // id.
        String query = "SELECT id FROM " + tableName + " WHERE title_pattern_id=?";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, patternId);

            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                {
                    contractIds.add(rs.getInt(1));
                }
            }
        }
        return contractIds;
    }

    /**
     * Обновляет комментарий указанного договора по его шаблону
     */
    public void updateContractComment(int contractId) throws SQLException
    {
        int patternId = 0;
        String query = "SELECT title_pattern_id FROM contract WHERE id=?";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, contractId);
            try (ResultSet rs = ps.executeQuery())
            {
                // Takes the contract's pattern id; a missing contract leaves 0, and then nothing
                // is updated.
                while (rs.next())
                {
                    patternId = rs.getInt(1);
                }
            }
        }

        if (patternId > 0)
        {
            query = "UPDATE contract SET comment=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                // The comment is regenerated from the pattern and the contract's current values.
                ps.setString(1, new ContractCommentPatternDao(con).transformValueToComment(patternId, contractId));
                ps.setInt(2, contractId);
                ps.executeUpdate();
            }
        }
    }

    public static Contract getContract(Connection con, int contractId)
        throws BGException
    {
        // Short-lived DAO with user id 0, closed by try-with-resources after the single lookup.
        try (ContractDao contractDao = new ContractDao(con, 0))
        {
            return contractDao.get(contractId);
        }
    }

    public static Map<Integer, String> getContractTitles(Connection con, List<Integer> contractIds) throws Exception
    {
        // Same short-lived DAO with user id 0, used for one titles lookup.
        try (ContractDao contractDao = new ContractDao(con, 0))
        {
            return contractDao.getContractTitles(contractIds);
        }
    }

}
