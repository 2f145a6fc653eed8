/*
 * Plain data holder for a permission kit. It has an id and title from IdTitle, plus lists of
 * domains, contract labels, actions, action groups, contract objects and parameter restrictions,
 * and a free-text description.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Набор прав; ограничивает доступные договоры доменами (domenIds) и метками договоров
 * (contractLabels), пустой список - нет ограничения. Разрешает действия (actions) и группы
 * действий (actionGroups); pids - ограничения параметров договора ("12C" - закрыт, "12R" - только
 * чтение).
 */
public class PermissionKit
    extends IdTitle
{
    /**
     * domenIds and contractLabels start as null, while the other lists start empty; code that
     * reads them has to tell null apart from an empty list itself.
     */
    private List<Integer> domenIds;

    private List<Integer> contractLabels;

    private List<BGSAction> actions = new ArrayList<>();

    private List<IdTitle> actionGroups = new ArrayList<>();

    private List<String> contractObjects = new ArrayList<>();

    private List<String> pids = new ArrayList<>();

    private String description;

    public List<Integer> getDomenIds()
    {
        return domenIds;
    }

    public void setDomenIds( List<Integer> domenIds )
    {
        this.domenIds = domenIds;
    }

    public List<Integer> getContractLabels()
    {
        return contractLabels;
    }

    public void setContractLabels( List<Integer> contractLabels )
    {
        this.contractLabels = contractLabels;
    }

    public List<BGSAction> getActions()
    {
        return actions;
    }

    /**
     * Setters keep the list object passed to them and getters return the stored one, so a change
     * made through either reference is seen in the kit.
     */
    public void setActions( List<BGSAction> actions )
    {
        this.actions = actions;
    }

    public List<IdTitle> getActionGroups()
    {
        return actionGroups;
    }

    public void setActionGroups( List<IdTitle> actionGroups )
    {
        this.actionGroups = actionGroups;
    }

    public List<String> getContractObjects()
    {
        return contractObjects;
    }

    public void setContractObjects( List<String> contractObjects )
    {
        this.contractObjects = contractObjects;
    }

    public List<String> getPids()
    {
        return pids;
    }

    public void setPids( List<String> pids )
    {
        this.pids = pids;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }
}
