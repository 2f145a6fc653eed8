/*
 * Applies one bulk change, chosen by the "type" request parameter, to each contract id in the
 * comma-separated "cids" parameter. doAction parses the ids once and hands them to a private
 * handler, which reads its own further parameters (dates, tariff, service, module or group ids,
 * comment) and writes through the shared connection con, either via DAO and manager classes or via
 * direct SQL. Many handlers queue events with context.publishAfterCommit, so listeners are told of
 * a change only when the surrounding transaction commits. Most handlers skip null or non-positive
 * ids instead of failing the batch. Group membership is a long bit mask, built by calcMids and
 * used by the group and limit handlers.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.admin.bean.CommentUpdater;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractScriptManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractModuleManager;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractServiceDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffUpdateEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffChangedEvent;
import ru.seltevo.bgbilling.kernel.task.server.bean.RunTaskDataManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class ActionContractGroupOperation
    extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        String type = getParameter("type");
        String cids = getParameter("cids");

        // A blank or missing cids string ends the action with no change and no error; an
        // unrecognised type also falls through and does nothing.
        if (Utils.notBlankString(cids)) {
            List<Integer> contracts = Utils.toIntegerList(cids);

            // The constant is compared first, so a missing type parameter matches no branch
            // instead of throwing.
            if("changeStatus".equals(type)) {
                changeStatus(contracts);
            }
            else if("openTariff".equals(type)) {
                openTariff(contracts);
            }
            else if("closeTariff".equals(type)) {
                closeTariff(contracts);
            }
            else if("changeTariff".equals(type)) {
                changeTariff(contracts);
            }
            // добавление и удаление скриптов
            else if("addScript".equals(type)) {
                addScript(contracts);
            }
            else if("deleteScript".equals(type)) {
                deleteScript(contracts);
            }
            // добавление и удаление модулей
            else if("addModules".equals(type)) {
                addModules(contracts);
            }
            else if("deleteModules".equals(type)) {
                deleteModules(contracts);
            }
            // изменение разрешённых услуг
            else if("addResolvedService".equals(type)) {
                addResolvedService(contracts);
            }
            else if("deleteResolvedService".equals(type)) {
                deleteResolvedService(contracts);
            }
            else if("breakResolvedService".equals(type)) {
                breakResolvedService(contracts);
            }
            else if("addContractTemplateComment".equals(type)){
                addContractTemplateComment(contracts);
            }
            // изменение привязок к группам
            else if("addToGroup".equals(type)) {
                addToGroup(contracts);
            }
            else if("deleteFromGroup".equals(type)) {
                deleteFromGroup(contracts);
            }
            // разблокировка лимита
            else if("unblockLimit".equals(type)) {
                unblockLimit(contracts);
            }
        }
    }

    /**
     * Links each valid module from "mids" to each valid contract. One ContractModifiedEvent is
     * queued per contract and module pair, so a contract given three modules gets three events.
     */
    private void addModules(List<Integer> contracts) throws Exception
    {
        String mids = getParameter("mids");
        List<Integer> modules = Utils.toIntegerList(mids);

        ContractModuleManager msm = new ContractModuleManager(con);
        for(Integer contractId : contracts) {
            if (contractId != null && contractId > 0) {
                for(Integer moduleId : modules) {
                    if (moduleId != null && moduleId > 0) {
                        msm.addContractModule(contractId, moduleId);
                        context.publishAfterCommit(new ContractModifiedEvent(userId, contractId));
                    }
                }
            }
        }
    }

    /**
     * Mirror of addModules: unlinks each valid module from each valid contract and queues one
     * event per pair.
     */
    private void deleteModules(List<Integer> contracts) throws Exception
    {
        String moduleIds = getParameter("mids");
        List<Integer> modules = Utils.toIntegerList(moduleIds);

        ContractModuleManager cmm = new ContractModuleManager(con);
        for(Integer contractId : contracts) {
            if (contractId != null && contractId > 0) {
                for(Integer moduleId : modules) {
                    if (moduleId != null && moduleId > 0) {
                        cmm.deleteContractModule(contractId, moduleId);
                        context.publishAfterCommit(new ContractModifiedEvent(userId, contractId));
                    }
                }
            }
        }
    }

    /**
     * Adds service links for contracts that have the module given in "mids". A row is inserted
     * only when the contract has a contract_module row for that module and no contract_service row
     * yet exists for the pair, whatever its dates, so running it twice adds nothing new. No events
     * are queued.
     */
    private void addResolvedService(List<Integer> contracts) throws Exception
    {
        String sids = getParameter("sids");
        String mids = getParameter("mids");

        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));

        String comment = getParameter("comment", "");

        List<Integer> services = Utils.toIntegerList(sids);

        PreparedStatement psInsert = con.prepareStatement("INSERT INTO contract_service (cid, sid, date1, date2, comment) VALUES (?, ?, ?, ?, ?)");
        PreparedStatement psSelectS = con.prepareStatement("SELECT * from contract_service where cid=? AND sid=?");
        PreparedStatement psSelectM = con.prepareStatement("SELECT * from contract_module where cid=? AND mid=?");

        // Dates and comment are the same for every row, so they are bound once here; only cid and
        // sid are rebound inside the loop.
        psInsert.setDate(3, TimeUtils.convertCalendarToSqlDate(date1));
        psInsert.setDate(4, TimeUtils.convertCalendarToSqlDate(date2));
        psInsert.setString(5, comment);

        for(Integer cid : contracts) {
            if (cid != null && cid > 0) {
                psSelectM.setInt(1, cid);
                psInsert.setInt(1, cid);
                psSelectS.setInt(1, cid);

                // Here "mids" is parsed with Integer.valueOf, so it must hold one integer, not a
                // list.
                psSelectM.setInt(2, Integer.valueOf(mids));
                ResultSet rs = psSelectM.executeQuery();

                // A contract without the module gets none of the services.
                if (rs.next()) {
                    for (Integer sid : services) {
                        if (sid != null && sid > 0) {
                            psSelectS.setInt(2, sid);
                            ResultSet rsService = psSelectS.executeQuery();
                            if (!rsService.next()) {
                                psInsert.setInt(2, sid);
                                psInsert.executeUpdate();
                            }
                            rsService.close();
                        }
                    }
                }
                rs.close();
            }
        }

        psInsert.close();
        psSelectS.close();
        psSelectM.close();
    }

    /**
     * Deletes every contract_service row for each valid contract and service pair, whatever its
     * period. No events are queued.
     */
    private void deleteResolvedService(List<Integer> contracts) throws Exception
    {
        String sids = getParameter("sids");

        List<Integer> services = Utils.toIntegerList(sids);

        PreparedStatement psDelete = con.prepareStatement("DELETE FROM contract_service WHERE cid=? AND sid=?");

        for(Integer cid : contracts) {
            if (cid != null && cid > 0) {
                psDelete.setInt(1, cid);

                for(Integer sid : services) {
                    if (sid != null && sid > 0) {
                        psDelete.setInt(2, sid);
                        psDelete.executeUpdate();
                    }
                }
            }
        }

        psDelete.close();
    }

    /**
     * Cuts the period date1..date2 out of each matching service link. Every overlapping link is
     * fetched first; the dates are then moved to the last kept day before and the first kept day
     * after the cut, and each link is deleted and saved again as up to two pieces. Example: a link
     * 01.01–31.12 broken by 10.03–20.03 becomes 01.01–09.03 and 21.03–31.12.
     */
    private void breakResolvedService(List<Integer> contracts) throws Exception
    {
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String sids = getParameter("sids");

        List<Integer> services = Utils.toIntegerList(sids);

        // Both dates are required and must be in order; a single-day cut with equal dates is
        // allowed.
        if (date1 == null || date2 == null || date1.after(date2)) {
            throw new BGIllegalArgumentException();
        }

        // An empty service list is refused with a message to the user rather than doing nothing.
        if (services.size() == 0) {
            throw new BGMessageException("Выберите услуги!");
        }

        ContractServiceDao man = new ContractServiceDao(con);
        List<ContractService> contractServiceList = new ArrayList<ContractService>(1000);

        //вырезать дату из услуг
        for(Integer cid : contracts) {
            if (cid != null && cid > 0) {
                List<ContractService> list = man.getContractServiceList(cid, services, date1, date2);
                // Links for all contracts are gathered before any of them is deleted or saved.
                contractServiceList.addAll(list);
            }
        }

        //если нашлись услуги, попадающие в период
        date1.add(Calendar.DATE, -1);
        // From here date1 is the day before the cut and date2 the day after it; both are shared by
        // every piece below.
        date2.add(Calendar.DATE, 1);
        for (ContractService s : contractServiceList) {
            ContractService serv1 = s.clone();
            ContractService serv2 = s.clone();
            serv1.setId(0);
            serv2.setId(0);
            // serv1 becomes the tail, starting after the cut and keeping the original end; serv2
            // becomes the head, keeping the original start and ending before the cut.
            serv1.setDateFrom(date2.getTime());
            serv2.setDateTo(date1.getTime());
            man.deleteContractService(s.getId());
            // The tail is saved when the original had no end or its new start is not after that
            // end; a link lying wholly inside the cut gives neither piece.
            if (serv1.getDateTo() == null || !serv1.getDateFrom().after(serv1.getDateTo())) {
                man.updateContractService(serv1);
            }
            // The head is saved when the original had no start or that start is not after the day
            // before the cut.
            if (serv2.getDateFrom() == null || !serv2.getDateFrom().after(serv2.getDateTo())) {
                man.updateContractService(serv2);
            }
        }
    }

    /**
     * Gives every valid contract the same new status for date1..date2 through ContractStatusDao,
     * recorded under the current userId. A missing status keeps the default -1 and is refused
     * together with a missing date1; date2 is not checked and may be null.
     */
    private void changeStatus(List<Integer> contracts) throws Exception
    {
        int newStatus = getIntParameter("status", -1);
        Date date1 = getDateParameter("date1");
        Date date2 = getDateParameter("date2");
        String comment = getParameter("comment", "");

        if (newStatus < 0 || date1 == null) {
            throw new BGIllegalArgumentException();
        }

        ContractStatusDao contractStatusDao = new ContractStatusDao(con);

        for(Integer contractId : contracts) {
            if (contractId != null && contractId > 0) {
                contractStatusDao.changeStatus(new ContractStatus()
                        .setContractId(contractId)
                        .setStatus(newStatus)
                        .setDateFrom(date1)
                        .setDateTo(date2)
                        .setComment(comment), userId);
            }
        }
    }

    /**
     * Adds a link to each tariff plan in "tids" for each valid contract, all with the same period,
     * position and comment. Each added link queues a ContractTariffChangedEvent and a
     * ContractTariffUpdateEvent with the flag true, while closeTariff and the closing half of
     * changeTariff pass false.
     */
    private void openTariff(List<Integer> contracts) throws Exception
    {
        String tids = getParameter("tids");

        LocalDate date1 = TimeUtils.convertDateToLocalDate(getDateParameter("date1"));
        LocalDate date2 = TimeUtils.convertDateToLocalDate(getDateParameter("date2"));
        String comment = getParameter("comment", "");
        int position = getIntParameter("pos", 0);
        // ServerUtils.checkPeriod is given the raw dates and runs before the null check of date1
        // below.
        ServerUtils.checkPeriod(getDateParameter("date1"), getDateParameter("date2"));

        if (date1 == null) {
            throw new BGIllegalArgumentException();
        }

        List<Integer> tariffs = Utils.toIntegerList(tids);
        // Duplicate checking is on only when the setting is exactly "1"; a missing setting leaves
        // it off.
        boolean checkDouble = setup.get("check.double.tariff", "0").equals("1");
        ContractTariffDao contractTariffDao = new ContractTariffDao(con);

        for(Integer contractId : contracts) {
            if (contractId != null && contractId > 0) {
                for(Integer tpid : tariffs) {
                    if (tpid != null && tpid > 0) {
                        // не открывать дубляж тарифа
                        if (checkDouble && contractTariffDao.checkDoubleTariffForContract(contractId, tpid, date1, date2)) {
                            continue;
                        }

                        ContractTariff contractTariff = new ContractTariff()
                                .setId(-1)
                                .setContractId(contractId)
                                .setTariffPlanId(tpid)
                                .setPosition(position)
                                .setPeriod(new Period(date1, date2))
                                .setComment(comment)
                                .setEntityModuleId(0)
                                .setEntityId(0);
                        contractTariffDao.update(contractTariff);
                        context.publishAfterCommit(new ContractTariffChangedEvent(contractId));
                        context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractId, contractTariff, true));
                    }
                }
            }
        }
    }

    /**
     * Sets the end date of existing tariff links to "date". For each valid contract, every link
     * returned by list(contractId, dateClose) whose plan is in "tids" is closed; a plan linked
     * twice is closed twice, with an update and two events each time.
     */
    private void closeTariff(List<Integer> contracts) throws Exception
    {
        String tids = getParameter("tids");

        LocalDate dateClose = TimeUtils.convertDateToLocalDate(getDateParameter("date"));
        List<Integer> tariffs = Utils.toIntegerList(tids);
        // The default -1 means the position is left as it is; only a value above zero replaces it.
        int position = getIntParameter("pos", -1);

        if (dateClose == null) {
            throw new BGIllegalArgumentException();
        }

        for(Integer contractId : contracts) {
            if (contractId != null && contractId > 0) {
                // A new DAO is created for each contract, unlike openTariff which shares one.
                ContractTariffDao contractTariffDao = new ContractTariffDao(con);
                List<ContractTariff> contractTarifs = contractTariffDao.list(contractId, dateClose);

                for(Integer tpid : tariffs) {
                    if (tpid != null && tpid > 0) {
                        for(ContractTariff contractTariff : contractTarifs) {
                            if (tpid.intValue() == contractTariff.getTariffPlanId()) {
                                contractTariff.getPeriod().setLocalDateTo(dateClose);
                                if (position > 0) {
                                    contractTariff.setPosition(position);
                                }
                                contractTariffDao.update(contractTariff);
                                context.publishAfterCommit(new ContractTariffChangedEvent(contractId));
                                context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractId, contractTariff, false));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Replaces plan tid1 by plan tid2: each tid1 link returned for date1 gets date1 as its end,
     * and a new tid2 link with no end date, starting at date2, is added. A contract with no such
     * tid1 link gets no tid2 link, and a contract with two tid1 links gets two new tid2 links.
     */
    private void changeTariff(List<Integer> contracts) throws Exception
    {
        int tidClose = getIntParameter("tid1", -1);
        int tidOpen = getIntParameter("tid2", -1);

        LocalDate dateClose = TimeUtils.convertDateToLocalDate(getDateParameter("date1"));
        LocalDate dateOpen = TimeUtils.convertDateToLocalDate(getDateParameter("date2"));
        String comment = getParameter("comment", "");
        int position = getIntParameter("pos", 0);
        ServerUtils.checkPeriod(getDateParameter("date1"), getDateParameter("date2"));

        // Both plan ids and both dates are required; -1 defaults for missing ids fail the check.
        if (dateClose == null || dateOpen == null || tidClose <= 0 || tidOpen <= 0) {
            throw new BGIllegalArgumentException();
        }

        for(Integer contractId : contracts) {
            if (contractId != null && contractId > 0) {
                ContractTariffDao contractTariffDao = new ContractTariffDao(con);
                List<ContractTariff> contractTarifs = contractTariffDao.list(contractId, dateClose);
                for(ContractTariff contractTariff : contractTarifs) {
                    if (tidClose == contractTariff.getTariffPlanId()) {
                        //закрытие старого тарифа
                        contractTariff.getPeriod().setLocalDateTo(dateClose);
                        contractTariffDao.update(contractTariff);
                        //открытие нового
                        ContractTariff contractTariffOpen = new ContractTariff()
                                .setId(-1)
                                .setContractId(contractId)
                                .setTariffPlanId(tidOpen)
                                .setPosition(position)
                                .setPeriod(new Period(dateOpen, null))
                                .setComment(comment)
                                .setEntityModuleId(0)
                                .setEntityId(0);
                        contractTariffDao.update(contractTariffOpen);
                        // Three events per replacement: one change event, an update event with
                        // false for the closed link and one with true for the opened link.
                        context.publishAfterCommit(new ContractTariffChangedEvent(contractId));
                        context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractId, contractTariff, false));
                        context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractId, contractTariffOpen, true));
                    }
                }
            }
        }
    }

    /**
     * Sets title_pattern_id on every listed contract to "templateId", then queues one
     * CommentUpdater task for that template. A missing or non-positive templateId changes nothing
     * and queues no task; no contract events are queued.
     */
    private void addContractTemplateComment(List<Integer> contracts) throws Exception
    {
        int templateId = getIntParameter("templateId", -1);

        if(templateId > 0) {
            String query = "UPDATE contract SET title_pattern_id=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);

            for(Integer cid : contracts) {
                ps.setInt(1, templateId);
                // Ids are used as given, without the filter other handlers apply; a null entry
                // throws NullPointerException on unboxing.
                ps.setInt(2, cid);
                ps.executeUpdate();
            }
            ps.close();

            // запуск задачи на обновление комментариев
            new RunTaskDataManager(con).addTask(new CommentUpdater(templateId));
        }
    }

    /**
     * Добавление скрипта договора
     *
     * @param contracts не пустой список договоров
     * @throws BGException
     */
    private void addScript(List<Integer> contracts) throws BGException
    {
        Calendar date1 = TimeUtils.convertDateToCalendar(getDateParameter("date1"));
        Calendar date2 = TimeUtils.convertDateToCalendar(getDateParameter("date2"));
        String comment = getParameter("comment", "");
        // With addOnlyMissing set, contracts for which getContractScriptByScriptId already returns
        // a link are skipped.
        Boolean addOnlyMissing = getBooleanParameter("addOnlyMissing");

        int scriptId = getIntParameter("script", -1);
        ServerUtils.checkPeriod(getDateParameter("date1"), getDateParameter("date2"));

        // The script id and date1 are required; date2 is optional and is passed on as a null end.
        if (date1 == null || scriptId == -1) {
            throw new BGIllegalArgumentException();
        }

        ContractScriptManager manager = new ContractScriptManager(con);
        for (Integer cid : contracts) {
            if (cid != null && cid > 0) {
                boolean mustAdd = true;

                if (addOnlyMissing && manager.getContractScriptByScriptId(cid, scriptId) != null) {
                    mustAdd = false;
                }

                if (mustAdd) {
                    ContractScript contractScript = new ContractScript();
                    contractScript.setContractId(cid);
                    contractScript.setScriptId(scriptId);
                    contractScript.setPeriod(new Period(date1 != null ? date1.getTime() : null,
                            date2 != null ? date2.getTime() : null));
                    contractScript.setComment(comment);
                    manager.updateContractScript(contractScript);
                }
            }
        }
    }

    /**
     * Удаление скрипта договора
     *
     * @param contracts не пустой список договоров
     * @throws BGException
     */
    private void deleteScript(List<Integer> contracts) throws BGException
    {
        // One call removes the script for the whole list; ids are handed over without filtering.
        int scriptId = getIntParameter("script", -1);
        if (scriptId == -1) {
            throw new BGIllegalArgumentException();
        }

        ContractScriptManager manager = new ContractScriptManager(con);
        manager.deleteScript(scriptId, contracts);
    }

    /**
     * Sets the limit manage mode to the local constant 0 for each valid contract. When "mids"
     * names groups, contracts in at least one of them are left out. Example: mids "1,3" gives mask
     * 10; a contract with groups 2 has 2 & 10 = 2 and is skipped, one with groups 4 has 4 & 10 = 0
     * and is changed.
     */
    private void unblockLimit(List<Integer> contracts)
    {
        final int BLOCKED = 0;
        final long gr = calcMids(Utils.toIntegerList(getParameter("mids")));

        // The DAO is closed when the block ends, whether it ends normally or by exception.
        try(ContractDao contractDao = new ContractDao(con, userId)) {
            LimitManager lm = new LimitManager(con);
            for(Integer cid : contracts) {
                // пропускаем некорректные идентификаторы
                if(cid != null && cid > 0) {
                    Contract contract = contractDao.get(cid);
                    long contractGroups = contract.getGroups();
                    // если группы выбраны, договоры, состоящие
                    // хотя бы в одной из них, пропускаются
                    if (gr != 0 && !((contractGroups & gr) == 0)) {
                        continue;
                    }
                    // устанавливаем режим управления лимитом договора
                    lm.setLimitManageMode(userId, cid, BLOCKED);
                }
            }
        } catch (BGException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the chosen group bits on each valid contract with a bitwise OR, so other groups stay.
     * Example: mids "0,5" gives 1 | 32 = 33, and a contract with gr 2 ends with 35. After each
     * update the contract's labels are synced and a ContractModifiedEvent is queued.
     */
    private void addToGroup(List<Integer> contracts)
            throws Exception
    {
        ServerContext serverContext = (ServerContext) ServerContext.get();
        ContractLabelService contractLabelService = serverContext.getService(ContractLabelService.class, 0);
        try(PreparedStatement ps =
                con.prepareStatement("UPDATE contract SET gr=gr|? WHERE id=?")
        ) {
            //преобразование групп в битовую маску, которая
            // будет использоваться ниже для записи
            long gr = calcMids(Utils.toIntegerList(getParameter("mids")));

            // Only a positive mask is written; a list naming group 63 sets the sign bit, gives a
            // negative mask and changes nothing.
            if(gr > 0) {
                for (Integer cid : contracts) {
                    if (cid != null && cid > 0) {
                        //запись id групп в таблицу договоров
                        ps.setLong(1, gr);
                        ps.setInt(2, cid);
                        ps.executeUpdate();
                        contractLabelService.syncLabelAndGroupContract(cid);
                        context.publishAfterCommit(new ContractModifiedEvent(userId, cid));
                    }
                }
            }
        }
    }

    /**
     * Clears the chosen group bits with AND NOT and leaves the rest. Example: mask 33 on a
     * contract with gr 35 leaves 35 & ~33 = 2. Labels are synced and an event is queued per
     * contract, as in addToGroup.
     */
    private void deleteFromGroup(List<Integer> contracts)
            throws Exception
    {
        ServerContext serverContext = (ServerContext) ServerContext.get();
        ContractLabelService contractLabelService = serverContext.getService(ContractLabelService.class, 0);
        try(PreparedStatement ps =
                    con.prepareStatement("UPDATE contract SET gr=gr&~? WHERE id=?")
        ) {
            //преобразование групп в битовую маску, которая
            // будет использоваться ниже для записи
            long gr = calcMids(Utils.toIntegerList(getParameter("mids")));

            if(gr > 0) {
                for (Integer cid : contracts) {
                    if (cid != null && cid > 0) {
                        //запись id групп в таблицу договоров
                        ps.setLong(1, gr);
                        ps.setInt(2, cid);
                        ps.executeUpdate();
                        contractLabelService.syncLabelAndGroupContract(cid);
                        context.publishAfterCommit(new ContractModifiedEvent(userId, cid));
                    }
                }
            }
        }
    }

    /**
     * Sets bit n of the mask for each group id n that is zero or more; null and negative ids are
     * skipped and duplicates set the same bit again. Example: "1,3" gives 2 | 8 = 10. Java uses
     * only the low six bits of a long shift count, so id 64 sets bit 0 like id 0.
     */
    private long calcMids(List<Integer> groups)
    {
        //преобразование списка в битовую маску
        long gr = 0L;
        for(Integer mid : groups)
            if(mid != null && mid > -1)
                gr |= (1L << mid);
        return gr;
    }
}
