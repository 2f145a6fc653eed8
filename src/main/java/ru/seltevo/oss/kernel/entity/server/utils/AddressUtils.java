package ru.seltevo.oss.kernel.entity.server.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryModifiedEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.AddressEntityType;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;

/**
 * Адреса атрибутов сущностей: разбор номера дома, запись адреса по формату, загрузка списков в
 * справочник адресов.
 * <p>
 * Формат с ключом key - настройка "addrs.format.key" (формат по умолчанию - ключ "0"; формат без
 * настройки - как по умолчанию): текст с подстановками ${index}, ${country}, ${city}, ${area},
 * ${quarter}, ${street}, ${house} (номер с дробью), ${flat}, ${room}, ${pod}, ${floor}, ${comment};
 * часть в квадратных скобках пропускается, если пуста хоть одна подстановка в ней.
 */
public class AddressUtils {
    /**
     * Формат по умолчанию, если настройка "addrs.format.0" не задана.
     */
    private static final String DEFAULT_FORMAT = "[${index}, ][${city}, ][${street}][, д. ${house}][, кв. ${flat}][, комн. ${room}]";

    /**
     * Matches a bracketed part that holds no other bracket. With nesting, only the innermost
     * bracket counts as a group.
     */
    private static final Pattern GROUP = Pattern.compile("\\[([^\\[\\]]*)\\]");
    /**
     * Any word name is matched. A name with no value in the map counts as blank and is replaced by
     * "".
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");

    /**
     * Номер дома - ведущие цифры строки ("12а/1" - "12"); без цифр - пустая строка.
     */
    public static String getHouse(String houseFrac) {
        String text = Utils.maskNull(houseFrac).trim();
        // The fraction is always a suffix of the trimmed text, so cutting its length off leaves
        // the leading digits: "12 а" gives frac "а" and house "12".
        return text.substring(0, text.length() - getHouseFrac(text).length()).trim();
    }

    /**
     * Дробь дома - строка после ведущих цифр ("12а/1" - "а/1"); без неё - пустая строка.
     */
    public static String getHouseFrac(String houseFrac) {
        // Only leading digits are removed: "12 а/1" gives "а/1", and "а12" stays "а12".
        return Utils.maskNull(houseFrac).trim().replaceFirst("^\\d*", "").trim();
    }

    /**
     * Адрес по формату с ключом formatKey (null - "0").
     */
    public static String getAddress(ParameterMap setup, AddressStruct address, String formatKey) {
        String key = Utils.isBlankString(formatKey) ? "0" : formatKey;
        // The lookup order is the format for the key, then format "0", then DEFAULT_FORMAT.
        String format = setup.get("addrs.format." + key, setup.get("addrs.format.0", DEFAULT_FORMAT));

        Map<String, String> values = new HashMap<>();
        values.put("index", address.getIndex());
        values.put("country", address.getCountry());
        values.put("city", address.getCity());
        values.put("area", address.getArea());
        values.put("quarter", address.getQuarter());
        values.put("street", address.getStreet());
        // House and fraction are joined with nothing between them: "12" and "а/1" give "12а/1".
        values.put("house", Utils.maskNull(address.getHouse()) + Utils.maskNull(address.getFrac()));
        values.put("flat", address.getFlat());
        values.put("room", address.getRoom());
        values.put("pod", address.getPod());
        values.put("floor", address.getFloor());
        values.put("comment", address.getComment());

        Matcher group = GROUP.matcher(format);
        StringBuilder result = new StringBuilder();
        while (group.find()) {
            Matcher variable = VARIABLE.matcher(group.group(1));
            boolean filled = true;
            while (variable.find()) {
                // A group is kept only if every variable in it is non-blank. A group with no
                // variable is always kept. The brackets are removed either way.
                filled &= Utils.notBlankString(values.get(variable.group(1)));
            }
            // quoteReplacement keeps "$" and "\" literal, so the ${...} in a kept group survive
            // for the second pass.
            group.appendReplacement(result, Matcher.quoteReplacement(filled ? group.group(1) : ""));
        }
        group.appendTail(result);

        // The second pass also fills variables outside any group. A blank value there simply
        // becomes empty text.
        Matcher variable = VARIABLE.matcher(result.toString());
        result.setLength(0);
        while (variable.find()) {
            variable.appendReplacement(result, Matcher.quoteReplacement(Utils.maskNull(values.get(variable.group(1)))));
        }
        variable.appendTail(result);
        // Example with the default format, city "Town", street "Main", house "12" and everything
        // else empty: "Town, Main, д. 12".
        return result.toString().trim();
    }

    /**
     * Адрес дома houseId по справочникам (индекс - индекс улицы, если он задан, иначе дома) с
     * квартирой, комнатой, подъездом, этажом и комментарием; дома нет - только они.
     */
    public static AddressStruct getAddressStruct(Connection con, int houseId, String flat, String room, String pod, String floor,
                                                 String comment) throws SQLException {
        // Flat, room, pod, floor and comment are set before the query, so they remain when the
        // house is not found.
        AddressStruct result = new AddressStruct().setHouseId(houseId).setFlat(flat).setRoom(room).setPod(pod).setFloor(floor).setComment(comment);
        // An empty or null street index falls back to the house box_index. The LEFT JOINs keep the
        // house when a street, city, area or quarter is missing; those titles are then null.
        String query = "SELECT acountry.title, acity.title, aarea.title, aquarter.title, astreet.title, ahouse.house, ahouse.frac,"
                + " IFNULL(NULLIF(astreet.p_index, ''), ahouse.box_index) FROM address_house AS ahouse"
                + " LEFT JOIN address_street AS astreet ON ahouse.street_id=astreet.id"
                + " LEFT JOIN address_city AS acity ON astreet.cityid=acity.id"
                + " LEFT JOIN address_country AS acountry ON acity.country_id=acountry.id"
                + " LEFT JOIN address_area AS aarea ON ahouse.areaid=aarea.id"
                + " LEFT JOIN address_quarter AS aquarter ON ahouse.quarterid=aquarter.id"
                + " WHERE ahouse.id=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, houseId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    // A house number of 0 or less, or NULL (read as 0), becomes "".
                    result.setCountry(rs.getString(1)).setCity(rs.getString(2)).setArea(rs.getString(3)).setQuarter(rs.getString(4))
                            .setStreet(rs.getString(5)).setHouse(rs.getInt(6) > 0 ? String.valueOf(rs.getInt(6)) : "")
                            .setFrac(rs.getString(7)).setIndex(rs.getString(8));
                }
            }
        }
        return result;
    }

    /**
     * Город справочника изменён (записан не через справочник): после фиксации меняется версия
     * справочника городов, чтобы клиенты перечитали его.
     */
    public static void onUpdateAddressCity(Setup setup, int cityId) {
        directoryModified(City.class);
    }

    /**
     * Улица изменена, см. {@link #onUpdateAddressCity(Setup, int)}.
     */
    public static void onUpdateAddressStreet(Setup setup, int streetId) {
        directoryModified(Street.class);
    }

    /**
     * Район изменён, см. {@link #onUpdateAddressCity(Setup, int)}.
     */
    public static void onUpdateAddressArea(Setup setup, int areaId) {
        directoryModified(Area.class);
    }

    /**
     * Квартал изменён, см. {@link #onUpdateAddressCity(Setup, int)}.
     */
    public static void onUpdateAddressQuarter(Setup setup, int quarterId) {
        directoryModified(Quarter.class);
    }

    private static void directoryModified(Class<? extends IdTitle> directoryClass) {
        ServerContext context = ServerContext.get();
        // Without a server context, the event carries user 0.
        EventProcessor.getInstance().publishAfterCommit(new DirectoryModifiedEvent(0, directoryClass, context != null ? context.getUserId() : 0));
    }

    /**
     * Загружает в справочник вида type элементы родителя parentId (колонка parentColumn): по
     * названию в строке data; пустые строки и названия, которые у родителя уже есть, пропускаются.
     */
    public static void importData(Connection con, AddressEntityType type, String parentColumn, int parentId, String data) throws BGException {
        String table = type.getTableName();
        // The NOT EXISTS check skips titles the parent already has. A line repeated within data is
        // inserted once, because the earlier copy is already in the table.
        String query = "INSERT INTO " + table + " (" + parentColumn + ", title) SELECT ?, ? FROM DUAL"
                + " WHERE NOT EXISTS (SELECT id FROM " + table + " WHERE " + parentColumn + "=? AND title=?)";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            // trim also removes the "\r" of CRLF lines before the title is compared.
            for (String line : Utils.maskNull(data).split("\n")) {
                String title = line.trim();
                if (!title.isEmpty()) {
                    ps.setInt(1, parentId);
                    ps.setString(2, title);
                    ps.setInt(3, parentId);
                    ps.setString(4, title);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Загружает в таблицу домов table дома улицы streetId: по номеру с дробью в строке data
     * ("12", "12а/1"); пустые строки и дома, которые на улице уже есть, пропускаются.
     */
    public static void importHouseData(Connection con, String table, int streetId, String data) throws BGException {
        String query = "INSERT INTO " + table + " (street_id, house, frac) SELECT ?, ?, ? FROM DUAL"
                + " WHERE NOT EXISTS (SELECT id FROM " + table + " WHERE street_id=? AND house=? AND frac=?)";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            for (String line : Utils.maskNull(data).split("\n")) {
                if (line.isBlank()) {
                    continue;
                }
                House house = new House().setHouseAndFrac(line);
                // Parameters 1-3 are the inserted values and 4-6 the NOT EXISTS check; both get
                // the same street, house and fraction.
                for (int index : new int[]{1, 4}) {
                    ps.setInt(index, streetId);
                    ps.setInt(index + 1, house.getHouse());
                    ps.setString(index + 2, house.getFrac());
                }
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }
}
