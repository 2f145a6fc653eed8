/*
 * Reads and writes tariff groups, stored as rows of tariff_group, each with its list of linked
 * tariff plans from tariff_group_tariff. Every read path builds its objects through getFromRS,
 * which runs a second query per group row to fill the plan list; it joins tariff_plan to get each
 * plan's title. Saving goes through updateImpl: it inserts or updates the group row, then replaces
 * all of the group's plan links. The per-row plan query is prepared once, kept in loadPlanListPS
 * and released by close.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractDirectoryIdDao;

/**
 * Класс для работы с данными о группах тарифных планов
 */
public class TariffGroupDao
    extends AbstractDirectoryIdDao<TariffGroup>
{
    /**
     * Prepared on the first getFromRS call and reused for every later group row, with only the
     * group id re-bound each time; close() releases it.
     */
    private PreparedStatement loadPlanListPS;

    public TariffGroupDao(Connection con)
    {
        super(con, "tariff_group", 0);
    }

    /**
     * Возвращает список групп тарифных планов
     * @param domainId идентификатор домена
     * @throws BGException
     */
    public List<TariffGroup> getTariffGroupList(int domainId) throws BGException
    {
        return list("domain_id", "title", domainId);
    }

    /**
     * Возвращает карту групп тарифных планов с идентификатором в качестве
     * ключа
     */
    @Deprecated
    public Map<Integer, TariffGroup> getTariffGroupMap()
    {
        Map<Integer, TariffGroup> result = new HashMap<Integer, TariffGroup>();
        String query = "SELECT * FROM tariff_group";

        // Any exception is printed and swallowed, so callers get whatever rows were read before
        // the failure, possibly an empty map, and never an error.
        try (PreparedStatement ps = con.prepareStatement(query);
             ResultSet rs = ps.executeQuery();)
        {
            while (rs.next())
            {
                TariffGroup tpg = getFromRS(rs);
                result.put(tpg.getId(), tpg);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Возвращает карту групп тарифных планов с идентификатором в качестве
     * ключа
     * @param ids идентификаторы групп через запятую
     */
    public Map<Integer, TariffGroup> getTariffGroupMap(String ids)
    {
        Map<Integer, TariffGroup> result = new HashMap<Integer, TariffGroup>();

        // в запрос попадают только числовые идентификаторы
        StringBuilder safeIds = new StringBuilder();
        if (ids != null)
        {
            // Every token must parse as an int or the whole call yields an empty map. For "3, 7"
            // the result is "3,7", but "3,,7" or "3,x" returns nothing, because "" and "x" throw
            // NumberFormatException.
            for (String token : ids.split(","))
            {
                try
                {
                    int id = Integer.parseInt(token.trim());
                    if (safeIds.length() > 0)
                    {
                        safeIds.append(',');
                    }
                    safeIds.append(id);
                }
                catch (NumberFormatException ex)
                {
                    return result;
                }
            }
        }
        // A null argument, or one containing no ids, returns an empty map without querying.
        if (safeIds.length() == 0)
        {
            return result;
        }

        // Only the digits and signs written back by Integer parsing reach this concatenated IN
        // list, so "3, 7" becomes IN (3,7).
        String query = "SELECT * FROM tariff_group WHERE id IN (" + safeIds + ")";

        try (PreparedStatement ps = con.prepareStatement(query);
             ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                TariffGroup tpg = getFromRS(rs);
                result.put(tpg.getId(), tpg);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Возвращает группу тарифных планов по идентификатору, либо null при ошибке.
     * @param id идентификатор группы
     */
    @Deprecated
    public TariffGroup getTariffGroupById(int id)
    {
        try
        {
            // A BGException from the base lookup is logged and reported as null, so null here can
            // also mean a read error.
            return get(id);
        }
        catch (BGException ex)
        {
            logError(ex);
            return null;
        }
    }

    /**
     * Возвращает карту групп тарифных планов
     */
    @Deprecated
    public Map<Integer, TariffGroup> getTariffGroupMask()
    {
        // Produces the same id-to-group map as the no-argument getTariffGroupMap, including the
        // plan list of every group.
        Map<Integer, TariffGroup> result = new HashMap<Integer, TariffGroup>();

        try
        {
            String query = "SELECT * FROM tariff_group";

            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();

            while (rs.next())
            {
                TariffGroup group = getFromRS(rs);

                result.put(group.getId(), group);
            }

            rs.close();
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Обновляет информацию о списке тарифных планов заданной группы
     * @param tariffGroup группа тарифных планов
     * @throws SQLException
     */
    private void updateGroupTariffList(TariffGroup tariffGroup) throws SQLException
    {
        // The old links are deleted before the null check, so saving a group whose plan list is
        // null leaves it with no linked plans at all.
        deleteGroupTariffList(tariffGroup.getId());

        if (tariffGroup.getPlanList() == null)
        {
            return;
        }

        String query = "INSERT INTO tariff_group_tariff" +
                " (tgid, tpid, date1, date2, comment)" +
                " VALUES (?, ?, ?, ?, ?)";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            // The group id is bound once and stays set across executions; only parameters 2 to 5
            // change per plan.
            ps.setInt(1, tariffGroup.getId());

            for (TariffGroupTariff plan : tariffGroup.getPlanList())
            {
                ps.setInt(2, plan.getId());
                ps.setDate(3, TimeUtils.convertDateToSqlDate(plan.getDate1()));
                ps.setDate(4, TimeUtils.convertDateToSqlDate(plan.getDate2()));
                ps.setString(5, plan.getComment());

                // One insert is run per plan. If one fails, the SQLException propagates and rows
                // inserted earlier in this loop are not removed here.
                ps.executeUpdate();
            }
        }
    }

    /**
     * Удаляет список тарифных планов указанной группы тарифных планов
     * @param tariffGroupId идентификатор группы
     * @throws SQLException
     */
    private void deleteGroupTariffList(int tariffGroupId) throws SQLException
    {
        String query = "DELETE FROM tariff_group_tariff WHERE tgid=?";

        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, tariffGroupId);

            ps.executeUpdate();
        }
    }

    @Override
    public TariffGroup getDirectoryItem(String title) throws Exception
    {
        return super.get("title=?", title);
    }

    public List<TariffGroup> directoryItems() throws Exception
    {
        return super.list(null, "title");
    }

    @Override
    protected TariffGroup getFromRS(ResultSet rs) throws SQLException, BGException
    {
        // Column names tm and df map to transfer mode and days forward; the remaining fields are
        // copied by matching name.
        TariffGroup tariffGroup = new TariffGroup()
                .setId(rs.getInt("id"))
                .setTitle(rs.getString("title"))
                .setTransferMode(rs.getInt("tm"))
                .setDaysForward(rs.getInt("df"))
                .setPos(rs.getInt("pos"))
                .setDomainId(rs.getInt("domain_id"));

        if (loadPlanListPS == null)
        {
            loadPlanListPS = con.prepareStatement("SELECT `group`.tpid, tariff.title, `group`.date1, `group`.date2, `group`.comment FROM tariff_group_tariff as `group` LEFT JOIN tariff_plan as `tariff` ON tariff.id=`group`.tpid WHERE `group`.tgid=?");
        }

        loadPlanListPS.setInt(1, tariffGroup.getId());

        // A fresh empty list is set before the query, so a group with no links ends up with an
        // empty list rather than null.
        tariffGroup.setPlanList(new ArrayList<TariffGroupTariff>());

        // Because of the LEFT JOIN, a link whose tpid has no tariff_plan row still appears, with a
        // null title.
        try (ResultSet planListRS = loadPlanListPS.executeQuery())
        {
            while (planListRS.next())
            {
                int tariffId = planListRS.getInt(1);
                String tariffTitle = planListRS.getString(2);
                Date date1 = TimeUtils.convertSqlDateToDate(planListRS.getDate(3));
                Date date2 = TimeUtils.convertSqlDateToDate(planListRS.getDate(4));
                String comment = planListRS.getString(5);

                tariffGroup.addPlanList(tariffId, tariffTitle, date1, date2, comment);
            }
        }

        return tariffGroup;
    }

    @Override
    protected void updateImpl(TariffGroup tariffGroup) throws BGException, SQLException
    {
        // An id below 1 marks a new group. For id 0 the query is "INSERT INTO tariff_group SET
        // ...", and for id 5 it is "UPDATE tariff_group SET ... WHERE id=?".
        boolean insert = tariffGroup.getId() < 1;
        String query = (insert ? "INSERT INTO " : "UPDATE ") + tableName +
            " SET title=?, tm=?, df=?, pos=?, domain_id=?" + (insert ? "" : " WHERE id=?");

        // Generated keys are requested so that the new id is available after an insert.
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
        {
            // After the five fields, parameterIndex is 6. For an update, that is the position of
            // the WHERE id=? placeholder, and it is passed on to executeUpdate as the next free
            // position.
            int parameterIndex = 1;
            ps.setString(parameterIndex++, tariffGroup.getTitle());
            ps.setInt(parameterIndex++, tariffGroup.getTransferMode());
            ps.setInt(parameterIndex++, tariffGroup.getDaysForward());
            ps.setInt(parameterIndex++, tariffGroup.getPos());
            ps.setInt(parameterIndex++, tariffGroup.getDomainId());

            executeUpdate(tariffGroup, parameterIndex, ps);
        }

        // The links are rewritten after the group row, using the id the group holds at that point.
        updateGroupTariffList(tariffGroup);
    }

    @Override
    public void close() throws BGException
    {
        // The base resources are closed first. An SQLException from closing the cached plan
        // statement is rethrown wrapped in a BGException.
        super.close();
        try
        {
            if (loadPlanListPS != null && !loadPlanListPS.isClosed())
                loadPlanListPS.close();
        }
        catch (SQLException e)
        {
            throw new BGException(e);
        }
    }
}
