package ru.seltevo.oss.kernel.entity.common.bean.enums;

import java.util.Optional;

/**
 * Type of an entity attribute. The code is the number stored in the database; it follows the
 * numbering of the contract parameter types (contract_parameter_type_1 is text, _2 address and so
 * on), with phone, separator and multilist after the numbered ones.
 */
public enum EntitySpecAttrType {
    TEXT(1),
    ADDRESS(2),
    EMAIL(3),
    SERVICING_PERSON(4),
    BOOLEAN(5),
    DATE(6),
    LIST(7),
    CONTRACT(8),
    PHONE(9),
    SEPARATOR(10),
    MULTILIST(11);

    private final int code;

    EntitySpecAttrType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The type with the given code, or empty for an unknown code.
     */
    public static Optional<EntitySpecAttrType> optEntitySpecAttrType(int code) {
        for (EntitySpecAttrType type : values()) {
            if (type.code == code) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }
}
