package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Date;

/**
 * Condition on a date attribute: the date lies within the period; either end may be left out.
 */
public class FilterEntityAttrDate extends FilterEntityAttr {
    /**
     * A null end leaves that side of the period open.
     */
    private Date periodFrom;
    private Date periodTo;

    public Date getPeriodFrom() {
        return periodFrom;
    }

    public void setPeriodFrom(Date periodFrom) {
        this.periodFrom = periodFrom;
    }

    public Date getPeriodTo() {
        return periodTo;
    }

    public void setPeriodTo(Date periodTo) {
        this.periodTo = periodTo;
    }
}
