/*
 * Builds an XML page of script log entries for contract cid between "start" and "end". Rows are
 * read from the monthly log table chosen by the start date, through a trash or slave connection;
 * without a start date, or when reading fails, an empty table with the page attributes is still
 * written.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.bgbilling.kernel.contract.script.server.bean.ContractScriptLogDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * История скрипта по договору (логи)
 *
 */
@Deprecated
public class ActionContractScriptLog
    extends ActionBase
{
    /**
     * Each newline in a log's data is replaced by the literal text "u000A", so a row's data stays
     * on one attribute line; MULTILINE has no effect on a pattern without ^ or $.
     */
    private Pattern line = Pattern.compile("\n", Pattern.MULTILINE);

    @Override
    public void doAction()
        throws Exception
    {
        Date end = getDateParameter("end");
        Date start = getDateParameter("start");
        Page page = getPage();

        List<ContractScriptLog> scriptLogList = new ArrayList<>();

        if(start != null) {
            // The table name comes from start alone, so a period running into later months reads
            // only the start month's table.
            String tableName = ServerUtils.getMonthTableName("log_function_process", start);
            try(
                    Connection con = setup.getDBTrashOrSlaveConnectionFromPool(tableName);
            ) {
                scriptLogList = new ContractScriptLogDao(con, tableName).getScriptLogList(cid, new Period(start, end), null, page);
            } catch(Exception ex) {
                // The error is logged and the action goes on to write the empty list.
                logError(ex);
            }
        }

        Element table = createElement(rootNode, "table");
        table.setAttribute("pageCount", String.valueOf(page.getPageCount()));
        table.setAttribute("recordCount", String.valueOf(page.getRecordCount()));
        table.setAttribute("pageIndex", String.valueOf(page.getPageIndex()));

        Element data = createElement(table, "data");

        for(ContractScriptLog scriptLog : scriptLogList) {
            Element row = createElement(data, "row");
            row.setAttribute("cid", String.valueOf(scriptLog.getContractId()));
            row.setAttribute("time", TimeUtils.format(scriptLog.getDate(), "dd.MM.yyyy HH:mm:ss"));
            row.setAttribute("title", scriptLog.getTitle());
            row.setAttribute("data", line.matcher(scriptLog.getData()).replaceAll("u000A"));
        }
    }
}
