/*
 * Carries one tariff plan offered when a contract is created from a pattern: its code, its title
 * and the code of its tariff group, filled through chained setters that each return this object.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.dto;

/**
 * Тарифный план, который можно выбрать при создании договора по шаблону.
 */
public class ContractTariffData {
    private int id;
    private String title;
    /**
     * An int, so it reads 0 until setTariffGroupId is called.
     */
    private int tariffGroupId;

    public int getId() {
        return id;
    }

    public ContractTariffData setId(int id) {
        this.id = id;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public ContractTariffData setTitle(String title) {
        this.title = title;
        return this;
    }

    public int getTariffGroupId() {
        return tariffGroupId;
    }

    public ContractTariffData setTariffGroupId(int tariffGroupId) {
        this.tariffGroupId = tariffGroupId;
        return this;
    }
}
