/*
 * Serves license management and a diagnostic report through a web-service endpoint. License
 * records come from three places: a local database DAO, a remote DAO whose list init caches in the
 * static remoteList, and the license file whose SHA-256 fingerprint init keeps in the static
 * fileLicenseData. Listing merges these sources and uses the hash to find the record that matches
 * the file. Activation writes the chosen record's encrypted text into the file and reloads the
 * in-memory license state, so init must run before listing can show the file entry. The about
 * report lists installed modules and queries every configured database, flagging clock, charset
 * and restart mismatches.
 */
package ru.seltevo.bgbilling.kernel.admin.license.server.service;

import seltevo.billing.common.VersionInfo;
import seltevo.billing.server.Server;
import seltevo.billing.server.util.FileUtils;

import jakarta.jws.WebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseDataDTO;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseItemData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.Storage;
import ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService;
import ru.seltevo.bgbilling.kernel.admin.license.server.bean.LicenseLocalDao;
import ru.seltevo.bgbilling.kernel.admin.license.server.bean.LicenseRemoteDao;
import ru.seltevo.bgbilling.kernel.admin.license.server.bean.Temp;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

/**
 * Exposed as the LicenseService endpoint; the two static fields are shared by all instances of the
 * service.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService")
public class LicenseServiceImpl extends AbstractService implements LicenseService
{
    /**
     * Путь к файлу лицензии, хранимой в файле.
     */
    private static final String FILE_LICENSE = "data" + File.separatorChar + "lic.properties";

    /**
     * Список лицензий, полученных через удалённый DAO.
     */
    private static List<LicenseData> remoteList = new ArrayList<>();

    /**
     * Данные лицензии загруженной из файла.
     */
    private static LicenseData fileLicenseData = null;

    /**
     * Максимальное время сборки модулей системы.
     */
    private Date maximumBuildTime = null;

    @Override
    public void init() throws BGException
    {
        tryCall(()->{
            LicenseRemoteDao licenseRemoteDao = new LicenseRemoteDao();

            File file = new File(FILE_LICENSE);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

            // The whole file is buffered in memory; if it cannot be opened, the exception leaves
            // the lambda before fileLicenseData or remoteList are touched.
            try( FileInputStream fileInputStream = new FileInputStream(file) )
            {
                byte[] buf = new byte[ 1024 ];
                int len = 0;

                while( (len = fileInputStream.read(buf)) > -1 ){
                    byteArrayOutputStream.write(buf, 0, len);
                }
            }

            // Hex SHA-256 of the exact file bytes, which is what ties the file to a stored record.
            String hash = Utils.bytesToHexString(Utils.getDigestBytes(byteArrayOutputStream.toByteArray(), "SHA-256"));

            // The count is the number of newline-separated pieces minus two; for example, text
            // that splits into 7 pieces gives 5. No id is set, so this entry is identified only by
            // its hash.
            fileLicenseData = new LicenseData()
                .setActive(true)
                .setCreateDate(new Date(file.lastModified()))
                .setCount(new String(byteArrayOutputStream.toByteArray()).split("\n").length-2)
                .setStorage(Storage.FILE)
                .setHash(hash);

            boolean setActive = false;
            LicenseLocalDao licenseLocalDao = new LicenseLocalDao(getConnection());

            // Only the first local record with the same hash is used; if it is inactive it is
            // activated, which rewrites the file and reloads the license state.
            for( LicenseData licenseData : licenseLocalDao.getLicenseDataList() ){
                if( !licenseData.getHash().equals(hash) ) continue;

                if( !licenseData.isActive() ) licenseDataActivate(licenseData.getId());

                setActive = true;
                break;
            }

            remoteList = licenseRemoteDao.list();

            // Remote entries are marked active only when no local record matched, so a local match
            // takes precedence.
            if( !setActive ){
                remoteList.stream()
                    .filter(item -> item.getHash().equals(hash))
                    .forEach(item -> item.setActive(true));
            }
        });
    }

    @Override
    public List<LicenseDataDTO> licenseDataList() throws BGException
    {
        return tryReturn(()->{
            try {
                List<LicenseDataDTO> list = new ArrayList<>();
                boolean fl = false;

                // Local records come first. A remote record is added only when no local DTO has
                // the same id, so a license that is both stored and remote appears once, in its
                // local form.
                LicenseLocalDao licenseLocalDao = new LicenseLocalDao(getConnection());
                list.addAll(
                    licenseLocalDao.getLicenseDataList().stream()
                        .map(LicenseData::toLicenseDataDTO)
                        .toList());

                List<LicenseData> rList = remoteList;
                List<LicenseDataDTO> added = new ArrayList<>();

                for( LicenseData licenseData : rList ){
                    if( !(list.stream().anyMatch(item->item.getId() == licenseData.getId())) ){
                        added.add(licenseData.toLicenseDataDTO());
                    }
                }

                list.addAll(added);
                // Sorted by the reverse of LicenseDataDTO's natural order.
                Collections.sort(list, Collections.reverseOrder());

                // A listed record with the file's hash is the file license and is activated if
                // inactive. Otherwise the entry built from the file is inserted at index 0, ahead
                // of the sorted records.
                if( fileLicenseData!=null ){
                    for( LicenseDataDTO licenseData : list ){
                        if( !fileLicenseData.getHash().equals(licenseData.getHash()) ) continue;

                        if( !licenseData.isActive() ) licenseDataActivate(licenseData.getId());

                        fl = true;
                        break;
                    }

                    if( !fl ) list.add(0, fileLicenseData.toLicenseDataDTO());
                }
                else {
                    System.out.println("fileLicenseData = "+ fileLicenseData);
                }

                return list;
            } catch (Throwable undeclared$) {
                // Any throwable, including checked ones the lambda cannot declare, is passed on
                // unchanged.
                throw rethrow$(undeclared$);
            }
        });
    }

    @Override
    public LicenseData licenseDataGet(int licenseId) throws BGException
    {
        return tryReturn(()->{
            try {
                // When the local database has no record with this id, the record is fetched from
                // the remote DAO, which also saves it locally.
                LicenseData licenseData = new LicenseLocalDao(getConnection()).getLicenseData(licenseId);
                if( licenseData==null ){
                    licenseData = licenseDataLoad(licenseId);
                }

                return licenseData;
            } catch (Throwable undeclared$) {
                throw rethrow$(undeclared$);
            }
        });
    }

    @Override
    public LicenseData licenseDataLoad(int licenseId) throws BGException
    {
        return tryReturn(()->{
            try {
                LicenseData licenseData = null;
                String licenseText = null;

                LicenseRemoteDao licenseRemoteDao = new LicenseRemoteDao();
                licenseText = licenseRemoteDao.getLicenseText(licenseId);
                // Any reply not starting with a brace, null included, counts as a failed download
                // and is reported together with the received text.
                if( licenseText!=null && licenseText.startsWith("{") ){
                    JSONObject licenseJson = new JSONObject(licenseText);

                    // A JSON object without a license key yields null, and nothing is stored.
                    if( licenseJson.has("license") ){
                        JSONArray licenseItems = licenseJson.getJSONArray("license");
                        // The encrypt field holds Base64 whose decoded bytes are read as UTF-8.
                        // The decoded string is stored, hashed and later written to the license
                        // file.
                        String encryptData = new String(Base64.getDecoder().decode(licenseJson.getString("encrypt").getBytes("UTF-8")), "UTF-8");

                        // A missing date becomes 0 through optLong, which is the epoch. The record
                        // is saved as inactive and marked as database-stored.
                        licenseData = new LicenseData()
                            .setId(licenseId)
                            .setActive(false)
                            .setCreateDate(new Date(licenseJson.optLong("date")))
                            .setCount(licenseItems.length())
                            .setPlainData(licenseItems.toString())
                            .setEncryptData(encryptData)
                            .setStorage(Storage.DATABASE)
                            .setHash(Utils.getDigest(encryptData, "UTF-8", "SHA-256"));

                        // Persisted before returning, so the next licenseDataGet for this id finds
                        // it locally.
                        new LicenseLocalDao(getConnection()).update(licenseData);
                    }
                    return licenseData;
                }

                throw new BGMessageException("Сбой при загрузке данных лицензии, получено:\n\n"+licenseText);
            } catch (Throwable undeclared$) {
                throw rethrow$(undeclared$);
            }
        });
    }

    @Override
    public void licenseDataDelete(int licenseId) throws BGException
    {
        tryCall(()->new LicenseLocalDao(getConnection()).deleteLicenseData(licenseId));
    }

    @Override
    public void licenseDataActivate(int licenseId) throws BGException
    {
        tryCall(()->{
            // The record is resolved through licenseDataGet, so an id known only remotely is
            // downloaded and saved first; if the lookup yields null, nothing changes.
            LicenseData licenseData = licenseDataGet(licenseId);
            if( licenseData!=null ){
                LicenseLocalDao licenseLocalDao = new LicenseLocalDao(getConnection());
                licenseLocalDao.activateLicenseData(licenseId);

                List<LicenseData> rList = remoteList;
                // Remote copies lose their active flag, because the activated record is now the
                // only active one.
                rList.stream().forEach(item->item.setActive(false));

                try( FileOutputStream fileOutputStream = new FileOutputStream(FILE_LICENSE); ){
                    // The file is overwritten with the encrypted text encoded as Cp1251, so the
                    // reloads below run after the new content is on disk.
                    fileOutputStream.write(licenseData.getEncryptData().getBytes("Cp1251"));
                    fileOutputStream.flush();
                }

                // обновление данных лицензии в памяти
                FileUtils.getInstance().reload();
                Temp.getTemp().init();

                // The record now stands for the file license, and licenseDataList matches it by
                // hash.
                licenseData.setActive(true);
                licenseData.setStorage(Storage.FILE);
                fileLicenseData = licenseData;
            }
        });
    }

    @Override
    public List<LicenseItemData> currentLicenseList() throws BGException
    {
        List<LicenseItemData> list = new ArrayList<>();
        Temp temp = Temp.getTemp();

        // Reads the in-memory license state directly, with no database access. The count is
        // current and maximum contracts joined by a colon, so 12 used of 100 allowed gives 12:100.
        for( String name : temp.getMName() ){
            list.add(
                new LicenseItemData()
                    .setTitle(name)
                    .setCount((temp.getMCurrContract(name))+":"+temp.getMMaxContract(name))
                    .setDate(temp.getMDateAvail(name).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))));
        }

        return list;
    }

    @Override
    public String aboutGet() throws BGException
    {
        return tryReturn(()->{
            try {
                JSONObject client = new JSONObject();
                JSONObject server = new JSONObject();
                JSONArray modules = new JSONArray();

                // Only rows of type module or plugin are included, in name order, and each row's
                // build time also feeds maximumBuildTime.
                String query = "" + "SELECT name FROM installed_modules WHERE type IN ('module', 'plugin') ORDER BY name";

                try( Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery(query); ){
                    while( rs.next() ){
                        String name = rs.getString(1);
                        VersionInfo vi = VersionInfo.getVersionInfo(name);

                        JSONObject module = new JSONObject()
                            .put("name", name)
                            .put("version", vi.getVersion())
                            .put("build.time", vi.getBuildTime())
                            .put("build.number", vi.getBuildNumber())
                            .put("versionstring", vi.getVersionString());

                        checkLastBuildTime(vi.getBuildTime());
                        modules.put(module);
                    }
                }

                server.put("server", Utils.getOsJavaVersion(false));
                server.put("serverfull", Utils.getOsJavaVersion(true));

                SimpleDateFormat df = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm z Z");
                server.put("servertime", df.format(new java.util.Date()) + " (" + java.util.TimeZone.getDefault().getID() + ")");
                server.put("memory", Utils.memoryStatusShort());
                server.put("serverlocale", Locale.getDefault().toString());
                server.put("servercharset", Charset.defaultCharset().toString());
                server.put("serverdbtime", getDbInfos());
                server.put("serverdbcharset", getDbCharsets());
                server.put("uptimestatus", ServerUtils.uptimeStatus(Server.START_TIME).replace('\t', ' '));

                // Each line of a problem reported by checkJava is appended to the short server
                // string as its own indented warning line.
                try {
                    Utils.checkJava();
                } catch (BGException e) {
                    for (String line : Utils.toList(e.getMessage(), "\n")) {
                        server.put("server", server.getString("server") + "\n    ВНИМАНИЕ: " + line);
                    }
                }

                VersionInfo versionInfo = VersionInfo.getVersionInfo("kernel");
                server.put("version", versionInfo.getVersion());
                server.put("build.time", versionInfo.getBuildTime());
                server.put("build.number", versionInfo.getBuildNumber());
                server.put("versionstring", versionInfo.getVersionString());
                checkLastBuildTime(versionInfo.getBuildTime());

                VersionInfo clientVersionInfo = VersionInfo.getVersionInfo("kernel");
                if( clientVersionInfo!=null ){
                    client.put("version", clientVersionInfo.getVersion());
                    client.put("build.time", clientVersionInfo.getBuildTime());
                    client.put("build.number", clientVersionInfo.getBuildNumber());
                    client.put("versionstring", clientVersionInfo.getVersionString());
                    checkLastBuildTime(clientVersionInfo.getBuildTime());
                }

                // A newest build time later than the server start means something was built after
                // the process started, so a warning entry is added.
                if (maximumBuildTime != null && maximumBuildTime.after(Server.START_TIME))
                {
                    server.put("uptimestatus_warning", "Кажется, сервер не перезагружался после обновления");
                }

                // The result is a single JSON string holding the modules, server and client
                // objects.
                return new JSONObject().put("modules", modules).put("server", server).put("client", client).toString();
            } catch (Throwable undeclared$) {
                throw rethrow$(undeclared$);
            }
        });
    }

    /**
     * Builds one line with the clock of the master, each slave base and each trash base, and warns
     * unless every reported string is identical. Values have minute precision and include the
     * zone, so a master and a slave in different zones give a set of size 2 and trigger the
     * warning; an error text from getDbNow also counts as a distinct value.
     */
    private String getDbInfos() throws Exception {
        StringBuilder sb = new StringBuilder();

        Set<String> allvalues = new HashSet<>();

        String dbNow = getDbNow(getConnection());
        sb.append("master: ").append(dbNow);
        allvalues.add(dbNow);

        for (String id : getSetup().getSlaveBaseId()) {
            // Each pooled connection is closed right after its single query.
            try (Connection baseCon = getSetup().getSlaveConnectionFromPool(id)) {
                dbNow = getDbNow(baseCon);
                sb.append(", ").append("slave@" + id + ": ").append(dbNow);
                allvalues.add(dbNow);
            }
        }

        for (String id : getSetup().getTrashBaseId()) {
            try (Connection baseCon = getSetup().getTrashConnectionFromPool(id)) {
                dbNow = getDbNow(baseCon);
                sb.append(", ").append("trash@" + id + ": ").append(dbNow);
                allvalues.add(dbNow);
            }
        }

        if (allvalues.size() != 1) {
            sb.append("\n    ВНИМАНИЕ: в некоторых БД поплыло время");
        }

        return sb.toString();
    }

    /**
     * Uses MySQL syntax to return the current time as day.month.year hour:minute plus the
     * effective zone, taking the system zone when the session zone is SYSTEM. It never throws: no
     * row gives a question mark and a failure gives the exception text, so one unreachable base
     * does not break the report.
     */
    private static String getDbNow(Connection con) {
        String serverdbtime = "?";
        String query = "SELECT DATE_FORMAT(NOW(),'%d.%m.%Y %H:%i'), if (@@session.time_zone = 'SYSTEM', @@system_time_zone, @@session.time_zone)";

        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
            if (rs.next()) {
                serverdbtime = rs.getString(1) + " " + rs.getString(2);
            }
        } catch (Exception ex) {
            serverdbtime = ex.toString();
        }
        return serverdbtime;
    }

    /**
     * Reports the charset and collation of the connection and of the database. Unlike getDbNow,
     * query errors propagate to the caller.
     */
    private String getDbCharsets() throws Exception {
        String serverdbcharsets = "?";
        String query = "SELECT @@character_set_connection, @@collation_connection, @@character_set_database, @@collation_database";

        try (Statement st = getConnection().createStatement(); ResultSet rs = st.executeQuery(query)) {
            if (rs.next()) {
                String character_set_connection = rs.getString(1);
                String collation_connection = rs.getString(2);
                String character_set_database = rs.getString(3);
                String collation_database = rs.getString(4);

                serverdbcharsets = "connection: " + character_set_connection + "(" + collation_connection + ")" +
                    ", database: " + character_set_database + "(" + collation_database + ")";

                // Either mismatch adds the warning; for example, a utf8mb4 connection to a latin1
                // database does.
                if (!character_set_connection.equals(character_set_database) || !collation_connection.equals(collation_database)) {
                    serverdbcharsets = serverdbcharsets + "\n    ВНИМАНИЕ: кодировки в коннекшене к БД не соответствуют кодировкам БД";
                }
            }
        }

        return serverdbcharsets;
    }

    private void checkLastBuildTime(String buildTime) {
        // Build times are parsed as dd.MM.yyyy HH:mm:ss in a fixed zone. A null result is ignored,
        // and a time equal to the current maximum leaves it unchanged.
        Date date = TimeUtils.parseDate(buildTime, "dd.MM.yyyy HH:mm:ss", TimeZone.getTimeZone("Asia/Yekaterinburg"));

        if (date != null && (maximumBuildTime == null || date.after(maximumBuildTime))) {
            maximumBuildTime = date;
        }
    }

    /**
     * Пробрасывает любое исключение, в том числе проверяемое, без объявления в сигнатуре.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw rethrow$(...), so the
        // compiler sees that the path ends.
        throw (T) thrown;
    }
}
