/*
 * Reads and saves user code templates through the generic id-keyed DAO base, which is given the
 * table name. This class supplies the row-to-object mapping and the SET clause with its values.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.dao.AbstractIdDao;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.common.model.SearchResult;

/**
 * Пользовательские шаблоны кода (таблица custom_template).
 */
public class CustomTemplateDao extends AbstractIdDao<CustomTemplate> {
    public CustomTemplateDao(Connection con) {
        super(con, "custom_template");
    }

    /**
     * Страница шаблонов по названию в список результата.
     */
    public void getList(SearchResult<CustomTemplate> result) throws SQLException {
        // Results are appended to the list already in result, so entries already there are kept.
        result.getList().addAll(list(result.getPage(), null, "title").getList());
    }

    @Override
    protected CustomTemplate getFromRS(ResultSet rs) throws SQLException {
        // Each of the four columns maps onto one template field; a NULL user_id comes back as 0
        // from getInt.
        return new CustomTemplate().setId(rs.getInt("id")).setTitle(rs.getString("title")).setText(rs.getString("text")).setUserId(rs.getInt("user_id"));
    }

    /**
     * Сохраняет шаблон; шаблон с кодом не больше 0 добавляется и получает новый код.
     */
    @Override
    protected void updateImpl(CustomTemplate template) throws SQLException {
        // The three SET placeholders are bound in the order title, text, user_id, which must match
        // the clause text.
        try (PreparedStatement ps = prepareStatement(template, "title=?, text=?, user_id=?")) {
            ps.setString(1, template.getTitle());
            ps.setString(2, template.getText());
            ps.setInt(3, template.getUserId());
            // 4 is the first parameter index after the three bound above; it is passed on with the
            // template to executeUpdate.
            executeUpdate(template, 4, ps);
        }
    }
}
