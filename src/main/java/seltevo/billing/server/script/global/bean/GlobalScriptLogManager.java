/*
 * Reads and writes global script process logs kept in monthly tables, opening a pooled connection
 * to the trash database or the master for each call. getScriptLogList copies each kernel
 * GlobalScriptLog into this package's GlobalScriptLog, keeping data, time and title. writeLog
 * always targets the current month's table and returns whatever the log DAO returns.
 */
package seltevo.billing.server.script.global.bean;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;
import ru.seltevo.bgbilling.kernel.script.server.dao.GlobalScriptLogDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

@Deprecated
public class GlobalScriptLogManager
    extends BGLogger
{
   
    public List<GlobalScriptLog> getScriptLogList(Date beginDate, Date endDate, Page page)
    {
        List<GlobalScriptLog> result = new ArrayList<>();
        // The monthly table is picked from beginDate (the current time when it is absent), so
        // only that month's table is read.
        String tableName = ServerUtils.getMonthTableName("log_gscript_process", beginDate != null ? beginDate : new GregorianCalendar().getTime());
        
        // The connection is opened per call and closed by try-with-resources, together with
        // everything read through it.
        try (Connection trashCon = Setup.getSetup().getDBTrashOrMasterConnectionFromPool(tableName))
        {
            GlobalScriptLogDao logDao = new GlobalScriptLogDao(trashCon, tableName);

            // A null filter is passed alongside the period and page, and a null endDate is handed
            // to Period unchanged.
            for(ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog log :
                logDao.getScriptLogList(new Period(beginDate, endDate), null, page))
            {
                GlobalScriptLog l = new GlobalScriptLog();
                l.setData(log.getData());
                l.setTime(log.getDate());
                l.setTitle(log.getTitle());
    
                result.add(l);
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and swallowed, so the caller receives whatever entries were
            // copied before it, possibly an empty list.
            logError(e);
        }
        
        return result;
    }
    
    public String writeLog(String functionName, String out, String err, String ex, Calendar startTime) throws SQLException
    {
        // Writes always go to the table of the current month, whatever startTime holds.
        String tableName = ServerUtils.getMonthTableName("log_gscript_process", new GregorianCalendar().getTime());
        
        try (Connection trashCon = Setup.getSetup().getDBTrashOrMasterConnectionFromPool(tableName))
        {
            GlobalScriptLogDao logDao = new GlobalScriptLogDao(trashCon, tableName);
            // SQLException from opening the connection or writing is not caught here and reaches
            // the caller.
            return logDao.writeLog(functionName, out, err, ex, startTime);
        }
    }
}
