/*
 * Keeps dynamic class sources as .java files under a directory path, and keeps compiled bytecode
 * and implemented interface names in the database. The static methods work only with files and
 * resolve paths relative to the process working directory. The instance methods run SQL on the
 * connection given to the constructor. Before a source is removed it can be moved to a ".bak"
 * sibling, then either restored or deleted. Most file errors and some SQL errors are rethrown as
 * BGException.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.bean;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.common.model.Pair;

/**
 * Динамические классы. Исходные тексты - файлы каталога dyn/src рабочего каталога сервера (класс
 * a.b.C - файл dyn/src/a/b/C.java; системное свойство dyn.dir заменяет каталог dyn),
 * скомпилированные классы - таблица dynamic_code, интерфейсы, которые они реализуют, - таблица
 * dynamic_code_interface.
 */
public class DynamicCodeDao {
    /** Каталог динамического кода: dyn рабочего каталога сервера или системное свойство dyn.dir. */
    public static final String DYN_DIR = System.getProperty("dyn.dir", "dyn");
    /**
     * Relative unless dyn.dir is absolute, so it resolves against the process working directory.
     */
    private static final String SRC_DIR = DYN_DIR + "/src";

    /**
     * The connection is used as given and never closed here; the caller owns it and its commit
     * behaviour.
     */
    private final Connection con;

    public DynamicCodeDao(Connection con) {
        this.con = con;
    }

    /**
     * Каталог исходных текстов.
     */
    public static File getSourceDir() {
        return new File(SRC_DIR);
    }

    /**
     * Файл исходного текста класса (может не существовать).
     */
    public static File getClassFile(String className) {
        // For "a.b.C" this yields dyn/src/a/b/C.java, using the platform separator.
        return new File(SRC_DIR, className.replace('.', File.separatorChar) + ".java");
    }

    /**
     * Writes the source in UTF-8, replacing any existing file with the same name; any IOException
     * becomes a BGException.
     */
    public static void updateClassSource(String className, String source) throws BGException {
        try {
            Path file = getClassFile(className).toPath();
            // The package directories may not exist yet for a new class, and without them the
            // write would fail.
            Files.createDirectories(file.getParent());
            Files.writeString(file, source, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new BGException(e);
        }
    }

    private static Path getBackupFile(String className) {
        Path file = getClassFile(className).toPath();
        // The backup sits next to the source with ".bak" appended, for example C.java.bak.
        return file.resolveSibling(file.getFileName() + ".bak");
    }

    /**
     * Переносит исходный текст класса в резервную копию рядом с ним.
     */
    public static void backupAndDelete(String className) throws BGException {
        // When no source file exists, nothing is moved and no error is raised.
        move(getClassFile(className).toPath(), getBackupFile(className));
    }

    /**
     * Overwrites the current source with the backup; when there is no backup the current source
     * stays unchanged.
     */
    public static void restoreSourcesFromBackup(String className) throws BGException {
        move(getBackupFile(className), getClassFile(className).toPath());
    }

    public static void deleteSourcesBackup(String className) throws BGException {
        try {
            // A missing backup is not an error.
            Files.deleteIfExists(getBackupFile(className));
        } catch (IOException e) {
            throw new BGException(e);
        }
    }

    private static void move(Path from, Path to) throws BGException {
        try {
            // A missing source path is skipped silently; the caller cannot tell whether anything
            // moved.
            if (Files.exists(from)) {
                // REPLACE_EXISTING lets a new backup overwrite an older one, and lets a restore
                // overwrite a newer source.
                Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new BGException(e);
        }
    }

    /**
     * Скомпилированные классы по имени.
     */
    public List<DynamicClass> getDynamicClasses() throws SQLException {
        List<DynamicClass> result = new ArrayList<>();
        // Only names are loaded here; bytecode is fetched separately through getClassData.
        try (PreparedStatement ps = con.prepareStatement("SELECT class_name FROM dynamic_code ORDER BY class_name");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(new DynamicClass().setClassName(rs.getString(1)));
            }
        }
        return result;
    }

    /**
     * Байт-код класса или null, если класс не скомпилирован.
     */
    public byte[] getClassData(String className) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT data FROM dynamic_code WHERE class_name=?")) {
            ps.setString(1, className);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns null when no row matches; a NULL data column also yields null from
                // getBytes.
                return rs.next() ? rs.getBytes(1) : null;
            }
        }
    }

    /**
     * Все скомпилированные классы: имя и байт-код.
     */
    public List<Pair<String, byte[]>> getClassData() throws SQLException {
        List<Pair<String, byte[]>> result = new ArrayList<>();
        // Loads the bytecode of every class in one query, ordered by name.
        try (PreparedStatement ps = con.prepareStatement("SELECT class_name, data FROM dynamic_code ORDER BY class_name");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(new Pair<>(rs.getString(1), rs.getBytes(2)));
            }
        }
        return result;
    }

    /**
     * Сохраняет байт-код класса.
     */
    public void updateClassData(String className, byte[] data) throws SQLException {
        // An insert that collides on a primary or unique key replaces only data, so calling this
        // again for the same class overwrites its bytecode.
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO dynamic_code (class_name, data) VALUES (?, ?) ON DUPLICATE KEY UPDATE data=VALUES(data)")) {
            ps.setString(1, className);
            ps.setBytes(2, data);
            ps.executeUpdate();
        }
    }

    /**
     * Заменяет список интерфейсов, которые реализует класс.
     */
    public void updateClassInterfaces(String className, Collection<String> interfaces) throws SQLException {
        // Deleting all rows first and then inserting makes the stored set equal to the given
        // collection; an empty collection leaves the class with no interfaces.
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM dynamic_code_interface WHERE class_name=?")) {
            ps.setString(1, className);
            ps.executeUpdate();
        }
        try (PreparedStatement ps = con.prepareStatement("INSERT INTO dynamic_code_interface (class_name, interface_name) VALUES (?, ?)")) {
            // Each interface is a separate executeUpdate; if the collection repeats a name, that
            // name is inserted again.
            for (String iface : interfaces) {
                ps.setString(1, className);
                ps.setString(2, iface);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Имена классов, реализующих интерфейс ifaceName.
     */
    public List<String> getActualClassesByInterface(String ifaceName) throws BGException {
        List<String> result = new ArrayList<>();
        // Reads only the interface table, so a name is listed even if dynamic_code holds no row
        // for it.
        try (PreparedStatement ps = con.prepareStatement("SELECT class_name FROM dynamic_code_interface WHERE interface_name=? ORDER BY class_name")) {
            ps.setString(1, ifaceName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            // SQL errors are wrapped so that callers handle a single exception type.
            throw new BGException(e);
        }
        return result;
    }

    public void deleteClassFromDb(String className) throws BGException {
        try {
            // Interface rows are removed before the class row; an unknown class name deletes
            // nothing and raises no error.
            for (String table : new String[] { "dynamic_code_interface", "dynamic_code" }) {
                // The table name joined into the SQL comes only from the fixed array above.
                try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE class_name=?")) {
                    ps.setString(1, className);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }
}
