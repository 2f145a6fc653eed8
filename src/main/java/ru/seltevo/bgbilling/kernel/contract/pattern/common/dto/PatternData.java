/*
 * Holds the two reference lists the pattern editor needs, tariff plan groups and scripts, as
 * code-title pairs; each setter stores the given reference as is and returns this object for
 * chaining.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.dto;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Справочники редактора шаблона договора: группы тарифных планов и скрипты.
 */
public class PatternData {
    /**
     * Starts as an empty list, so the getter returns a list rather than null until a setter
     * replaces it.
     */
    private List<IdTitle> tariffGroupList = new ArrayList<>();
    private List<IdTitle> scriptList = new ArrayList<>();

    public List<IdTitle> getTariffGroupList() {
        return tariffGroupList;
    }

    public PatternData setTariffGroupList(List<IdTitle> tariffGroupList) {
        this.tariffGroupList = tariffGroupList;
        return this;
    }

    public List<IdTitle> getScriptList() {
        return scriptList;
    }

    public PatternData setScriptList(List<IdTitle> scriptList) {
        this.scriptList = scriptList;
        return this;
    }
}
