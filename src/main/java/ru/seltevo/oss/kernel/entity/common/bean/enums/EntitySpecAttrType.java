package ru.seltevo.oss.kernel.entity.common.bean.enums;

import java.util.Optional;

/**
 * Type of an entity attribute. The code is the number stored in the database; it follows the
 * numbering of the contract parameter types (contract_parameter_type_1 is text, _2 address and so
 * on), with phone, separator and multilist after the numbered ones.
 */
public enum EntitySpecAttrType {
    /**
     * Codes are the numbers stored in the database, so changing one orphans stored attributes.
     * Lookup goes by code, never by declaration order.
     */
    TEXT(1, "Текст"),
    ADDRESS(2, "Адрес"),
    EMAIL(3, "E-mail"),
    SERVICING_PERSON(4, "Обслуживание договора"),
    BOOLEAN(5, "Флаг"),
    DATE(6, "Дата"),
    LIST(7, "Список"),
    CONTRACT(8, "Договор"),
    PHONE(9, "Телефон"),
    /**
     * Separator and servicing person have no value class in the DAO, so their attributes are
     * skipped when values are read.
     */
    SEPARATOR(10, "Разделитель"),
    MULTILIST(11, "Мультисписок");

    private final int code;
    private final String typeTitle;

    EntitySpecAttrType(int code, String typeTitle) {
        this.code = code;
        this.typeTitle = typeTitle;
    }

    public int getCode() {
        return code;
    }

    /**
     * The type's name as the user sees it.
     */
    public String getTypeTitle() {
        return typeTitle;
    }

    /**
     * The type with the given code, or empty for an unknown code.
     */
    public static Optional<EntitySpecAttrType> optEntitySpecAttrType(int code) {
        // An unknown code gives empty instead of throwing, so the DAO can skip attribute types it
        // does not know.
        for (EntitySpecAttrType type : values()) {
            if (type.code == code) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
