/*
 * Converts contract groups into contract labels once per database. A config switch turns the
 * conversion on and off, defaulting to on. A flag kept in the database's setup values makes it run
 * only once. The label directory and the contract assignments are synced in that order, and the
 * flag is set to "1" only after both succeed, so every later call returns at once.
 */
package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

public class ConverterContractGroupsToLabels
        extends AbstractBGConverter {

    private static final String NEED_CONVERT_KEY = "convert_groups_to_labels_was_runned";
    private static final String ENABLE_CONVERT = "converter.groups.to.labels";

    @Override
    public void runConverter(Connection connection) {
        boolean enableConvert = Setup.getSetup().getBoolean(ENABLE_CONVERT, true);
        if (!enableConvert) {
            getLogger().info("Конвертирование групп в метки отключено в конфигурации!");
            return;
        }

        // A missing or blank setup value is masked to "0", and only an exact "1" counts as done.
        boolean alreadyBeenRun = Utils.maskBlank(ServerUtils.getSetupValue(connection, NEED_CONVERT_KEY), "0").equals("1");
        if (alreadyBeenRun)
            return;

        try {
            getLogger().info("Синхронизация групп и меток");
            ContractLabelDao contractLabelManager = new ContractLabelDao(connection);
            contractLabelManager.syncLabelAndGroupDirectory();
            contractLabelManager.syncLabelAndGroupContract(0);
        } catch (Exception ex) {
            // Returning before the flag is written means the next run tries the whole sync again.
            logError(ex);
            return;
        }

        ServerUtils.setSetupValue(connection, NEED_CONVERT_KEY, "1");
        getLogger().info("Закончено конвертирование групп в метки.");
    }

    @Override
    public String getDescription() {
        return "Конвертирование групп договора в метки";
    }
}
