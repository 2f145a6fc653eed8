/*
 * Data object for a contract parameter that can be set when a contract is created from a pattern:
 * its id, title, type code and whether it is required. The setters return this so that calls can
 * be chained.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.dto;

/**
 * Параметр договора, который задаётся при создании договора по шаблону.
 */
public class ContractParameterData {
    /**
     * This is the parameter id, the id of its contract_parameters_pref row.
     */
    private int id;
    private String title;
    /** Тип параметра (колонка pt таблицы contract_parameters_pref). */
    private int type;
    /** Обязательный параметр. */
    private boolean required;

    public int getId() {
        return id;
    }

    /**
     * Returning this allows chaining, for example new
     * ContractParameterData().setId(3).setRequired(true).
     */
    public ContractParameterData setId(int id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public ContractParameterData setTitle(String title) {
        this.title = title;
        return this;
    }

    public int getType() {
        return type;
    }

    /**
     * This takes the raw pt code. ContractParameterPrefType.getType turns it into the enum and
     * maps unknown codes to TYPE_UNKNOWN.
     */
    public ContractParameterData setType(int type) {
        this.type = type;
        return this;
    }

    public boolean isRequired() {
        return required;
    }

    public ContractParameterData setRequired(boolean required) {
        this.required = required;
        return this;
    }
}
