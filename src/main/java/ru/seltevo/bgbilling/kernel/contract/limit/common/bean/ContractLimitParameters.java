/*
 * Immutable holder for one contract.limit.N configuration block: counts, day values and sums that
 * control how a contract may lower its own limit. All values are set once in the constructor and
 * can only be read through getters. The label set is stored by reference, so the holder stays
 * unchanged only as long as the caller does not modify that set.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import java.math.BigDecimal;
import java.util.Set;

/**
 * Набор настроек понижения лимита договором (блок contract.limit.N конфигурации), действует
 * для договоров с любой из меток contractLabelIds.
 */
public class ContractLimitParameters
{
    /**
     * Labels that make this block apply to a contract. Having any one of them is enough.
     */
    private final Set<Integer> contractLabelIds;

    private final int maxNotPayoffed;

    private final int maxPartialPayoffed;

    private final int maxExpiredForBlock;

    /**
     * These day bounds are stored as passed. The constructor does not check that minDays is not
     * greater than maxDays.
     */
    private final int minDays;

    private final int maxDays;

    private final int delayDays;

    private final int defaultMode;

    /**
     * Amounts are kept as BigDecimal so they keep their scale. Any of the three may be null,
     * because none is checked.
     */
    private final BigDecimal minSumm;

    private final BigDecimal maxSumm;

    private final BigDecimal minLimit;

    /**
     * All arguments are positional, and several share the int or BigDecimal type, so swapping two
     * of them still compiles. Every argument is stored without validation.
     */
    public ContractLimitParameters( Set<Integer> contractLabelIds, int maxNotPayoffed, int maxPartialPayoffed, int maxExpiredForBlock,
                                    int minDays, int maxDays, int delayDays, int defaultMode,
                                    BigDecimal minSumm, BigDecimal maxSumm, BigDecimal minLimit )
    {
        this.contractLabelIds = contractLabelIds;
        this.maxNotPayoffed = maxNotPayoffed;
        this.maxPartialPayoffed = maxPartialPayoffed;
        this.maxExpiredForBlock = maxExpiredForBlock;
        this.minDays = minDays;
        this.maxDays = maxDays;
        this.delayDays = delayDays;
        this.defaultMode = defaultMode;
        this.minSumm = minSumm;
        this.maxSumm = maxSumm;
        this.minLimit = minLimit;
    }

    public Set<Integer> getContractLabelIds()
    {
        // Returns the stored set itself, not a copy.
        return contractLabelIds;
    }

    /**
     * Максимальное количество непогашенных понижений.
     */
    public int getMaxNotPayoffed()
    {
        return maxNotPayoffed;
    }

    /**
     * Максимальное количество частично погашенных понижений.
     */
    public int getMaxPartialPayoffed()
    {
        return maxPartialPayoffed;
    }

    /**
     * Количество просроченных понижений, после которого управление блокируется; 0 - не
     * блокируется.
     */
    public int getMaxExpiredForBlock()
    {
        return maxExpiredForBlock;
    }

    public int getMinDays()
    {
        return minDays;
    }

    public int getMaxDays()
    {
        return maxDays;
    }

    /**
     * Дней после последнего понижения до следующего.
     */
    public int getDelayDays()
    {
        return delayDays;
    }

    /**
     * Код режима (LimitMode) для договора без своей записи режима.
     */
    public int getDefaultMode()
    {
        // To turn this code into a LimitMode, use LimitMode.getLimitModeByCode, which returns null
        // for a code it does not know.
        return defaultMode;
    }

    public BigDecimal getMinSumm()
    {
        return minSumm;
    }

    public BigDecimal getMaxSumm()
    {
        return maxSumm;
    }

    public BigDecimal getMinLimit()
    {
        return minLimit;
    }
}
