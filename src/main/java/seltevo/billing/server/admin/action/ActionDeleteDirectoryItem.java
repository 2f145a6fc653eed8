/*
 * Deletes one directory entry chosen by the id and mode request parameters. Mode 3 is handled
 * through the parameter-group DAOs: the group is deleted only if no contract or contract pattern
 * still uses it. Every other mode maps to a table through getTable and deletes the row with that
 * id directly.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.PreparedStatement;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;

public class ActionDeleteDirectoryItem
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws Exception
    {
        // The id is required, and any negative value, including the default -1 when it is missing,
        // is rejected before anything is touched.
        int id = getIntParameter("id", -1);
        if (id < 0)
        {
            throw new BGIllegalArgumentException();
        }

        int mode = getIntParameter("mode", -1);

        if (mode == 3)
        {
            ContractManager contractManager = new ContractManager(this.con);
            // Both maps go from group id to usage count; a group absent from a map or with count 0
            // counts as unused there.
            Map<Integer, Integer> contractMap = contractManager.getContractParameterGroupCountMap();
            ContractPatternDao contractPatternDao = new ContractPatternDao(this.con);
            Map<Integer, Integer> patternMap = contractPatternDao.getPatternParameterGroupCountMap();

            // Contracts are checked before patterns, so a group used in both reports only the
            // contract count in its message.
            if (contractMap.containsKey(Integer.valueOf(id)) &&
                ((Integer)contractMap.get(Integer.valueOf(id))).intValue() > 0)
            {
                throw new BGMessageException(
                    "Удаление не возможно, группа используется в договорах (" +
                    String.valueOf(contractMap.get(Integer.valueOf(id))) + ")");
            }
            if (patternMap.containsKey(Integer.valueOf(id)) &&
                ((Integer)patternMap.get(Integer.valueOf(id))).intValue() > 0)
            {
                throw new BGMessageException(
                    "Удаление не возможно, группа используется в шаблонах (" +
                    String.valueOf(patternMap.get(Integer.valueOf(id))) + ")");
            }
            new ContractParameterGroupNameDao(this.con).delete(id);
        }
        else
        {
            String table = getTable(mode);
            // An unknown mode gives no table, and the request then succeeds without deleting
            // anything.
            if (table != null)
            {
                String query = "DELETE FROM " + table + " WHERE id=?";

                try (PreparedStatement ps = this.con.prepareStatement(query))
                {
                    ps.setInt(1, id);
                    ps.executeUpdate();
                }
            }
        }
    }
}
