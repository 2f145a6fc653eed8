/*
 * Reads and writes contract patterns over one JDBC connection given by the caller, and builds
 * contract titles from a title pattern. getPattern loads the pattern row, parses its XML data for
 * the web menu id and the contract labels, then adds the pattern's module and service lists. The
 * list queries build their IN clauses with one placeholder per id and bind them through setInts.
 * Title generation replaces ${...} macros with dates, named-number values or caller values. A
 * static set shared by all instances reserves titles of contracts being created until
 * removeContractTitleFromLastTitles releases them.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.server.bean;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractPatternNamedNumberDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractParameterData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Шаблоны договоров (таблица contract_pattern, модули шаблона - contract_pattern_modules, услуги -
 * contract_pattern_services) и названия договоров по шаблону названия.
 * <p>
 * В data шаблона (XML) корневой элемент несёт атрибут webMenuId, а элемент contractLabels - метки
 * договора элементами item с атрибутом id.
 */
public class ContractPatternDao {

    /**
     * Макрос шаблона названия: ${имя}.
     */
    private static final Pattern TITLE_MACRO = Pattern.compile("\\$\\{([^}]*)\\}");

    /**
     * Названия договоров (в верхнем регистре), занятые создаваемыми договорами: проверка с
     * занятием (см. {@link #isContractTitleDuplicated(String, boolean, int)}) не выдаёт одно название
     * двум договорам, которые создаются одновременно.
     */
    private static final Set<String> lastTitles = new HashSet<>();

    /**
     * Statements are opened and closed per call, but this class never closes or commits the
     * connection itself.
     */
    private final Connection con;

    public ContractPatternDao(Connection con) {
        this.con = con;
    }

    /**
     * Шаблон по коду или null, если его нет.
     */
    public ContractPattern getPattern(int id) throws BGException {
        try {
            ContractPattern pattern = null;
            // SELECT * is used because getFromRS reads every column it needs by name.
            try (PreparedStatement ps = con.prepareStatement("SELECT * FROM contract_pattern WHERE id=?")) {
                ps.setInt(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        pattern = getFromRS(rs);
                    }
                }
            }
            // The module and service queries run only when the row exists; for an unknown id no
            // further queries run and null is returned.
            if (pattern != null) {
                pattern.setModuleList(getStrings("SELECT mid FROM contract_pattern_modules WHERE pattern_id=?", id));
                pattern.setServiceList(getStrings("SELECT sid FROM contract_pattern_services WHERE pattern_id=?", id));
            }
            return pattern;
        } catch (SQLException | ParserConfigurationException | SAXException | IOException e) {
            // Every checked failure, including XML in the data column that cannot be parsed,
            // reaches the caller as a BGException.
            throw new BGException(e);
        }
    }

    /**
     * Maps the current row of contract_pattern; the list columns hold comma-separated text, which
     * toList turns into strings and Utils into integer lists or sets.
     */
    private ContractPattern getFromRS(ResultSet rs) throws SQLException, ParserConfigurationException, SAXException, IOException {
        ContractPattern pattern = new ContractPattern()
                .setGroups(rs.getLong("gr"))
                .setClosesumma(rs.getBigDecimal("closesumma"))
                .setMode(rs.getInt("mode"))
                .setFc(rs.getInt("fc"))
                .setParamsGroupId(rs.getInt("pgid"))
                .setDaysToLive(rs.getInt("dtl"))
                .setNamePatternId(rs.getInt("name_pattern_id"))
                .setPatternId(rs.getInt("title_pattern_id"))
                .setStatus(rs.getInt("status"))
                .setDomainId(rs.getInt("domain_id"))
                .setLimitMode(rs.getString("limit_mode"))
                .setMasterHandlerClass(rs.getString("master_handler_class"))
                .setMasterTariffMode(rs.getString("master_tariff_mode"))
                .setTariffPlanList(toList(rs.getString("tariffs")))
                .setTariffGroupList(Utils.toIntegerList(rs.getString("tgid")))
                .setScriptList(Utils.toIntegerList(rs.getString("scripts")))
                .setHidden(rs.getBoolean("hidden"))
                .setObjectString(rs.getString("objects"))
                .setPatternMode(rs.getString("pattern_mode"))
                .setMasterRequiredParameterIds(Utils.toIntegerSet(rs.getString("master_required_pids")))
                .setMasterOptionalParameterIds(Utils.toIntegerSet(rs.getString("master_optional_pids")));
        pattern.setId(rs.getInt("id"));
        pattern.setTitle(rs.getString("title"));

        // When data is null or blank, the pattern's document, web menu id and contract labels are
        // left unset.
        String data = rs.getString("data");
        if (Utils.notBlankString(data)) {
            Document document = XMLUtils.parseDocument(new InputSource(new StringReader(data)));
            Element root = document.getDocumentElement();
            pattern.setData(document);
            // A missing attribute reaches parseInt as an empty string, which is DOM behavior, with
            // 0 as the fallback argument.
            pattern.setWebMenuId(Utils.parseInt(root.getAttribute("webMenuId"), 0));

            List<Integer> contractLabels = new ArrayList<>();
            // getElementsByTagName searches all descendants, so only the first contractLabels
            // element anywhere under the root is used, and its item elements are read at any depth
            // in document order; for example, items with id 3 and 7 give the list [3, 7].
            NodeList labelsList = root.getElementsByTagName("contractLabels");
            if (labelsList.getLength() > 0) {
                NodeList items = ((Element) labelsList.item(0)).getElementsByTagName("item");
                for (int i = 0; i < items.getLength(); i++) {
                    // Every item adds one entry, even when its id does not parse, in which case
                    // the fallback argument 0 applies.
                    contractLabels.add(Utils.parseInt(((Element) items.item(i)).getAttribute("id"), 0));
                }
            }
            pattern.setContractLabels(contractLabels);
        }
        return pattern;
    }

    /**
     * Элементы строки через запятую, без пустых; null даёт пустой список.
     */
    private static List<String> toList(String value) {
        List<String> result = new ArrayList<>();
        if (value != null) {
            // For example, " a, ,b" gives [a, b]; an empty string splits into one empty element,
            // which the filter removes, so the list is empty.
            Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(result::add);
        }
        return result;
    }

    /**
     * Binds patternId as the single parameter and collects the first column of each row in the
     * order the database returns them.
     */
    private List<String> getStrings(String query, int patternId) throws SQLException {
        List<String> result = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, patternId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
            }
        }
        return result;
    }

    /**
     * Нескрытые шаблоны по названию с шаблоном их генератора названия (без генератора - пустая
     * строка). Пустой domainIds - шаблоны всех доменов, иначе только шаблоны доменов domainIds.
     */
    public List<ContractPatternInfo> getContractPatternList(Set<Integer> domainIds) throws SQLException {
        // For domainIds {2, 5}, ",?" repeated twice is ",?,?", and dropping the first character
        // gives "AND p.domain_id IN (?,?)". An empty set adds no filter, so setInts then binds
        // nothing. The LEFT JOIN keeps patterns whose name_pattern_id matches no generator.
        String query = "SELECT p.id, p.title, p.pattern_mode, g.pattern FROM contract_pattern AS p"
                + " LEFT JOIN counter_generator AS g ON g.id=p.name_pattern_id WHERE p.hidden=0"
                + (domainIds.isEmpty() ? "" : " AND p.domain_id IN (" + ",?".repeat(domainIds.size()).substring(1) + ")")
                + " ORDER BY p.title";
        List<ContractPatternInfo> result = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(query)) {
            // Iteration order of the set does not matter, because all placeholders belong to the
            // one IN list.
            setInts(ps, domainIds);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new ContractPatternInfo()
                            .setId(rs.getInt(1))
                            .setTitle(rs.getString(2))
                            .setPatternMode(Utils.maskNull(rs.getString(3)))
                            .setTitlePattern(Utils.maskNull(rs.getString(4))));
                }
            }
        }
        return result;
    }

    /**
     * Параметры договора, которые задаются при создании по шаблону: обязательные
     * (master_required_pids) и необязательные (master_optional_pids), в порядке параметров (sort,
     * название). Нет шаблона или параметров - пустой список.
     */
    public List<ContractParameterData> contractParameterDataList(int patternId) throws SQLException {
        // required is kept apart so each result can be flagged; ids merges both lists, so an id
        // that appears in both lists is returned once and flagged as required.
        Set<Integer> required = new HashSet<>();
        Set<Integer> ids = new HashSet<>();
        try (PreparedStatement ps = con.prepareStatement("SELECT master_required_pids, master_optional_pids FROM contract_pattern WHERE id=?")) {
            ps.setInt(1, patternId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    required.addAll(Utils.toIntegerList(rs.getString(1)));
                    ids.addAll(required);
                    ids.addAll(Utils.toIntegerList(rs.getString(2)));
                }
            }
        }

        List<ContractParameterData> result = new ArrayList<>();
        // Returning here avoids an empty IN () clause; an unknown pattern id also leaves ids
        // empty.
        if (ids.isEmpty()) {
            return result;
        }
        // With three ids the clause becomes IN (?,?,?); the ids bind in the set's order, which the
        // ORDER BY makes irrelevant to the result.
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title, pt FROM contract_parameters_pref WHERE id IN ("
                + ",?".repeat(ids.size()).substring(1) + ") ORDER BY sort, title")) {
            setInts(ps, ids);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new ContractParameterData()
                            .setId(rs.getInt(1))
                            .setTitle(rs.getString(2))
                            .setType(rs.getInt(3))
                            .setRequired(required.contains(rs.getInt(1))));
                }
            }
        }
        return result;
    }

    /**
     * Коды и названия шаблонов по названию; скрытые - только с showHidden.
     */
    public List<IdTitle> contractPatternTitles(boolean showHidden) throws SQLException {
        List<IdTitle> result = new ArrayList<>();
        // No parameters are bound, so the query and its result set open together; showHidden only
        // decides whether the hidden filter is added.
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title FROM contract_pattern"
                + (showHidden ? "" : " WHERE hidden=0") + " ORDER BY title");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(new IdTitle(rs.getInt(1), rs.getString(2)));
            }
        }
        return result;
    }

    /**
     * Binds values to placeholders 1 to n in iteration order; the query must have exactly one
     * placeholder per value and no placeholder before them.
     */
    private static void setInts(PreparedStatement ps, Collection<Integer> values) throws SQLException {
        int index = 1;
        for (Integer value : values) {
            ps.setInt(index++, value);
        }
    }

    /**
     * Записывает шаблон: изменяет шаблон id или, если id 0 или меньше, добавляет новый. Группы
     * договора, модули и услуги шаблона не меняются.
     */
    public void updateContractPattern(int id, ContractPattern pattern) throws Exception {
        // The INSERT ... SET form takes the same column list as the UPDATE, so both branches share
        // one query; only the update adds WHERE id=?. The id of a new row is not returned by this
        // method.
        boolean update = id > 0;
        String query = (update ? "UPDATE" : "INSERT INTO") + " contract_pattern SET title=?, closesumma=?, limit_mode=?, mode=?, fc=?,"
                + " pgid=?, dtl=?, name_pattern_id=?, hidden=?, data=?, title_pattern_id=?, status=?, objects=?, domain_id=?, tariffs=?,"
                + " tgid=?, scripts=?, pattern_mode=?, master_handler_class=?, master_tariff_mode=?, master_required_pids=?,"
                + " master_optional_pids=?" + (update ? " WHERE id=?" : "");
        try (PreparedStatement ps = con.prepareStatement(query)) {
            // The bind order must follow the column order in the query; a new column needs its
            // bind at the same position.
            int index = 1;
            ps.setString(index++, pattern.getTitle());
            ps.setBigDecimal(index++, pattern.getClosesumma());
            ps.setString(index++, pattern.getLimitMode());
            ps.setInt(index++, pattern.getMode());
            ps.setInt(index++, pattern.getFc());
            ps.setInt(index++, pattern.getParamsGroupId());
            ps.setInt(index++, pattern.getDaysToLive());
            ps.setInt(index++, pattern.getNamePatternId());
            ps.setBoolean(index++, pattern.isHidden());
            // The document is written back as XML text; a null document is stored as NULL.
            ps.setString(index++, pattern.getData() != null ? XMLUtils.toString(pattern.getData()) : null);
            ps.setInt(index++, pattern.getPatternId());
            ps.setInt(index++, pattern.getStatus());
            ps.setString(index++, pattern.getObjectString());
            ps.setInt(index++, pattern.getDomainId());
            // The list fields are joined by Utils.toString into the same columns that getFromRS
            // splits when it reads them.
            ps.setString(index++, Utils.toString(pattern.getTariffPlanList()));
            ps.setString(index++, Utils.toString(pattern.getTariffGroupList()));
            ps.setString(index++, Utils.toString(pattern.getScriptList()));
            ps.setString(index++, pattern.getPatternMode());
            ps.setString(index++, pattern.getMasterHandlerClass());
            ps.setString(index++, pattern.getMasterTariffMode());
            ps.setString(index++, Utils.toString(pattern.getMasterRequiredParameterIds()));
            ps.setString(index++, Utils.toString(pattern.getMasterOptionalParameterIds()));
            // After the 22 column binds, index is 23, which is the WHERE id placeholder.
            if (update) {
                ps.setInt(index, id);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Удаляет шаблон с его модулями и услугами.
     */
    public void delete(int id) throws SQLException {
        // Rows in the module and service tables go before the pattern row; each delete runs as its
        // own statement on the caller's connection.
        for (String query : new String[] {
                "DELETE FROM contract_pattern_modules WHERE pattern_id=?",
                "DELETE FROM contract_pattern_services WHERE pattern_id=?",
                "DELETE FROM contract_pattern WHERE id=?" }) {
            try (PreparedStatement ps = con.prepareStatement(query)) {
                ps.setInt(1, id);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Число шаблонов каждой группы параметров: код группы - число шаблонов.
     */
    public Map<Integer, Integer> getPatternParameterGroupCountMap() throws SQLException {
        // A group that no pattern uses has no key in the map, which means zero patterns.
        Map<Integer, Integer> result = new HashMap<>();
        try (PreparedStatement ps = con.prepareStatement("SELECT pgid, COUNT(*) FROM contract_pattern GROUP BY pgid");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.put(rs.getInt(1), rs.getInt(2));
            }
        }
        return result;
    }

    /**
     * Есть ли договор с таким названием (без учёта регистра), кроме договора contractId. С reserve
     * название сверяется и с занятыми создаваемыми договорами и, если свободно, занимается; занятое
     * освобождает {@link #removeContractTitleFromLastTitles(String)}. Пустое название не проверяется.
     */
    public boolean isContractTitleDuplicated(String title, boolean reserve, int contractId) throws SQLException {
        // A blank title returns false at once and is never reserved.
        if (Utils.isBlankString(title)) {
            return false;
        }
        // The key is upper-cased here and compared with UPPER(title) in SQL, so "Abc" and "ABC"
        // count as the same title, both in the database and among reservations.
        String key = title.toUpperCase();
        // A title already reserved by a contract being created is reported as a duplicate before
        // the database is queried.
        if (reserve) {
            synchronized (lastTitles) {
                if (lastTitles.contains(key)) {
                    return true;
                }
            }
        }

        // contractId leaves the contract itself out when its title is checked again; an id that
        // matches no contract checks the title against all contracts.
        try (PreparedStatement ps = con.prepareStatement("SELECT COUNT(*) FROM contract WHERE UPPER(title)=? AND id<>?")) {
            ps.setString(1, key);
            ps.setInt(2, contractId);
            try (ResultSet rs = ps.executeQuery()) {
                // A title found in the database returns true without being reserved.
                if (rs.next() && rs.getInt(1) > 0) {
                    return true;
                }
            }
        }

        // The lock is released while the query runs, so the set is checked again here; Set.add
        // returns false if the key is already present, which makes the re-check and the
        // reservation one step under the lock. A successful reservation stays until the same title
        // is released.
        if (reserve) {
            synchronized (lastTitles) {
                // another thread may have taken the title meanwhile
                return !lastTitles.add(key);
            }
        }
        return false;
    }

    /**
     * Освобождает название, занятое проверкой {@link #isContractTitleDuplicated(String, boolean, int)}.
     */
    public static void removeContractTitleFromLastTitles(String title) {
        // The title is upper-cased the same way as at reservation so the keys match; a null title
        // is ignored.
        if (title != null) {
            synchronized (lastTitles) {
                lastTitles.remove(title.toUpperCase());
            }
        }
    }

    /**
     * Название договора по шаблону названия. Макросы: ${date:формат} - дата (формат
     * {@link SimpleDateFormat}), ${number:имя} - следующий номер именованной нумерации, дополненный
     * нулями слева до её числа знаков, ${имя} - значение titleParams; макрос без значения даёт пустую
     * строку.
     *
     * @param date дата открытия договора, null - текущая
     * @param titleParams значения макросов, может быть null
     */
    public String getContractTitle(String namePattern, Date date, Map<String, Object> titleParams) throws SQLException, BGMessageException {
        // For example, "${a} N-${number:main} ${b}" with a = "K", no value for b, and numbering
        // main giving 7 with 4 digits becomes "K N-0007 ", which the final trim turns into "K
        // N-0007".
        Matcher matcher = TITLE_MACRO.matcher(namePattern);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // The macro name is the text between "${" and the first "}" that follows it.
            String macro = matcher.group(1);
            String value;
            if (macro.startsWith("date:")) {
                // 5 is the length of "date:"; the rest is the SimpleDateFormat pattern, and an
                // invalid pattern makes the SimpleDateFormat constructor throw
                // IllegalArgumentException.
                value = new SimpleDateFormat(macro.substring(5)).format(date != null ? date : new Date());
            } else if (macro.startsWith("number:")) {
                // 7 is the length of "number:"; each occurrence of a number macro calls
                // getNextNumber separately.
                value = getNextNumber(macro.substring(7));
            } else {
                Object param = titleParams != null ? titleParams.get(macro) : null;
                value = param != null ? String.valueOf(param) : "";
            }
            // quoteReplacement keeps any $ and \ in the value as literal text; without it,
            // appendReplacement would read them as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        // appendTail copies the text after the last macro; the trim removes spaces left at either
        // end by empty macros, but not those inside the title.
        matcher.appendTail(result);
        return result.toString().trim();
    }

    /**
     * Название договора по шаблону названия без значений макросов, см.
     * {@link #getContractTitle(String, Date, Map)}.
     */
    public String getContractTitle(String namePattern, Date date) throws SQLException, BGMessageException {
        return getContractTitle(namePattern, date, null);
    }

    private String getNextNumber(String title) throws SQLException, BGMessageException {
        // The numbering is looked up first because its digit count is needed for padding; when it
        // is missing, no number is requested and -1 leads to the exception, as does any negative
        // index from getNextNamedNumberIndex.
        ContractPatternNamedNumberDao namedNumberDao = new ContractPatternNamedNumberDao(con);
        ContractPatternNamedNumber namedNumber = namedNumberDao.getFromTitle(title);
        int number = namedNumber != null ? namedNumberDao.getNextNamedNumberIndex(title) : -1;
        if (number < 0) {
            throw new BGMessageException("Не найдена именованная нумерация \"" + title + "\"");
        }
        String value = String.valueOf(number);
        // Pads with zeros on the left up to getCountNumber digits, so 42 with 5 digits gives
        // "00042"; a number that is already long enough, such as 123456 with 5 digits, is returned
        // unchanged.
        return value.length() < namedNumber.getCountNumber() ? "0".repeat(namedNumber.getCountNumber() - value.length()) + value : value;
    }
}
