/*
 * Web service for contract groups that serves reads, updates and single gets from a directory
 * loaded once at startup. The unfiltered list comes from the directory, the filtered list comes
 * from a DAO, and deletes also go through a DAO. Each call runs inside tryReturn or tryCall from
 * the base service.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractGroupService;
import ru.seltevo.bgbilling.kernel.contract.api.server.dao.ContractGroupDao;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractGroupService")
public class ContractGroupServiceImpl extends AbstractService implements ContractGroupService
{
    /**
     * Set only in init, so the container must run init before any service call that reads or
     * writes groups.
     */
    private Directory<ContractGroup> groupDirectory;

    @PostConstruct
    void init() throws BGException
    {
        groupDirectory = context.getDirectory(ContractGroup.class, 0);
    }

    @Override
    public List<ContractGroup> contractGroupList(boolean all, String order) throws BGException
    {
        return tryReturn(() -> {
            // With all set, the cached directory items are returned and order is ignored.
            // Otherwise the DAO is queried, and all is always false on that branch.
            if (all) {
                return groupDirectory.directoryItems();
            } else {
                // A DAO is opened per call and closed by try-with-resources once the list is
                // built.
                try (ContractGroupDao groupDao = new ContractGroupDao(getConnection())) {
                    return groupDao.list(all, order);
                }
            }
        });
    }

    @Override
    public void contractGroupUpdate(ContractGroup contractGroup) throws BGException
    {
        tryCall(() -> groupDirectory.updateDirectoryItem(contractGroup));
    }

    @Override
    public ContractGroup contractGroupGet(int id) throws BGException
    {
        return tryReturn(() -> groupDirectory.getDirectoryItem(id));
    }

    @Override
    public void contractGroupDelete(Set<Integer> ids) throws BGException
    {
        // A null or empty set is rejected before any connection is taken.
        if (ids == null || ids.size() == 0) {
            throw new BGIllegalArgumentException();
        }
        tryCall(() -> {
            try (ContractGroupDao groupDao = new ContractGroupDao(getConnection())) {
                // One DAO deletes the ids one at a time in the set's iteration order. An exception
                // stops the loop at that id.
                for (Integer id : ids) {
                    groupDao.delete(id);
                }
            }
        });
    }
}
