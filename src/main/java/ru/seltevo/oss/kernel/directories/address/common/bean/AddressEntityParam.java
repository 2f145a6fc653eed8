/*
 * Bean for one extra parameter of an address record, with setters that return this for chaining.
 * All four fields are plain strings, so the type is only a name from the settings and nothing here
 * checks the value against it.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

/**
 * Дополнительный параметр записи справочника адресов: ключ, название и тип из настроек
 * "address.&lt;вид&gt;.&lt;ключ&gt;.title" и ".type", значение.
 */
public class AddressEntityParam {
    /**
     * The parameter key used in the setting names; a string, unlike the numeric codes of the other
     * address beans.
     */
    private String id;
    private String title;
    private String type;
    private String value;

    public String getId() {
        return id;
    }

    public AddressEntityParam setId(String id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public AddressEntityParam setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getType() {
        return type;
    }

    public AddressEntityParam setType(String type) {
        this.type = type;
        return this;
    }

    public String getValue() {
        return value;
    }

    public AddressEntityParam setValue(String value) {
        this.value = value;
        return this;
    }
}
