/*
 * Removes a global script by the "id" request parameter, deleting its stored backups and then the
 * script itself.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.global.bean.GlobalScriptManager;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.script.common.enums.ScriptType;
import ru.seltevo.bgbilling.kernel.script.server.dao.ScriptBackupDao;
import ru.seltevo.common.sql.ConnectionSet;

public class ActionDeleteGlobalScript extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        int id = getIntParameter("id", -1);
        
        // A missing id falls back to -1, so both an absent and a negative id are rejected before
        // anything is deleted.
        if(id < 0) throw new BGIllegalArgumentException();
        
        DefaultContext ctx = (DefaultContext)ServerContext.get(DefaultContext.class);
        ConnectionSet cs = ctx.getConnectionSet();

        // Backups are removed first, using con from the base action, while the script itself is
        // removed through the connection set taken from the server context.
        new ScriptBackupDao(con).deleteBackups(id, ScriptType.GLOBAL);
        new GlobalScriptManager(cs).deleteScript(id);
    }
}
