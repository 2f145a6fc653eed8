package ru.seltevo.bgbilling.kernel.dynamic.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Пользовательские шаблоны кода (таблица custom_template).
 */
public class CustomTemplateDao {
    private final Connection con;

    public CustomTemplateDao(Connection con) {
        this.con = con;
    }

    /**
     * Сохраняет шаблон; шаблон с кодом не больше 0 добавляется и получает новый код.
     */
    public void update(CustomTemplate template) throws SQLException {
        if (template.getId() <= 0) {
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO custom_template (title, text, user_id) VALUES (?, ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, template.getTitle());
                ps.setString(2, template.getText());
                ps.setInt(3, template.getUserId());
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) {
                        template.setId(rs.getInt(1));
                    }
                }
            }
        } else {
            try (PreparedStatement ps = con.prepareStatement("UPDATE custom_template SET title=?, text=?, user_id=? WHERE id=?")) {
                ps.setString(1, template.getTitle());
                ps.setString(2, template.getText());
                ps.setInt(3, template.getUserId());
                ps.setInt(4, template.getId());
                ps.executeUpdate();
            }
        }
    }

    /**
     * Шаблон по коду или null.
     */
    public CustomTemplate get(int id) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title, text, user_id FROM custom_template WHERE id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? getFromRS(rs) : null;
            }
        }
    }

    /**
     * Страница шаблонов по названию в список результата.
     */
    public void getList(SearchResult<CustomTemplate> result) throws SQLException {
        List<CustomTemplate> list = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement("SELECT SQL_CALC_FOUND_ROWS id, title, text, user_id FROM custom_template ORDER BY title"
                + Page.toSqlLimit(result.getPage()));
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                list.add(getFromRS(rs));
            }
        }
        result.getList().addAll(list);
        Page.setRecordCount(result.getPage(), ServerUtils.foundRows(con));
    }

    public void delete(int id) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM custom_template WHERE id=?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        }
    }

    private static CustomTemplate getFromRS(ResultSet rs) throws SQLException {
        return new CustomTemplate().setId(rs.getInt(1)).setTitle(rs.getString(2)).setText(rs.getString(3)).setUserId(rs.getInt(4));
    }
}
