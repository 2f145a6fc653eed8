/*
 * Builds the list of contract limit parameter sets from numbered setup keys contract.limit.N.*,
 * with one ContractLimitParameters per N. Absent numeric keys take the defaults written in load.
 * The constructor runs load once on the server setup and keeps the result in
 * contractLimitParameters. getContractLabelIds decides both whether set N exists and which labels
 * it applies to.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.server.bean;

import seltevo.billing.server.util.Config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class LimitManagerConfig extends Config {

    /**
     * Holds the sets in ascending N order, as load produced them. The field is package-private and
     * final.
     */
    final List<ContractLimitParameters> contractLimitParameters;

    public LimitManagerConfig(int moduleId, ParameterMap moduleSetup, Setup serverSetup) {
        super(moduleId, moduleSetup, serverSetup);

        contractLimitParameters = load(serverSetup);
    }

    public final static List<ContractLimitParameters> load(Setup setup) {
        List<ContractLimitParameters> result = new ArrayList<ContractLimitParameters>();


        Set<Integer> contractLabelIds = null;
        // Scanning starts at N=1 and stops at the first N that has no label.ids key. Numbering
        // must therefore be contiguous: if only sets 1 and 3 are configured, set 3 is never
        // loaded.
        for (int i = 1; (contractLabelIds = getContractLabelIds(setup, i)) != null; i++) {
            String prefix = "contract.limit." + i;

            // A zero default here is passed through unchanged to ContractLimitParameters.
            int maxNotPayoffed = setup.getInt(prefix + ".maxnotpayoffed", 0);
            int maxPartialPayoffed = setup.getInt(prefix + ".maxpartialpayoffed", 0);
            int maxExpiredForBlock = setup.getInt(prefix + ".maxexpiredforblock", 0);
            int minDays = setup.getInt(prefix + ".mindays", 1);
            int maxDays = setup.getInt(prefix + ".maxdays", 10);
            int delayDays = setup.getInt(prefix + ".delaydays", 30);
            int modeDefault = setup.getInt(prefix + ".mode.default", 1);

            BigDecimal minSumm = setup.getBigDecimal(prefix + ".minsumm", new BigDecimal(10));
            BigDecimal maxSumm = setup.getBigDecimal(prefix + ".maxsumm", new BigDecimal(100));
            BigDecimal minLimit = setup.getBigDecimal(prefix + ".minlimit", new BigDecimal(-100));

            result.add(new ContractLimitParameters(
                    contractLabelIds,
                    maxNotPayoffed,
                    maxPartialPayoffed,
                    maxExpiredForBlock,
                    minDays, maxDays, delayDays,
                    modeDefault,
                    minSumm, maxSumm, minLimit));

        }
        return result;
    }

    private static Set<Integer> getContractLabelIds(Setup setup, int n) {
        // A set exists only when contract.limit.N.label.ids is present; its value is converted to
        // integer ids by Utils.toIntegerSet.
        String ids = setup.get("contract.limit." + n + ".label.ids", null);
        if (ids != null) {
            return Utils.toIntegerSet(ids);
        }

        // The older .groups key is not read. It only logs an error asking for it to be renamed to
        // label.ids, and the set counts as absent, which also ends the scan in load.
        if (setup.get("contract.limit." + n + ".groups", null) != null) {
            BGLogger.error("ВНИМАНИЕ!!! Параметр \"contract.limit." + n + ".groups\" необходимо заменить на \"contract.limit." + n + ".label.ids\"");
        }

        return null;
    }
}
