package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Набор прав; ограничивает доступные договоры доменами (domenIds) и метками договоров
 * (contractLabels). Пустой список - нет ограничения.
 */
public class PermissionKit
    extends IdTitle
{
    private List<Integer> domenIds;

    private List<Integer> contractLabels;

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
}
