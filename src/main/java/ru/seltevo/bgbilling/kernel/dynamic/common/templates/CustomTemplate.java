/*
 * A stored code template with a numeric id inherited from Id, a title, the template text and the
 * id of the user who saved it last. Each setter returns this for chaining.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.templates;

import ru.seltevo.common.model.Id;

/**
 * Пользовательский шаблон кода: название, текст и пользователь, сохранивший его последним.
 */
public class CustomTemplate extends Id {
    private String title;
    private String text;
    private int userId;

    /**
     * Overridden only to narrow the return type, so chaining keeps the subtype, as in new
     * CustomTemplate().setId(5).setTitle("x").
     */
    @Override
    public CustomTemplate setId(int id) {
        super.setId(id);
        return this;
    }

    public String getTitle() {
        return title;
    }

    public CustomTemplate setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getText() {
        return text;
    }

    public CustomTemplate setText(String text) {
        this.text = text;
        return this;
    }

    public int getUserId() {
        return userId;
    }

    public CustomTemplate setUserId(int userId) {
        this.userId = userId;
        return this;
    }
}
