/*
 * Web service for contract parameter groups, group attributes, and list and multi-list values.
 * Most calls read or change a directory taken from the context by bean class and a key. The key is
 * 0 for groups and attributes and the parameter type id for list values. Changes that other parts
 * of the server must notice publish modified events through publishAfterCommit, which ties them to
 * the commit. The JSON summary and the link and order updates read or write the database directly.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import seltevo.billing.server.contract.bean.ContractManager;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupAttrModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService")
public class ContractParameterServiceImpl extends AbstractService implements ContractParameterService
{
    @Override
    public ContractParameterGroup contractParameterGroupGet(int id) throws BGException
    {
        // Each call looks the directory up again from the context instead of keeping a field.
        return tryReturn(() ->
                context.getDirectory(ContractParameterGroup.class, 0).getDirectoryItem(id));
    }

    @Override
    public List<ContractParameterGroup> contractParameterGroupList() throws BGException
    {
        return tryReturn(() ->
                context.getDirectory(ContractParameterGroup.class, 0).directoryItems());
    }

    @Override
    public String contractParameterGroupJson() throws BGException
    {
        // Builds one JSON object per named parameter group from three sources. These are raw
        // gid/pid rows from contract_parameter_group, per-group contract counts from the contract
        // manager, and per-group pattern counts from the pattern DAO.
        return tryReturn(() ->
        {
            Connection con = getConnection();
            String query = "SELECT * FROM contract_parameter_group";
            try (Statement statement = con.createStatement(); ResultSet rs = statement.executeQuery(query)) {
                ContractPatternDao contractPatternDao = new ContractPatternDao(con);
                ContractParameterGroupNameDao contractParameterGroupNameDao = new ContractParameterGroupNameDao(con);

                Map<Integer, List<Integer>> groupParameterIds = new HashMap<>();
                Map<Integer, Integer> groupContractMap = new ContractManager(con).getContractParameterGroupCountMap();
                Map<Integer, Integer> patternMap = contractPatternDao.getPatternParameterGroupCountMap();
                
                // Groups parameter ids by group. For example, rows (gid 1, pid 5), (1, 7) and (2,
                // 9) give 1 to [5, 7] and 2 to [9].
                while (rs.next()) {
                    int groupId = rs.getInt("gid");
                    // A list that is not yet in the map is created here, filled, and stored by the
                    // put below, so each gid ends up with one list.
                    List<Integer> list = groupParameterIds.getOrDefault(groupId, new ArrayList<>());
                    list.add(rs.getInt("pid"));
                    groupParameterIds.put(groupId, list);
                }

                JSONArray array = new JSONArray();
                contractParameterGroupNameDao.reset();
                // Groups are driven by the name list, so a gid found only in
                // contract_parameter_group rows, with no name entry, does not appear in the
                // output.
                for(ContractParameterGroupName groupName : contractParameterGroupNameDao.list()) {
                    JSONObject json = new JSONObject()
                        .put("id", groupName.getId())
                        .put("title", groupName.getTitle())
                        .put("patterns", patternMap.getOrDefault(groupName.getId(), 0))
                        .put("contracts", groupContractMap.getOrDefault(groupName.getId(), 0))
                        .put("parameterIds", groupParameterIds.containsKey(groupName.getId()) ?
                            Utils.toString(groupParameterIds.get(groupName.getId())) : "");

                    array.put(json);
                }
                return array.toString();
            }
        });
    }

    @Override
    public int contractParameterGroupUpdate(ContractParameterGroup group) throws BGException
    {
        return tryReturn(() -> {
            // The update runs first, so getId is read from the item after the directory has
            // handled it.
            context.getDirectory(ContractParameterGroup.class, 0).
                    updateDirectoryItem(group);
            // The event carries the calling user id and no further details.
            context.publishAfterCommit(new ContractParameterGroupModifiedEvent(userId, null, null));
            return group.getId();
        });
    }

    @Override
    public void contractParameterGroupDelete(int id) throws BGException
    {
        // Unlike list value deletes, deleting a group publishes no event.
        tryCall(() ->
                context.getDirectory(ContractParameterGroup.class, 0).deleteDirectoryItem(id));
    }

    @Override
    public List<ContractParameterListItem> contractParameterListItemList(int parameterTypeId) throws BGException
    {
        // Here parameterTypeId selects which parameter's value list is returned.
        return tryReturn(() ->
                context.getDirectory(ContractParameterListItem.class, parameterTypeId).directoryItems());
    }

    @Override
    public List<IdTitle> contractParameterListItems(int parameterTypeId) throws BGException
    {
        // Same items as the list above, reduced to id and title pairs through IdTitle::toIdTitle.
        return tryReturn(() ->
                context.getDirectory(ContractParameterListItem.class, parameterTypeId)
                        .directoryItems()
                        .stream()
                        .map(IdTitle::toIdTitle)
                        .toList());
    }

    @Override
    public List<ContractParameterMultiListItem> contractParameterMultiListItemList(int parameterTypeId) throws BGException
    {
        return tryReturn(() ->
                context.getDirectory(ContractParameterMultiListItem.class, parameterTypeId).directoryItems());
    }

    @Override
    public List<IdTitle> contractParameterMultiListItems(int parameterTypeId) throws BGException
    {
        return tryReturn(() ->
                context.getDirectory(ContractParameterMultiListItem.class, parameterTypeId)
                        .directoryItems()
                        .stream()
                        .map(IdTitle::toIdTitle)
                        .toList());
    }

    @Override
    public int contractParameterListItemUpdate(int parameterTypeId, ContractParameterListItem item) throws BGException
    {
        return tryReturn(() -> {
            // A change to list values publishes both the attribute and the group modified events,
            // since both can show these values.
            context.getDirectory(ContractParameterListItem.class, parameterTypeId)
                    .updateDirectoryItem(item);
            context.publishAfterCommit(new ContractParameterGroupAttrModifiedEvent(userId, null, null));
            context.publishAfterCommit(new ContractParameterGroupModifiedEvent(userId, null, null));
            return item.getId();
        });
    }

    @Override
    public int contractParameterMultiListItemUpdate(int parameterTypeId, ContractParameterMultiListItem item) throws BGException
    {
        return tryReturn(() -> {
            context.getDirectory(ContractParameterMultiListItem.class, parameterTypeId)
                    .updateDirectoryItem(item);
            context.publishAfterCommit(new ContractParameterGroupAttrModifiedEvent(userId, null, null));
            context.publishAfterCommit(new ContractParameterGroupModifiedEvent(userId, null, null));
            return item.getId();
        });
    }

    @Override
    public void contractParameterListItemDelete(int parameterTypeId, int id) throws BGException
    {
        tryCall(() -> {
            // The delete goes through first, so both events are published only after it succeeded,
            // and they reach listeners only after commit.
            context.getDirectory(ContractParameterListItem.class, parameterTypeId).deleteDirectoryItem(id);
            context.publishAfterCommit(new ContractParameterGroupAttrModifiedEvent(userId, null, null));
            context.publishAfterCommit(new ContractParameterGroupModifiedEvent(userId, null, null));
        });
    }

    @Override
    public void contractParameterMultiListItemDelete(int parameterTypeId, int id) throws BGException
    {
        tryCall(() -> {
            // Same order as the single-list delete: remove first, then queue both events for after
            // commit.
            context.getDirectory(ContractParameterMultiListItem.class, parameterTypeId).deleteDirectoryItem(id);
            context.publishAfterCommit(new ContractParameterGroupAttrModifiedEvent(userId, null, null));
            context.publishAfterCommit(new ContractParameterGroupModifiedEvent(userId, null, null));
        });    
    }

    @Override
    public ContractParameterGroupAttr contractParameterGroupAttrGet(int id) throws BGException
    {
        return tryReturn(() ->
                context.getDirectory(ContractParameterGroupAttr.class, 0).getDirectoryItem(id));
    }

    @Override
    public List<ContractParameterGroupAttr> contractParameterGroupAttrList() throws BGException
    {
        return tryReturn(() ->
                context.getDirectory(ContractParameterGroupAttr.class, 0).directoryItems());
    }

    @Override
    public int contractParameterGroupAttrUpdate(ContractParameterGroupAttr attr) throws BGException
    {
        return tryReturn(() -> {
            // An attribute change publishes only the group modified event, not the attribute one.
            context.getDirectory(ContractParameterGroupAttr.class, 0).updateDirectoryItem(attr);
            context.publishAfterCommit(new ContractParameterGroupModifiedEvent(userId, null, null));
            return attr.getId();
        });      
    }

    @Override
    public void contractParameterGroupAttrDelete(int id) throws BGException
    {
        // Deleting an attribute publishes no event, unlike its update.
        tryCall(() ->
                context.getDirectory(ContractParameterGroupAttr.class, 0).deleteDirectoryItem(id));
    }

    @Override
    public void contractParameterGroupUpdateLink(int contractParameterGroupId, Set<Integer> parameterIds) throws BGException
    {
        // Runs outside tryCall, so any exception from the DAO passes to the caller as is. The
        // event is queued only after the DAO has closed without error.
        try(ContractParameterGroupAttrDao dao = new ContractParameterGroupAttrDao(getConnection())) {
            dao.updateLink(contractParameterGroupId, parameterIds);
        }
        context.publishAfterCommit(new ContractParameterGroupModifiedEvent(userId, null, null));
    }

    @Override
    public void contractParameterGroupAttrOrderSet(List<ContractParameterGroupAttr> list) throws BGException
    {
        try(ContractParameterGroupAttrDao contractParameterGroupAttrDao = new ContractParameterGroupAttrDao(getConnection()))
        {
            // The positions are saved from the order of the given list. The attribute modified
            // event is queued while the DAO is still open.
            contractParameterGroupAttrDao.updateOrderPosition(list);
            context.publishAfterCommit(new ContractParameterGroupAttrModifiedEvent(userId, null, null));
        }
    }

    @Override
    public String paramPhoneFormats() throws BGException
    {
        // Returns the raw setup value under phones.formats with no parsing or database access.
        return Setup.getSetup().get("phones.formats");
    }
}
