/*
 * Builds what the contract-tariff form needs when a tariff is created, edited, copied or changed.
 * get() must run first: it stores the parameters and user id and loads the contract. It also loads
 * the plan ids of the contract's default tariff group and of the edited tariff's group, and the
 * contract's label ids, all into fields; it then dispatches on the mode. Each mode method returns
 * a ContractTariffMasterData with a prepared ContractTariff, the plan list from getTariffs() and
 * the group list from getTariffGroups(). getTariffs() filters plans against the fields filled by
 * get(), so the protected helpers only work after get() has run.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffGroupDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.tariff.ContractTariffMasterDataHandler;
import ru.seltevo.bgbilling.kernel.contract.label.server.dao.ContractLabelDao;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * Контроллер для создания/редактирования/копирования/смены тарифа
 *
 */
public class ContractTariffMasterDataDefaultHandler
    implements ContractTariffMasterDataHandler
{
    /**
     * Loaded in get(); getTariffs() compares each plan's person-type filter with this contract's
     * person type.
     */
    private Contract contract = null;
    /**
     * Lazy cache filled on the first getTariffGroups() call and reused for the rest of this
     * handler's life.
     */
    private List<IdTitle> tariffGroups = null;

    private ContractTariffMasterDataParam param;

    private int userId;

    // 合同资费所属资费组包含的资费计划id
    private List<Integer> tariffGroupIds = new ArrayList<>();
    /**
     * Plan ids of the contract's default tariff group; stays empty when the contract has no
     * default group, and then the "tariffGroupDefault" filter rejects every plan.
     */
    private List<Integer> tariffGroupDefaultIds = new ArrayList<>();

    // 合同所有启用合同标识
    private List<Integer> contractLabelIds = new ArrayList<>();

    /**
     * 获取资费校验相关参数
     * @param contractTariffMasterDataParam
     * @param userId
     * @throws Exception
     */
    public ContractTariffMasterData get(ContractTariffMasterDataParam contractTariffMasterDataParam, int userId)
            throws Exception
    {
        // Stored before any lookup because contractTariff(), getTariffs() and the filters read
        // param and userId from these fields.
        this.param = contractTariffMasterDataParam;
        this.userId = userId;

        ServerContext context = ServerContext.get();
        // 获取合同id相关的信息
        try(TariffGroupDao tariffGroupDao = new TariffGroupDao(context.getConnection()))
        {
            // Uses the same context connection as the DAOs below; only the TariffGroupDao is
            // closed when the block ends.
            this.contract  = ContractDao.getContract(context.getConnection(), param.getContractId());

            // 合同对应的资费组id
            ContractTariffGroup tariffGroupDefault = new ContractTariffGroupDao(context.getConnection()).get(param.getContractId());

            // A contract without a default-group record leaves tariffGroupDefaultIds as the empty
            // list it was initialised with.
            if (tariffGroupDefault != null) {
                //获取合同默认资费组包含的资费计划id
                this.tariffGroupDefaultIds = getTariffGroupIds(tariffGroupDao, tariffGroupDefault.getTariffGroupId());
            }

            // A positive contract tariff id means an existing record (edit, copy or change);
            // anything else is treated as a new tariff.
            if (param.getContractTariffId() > 0)
            {
                // 资费信息
                ContractTariff contractTariff = new ContractTariffDao(context.getConnection()).get(param.getContractTariffId());
                // A group id of 0 (not set) matches neither branch and leaves tariffGroupIds empty,
                // so the "tariffGroup" filter shows nothing.
                if (contractTariff != null)
                {
                    // 资费有组，获取组内资费
                    if (contractTariff.getTariffGroupId() > 0) {
                        // The tariff's own group takes precedence over the contract default.
                        tariffGroupIds = getTariffGroupIds(tariffGroupDao, contractTariff.getTariffGroupId());
                    }
                    // 设置了资费组为默认同合同默认资费组
                    else if (contractTariff.getTariffGroupId() == -1) {
                        // The same list instance is shared, so both filter keys then test against
                        // identical ids.
                        tariffGroupIds = tariffGroupDefaultIds;
                    }
                }
            }
            else
            {//新增时同合同默认资费组
                // A new tariff starts with the contract default group, matching the -1 option at
                // the top of the group list.
                tariffGroupIds = tariffGroupDefaultIds;
            }

            // 获取合同启用的所有标识
            this.contractLabelIds = new ContractLabelDao(context.getConnection()).getContractLabelIds(param.getContractId());
        }

        //按后台入参形式返回参数
        switch (contractTariffMasterDataParam.getMode())
        {
            case NEW:
                // Mode methods run only after the fields above are filled, because getTariffs()
                // depends on them.
                return tariffNew(param.getContractId());
            case EDIT:
                return tariffEdit(param.getContractTariffId());
            case COPY:
                return tariffCopy(param.getContractTariffId());
            case CHANGE:
                return tariffChange(param.getContractTariffId());
            default:
                // Any other mode yields null after all lookups have still been performed.
                return null;
        }
    }

    /**
     * 获取资费组包含的资费计划id
     *
     * @return
     * @throws Exception
     */
    protected List<Integer> getTariffGroupIds(TariffGroupDao tariffGroupDao, int tariffGroupId)
            throws Exception
    {
        // A missing group gives an empty list rather than null, so contains() checks in
        // checkUserFilter never fail and simply reject every plan.
        return Optional.ofNullable(tariffGroupDao.get(tariffGroupId)).map(a -> Utils.toIdList(a.getPlanList()))
                .orElse(Collections.emptyList());
    }

    /**
     * The new tariff only gets the contract id and an open-ended period starting today; no plan is
     * preset.
     */
    public ContractTariffMasterData tariffNew(int contractId)
            throws Exception
    {
        // 新建合同资费，设置时间段
        ContractTariff contractTariff = new ContractTariff().setContractId(contractId).setPeriod(new Period(LocalDate.now(), null));
        return new ContractTariffMasterData().setContractTariff(contractTariff).setTariffs(getTariffs()).setTariffGroups(getTariffGroups());
    }

    /**
     * Returns the stored tariff as is, so the form shows its saved period and comment.
     */
    public ContractTariffMasterData tariffEdit(int contractTariffId)
            throws Exception
    {
        return new ContractTariffMasterData().setContractTariff(contractTariff(contractTariffId)).setTariffs(getTariffs()).setTariffGroups(getTariffGroups());
    }

    public ContractTariffMasterData tariffCopy(int contractTariffId)
            throws Exception
    {
        // 复制合同资费，设置时间段
        ContractTariff newContractTariff = contractTariff(contractTariffId).setPeriod(new Period(LocalDate.now(), null)).setReplacedFromContractTariffId(contractTariffId);
        // 重置资费id
        newContractTariff.setId(0);
        return new ContractTariffMasterData().setContractTariff(newContractTariff).setTariffs(getTariffs()).setTariffGroups(getTariffGroups());
    }

    public ContractTariffMasterData tariffChange(int contractTariffId)
            throws Exception
    {
        // Same as copy, except that the comment is cleared as well.
        ContractTariff newContractTariff = contractTariff(contractTariffId).setComment("").setPeriod(new Period(LocalDate.now(), null)).setReplacedFromContractTariffId(contractTariffId);
        // 重置资费id
        newContractTariff.setId(0);

        return new ContractTariffMasterData().setContractTariff(newContractTariff).setTariffs(getTariffs()).setTariffGroups(getTariffGroups());
    }

    // -------------------------------------------------------------------------
    // Общие методы, полезные для использования в переопределении классов

    /**
     * 获取资费
     *
     * @param contractTariffId  合同资费id
     * @return
     * @throws SQLException
     */
    protected ContractTariff contractTariff(int contractTariffId)
            throws SQLException
    {
        // The context connection is not closed here; it belongs to the ServerContext.
        ServerContext context = ServerContext.get();
        // 根据资费id获取资费信息
        return new ContractTariffDao(context.getConnection()).get(contractTariffId);
    }

    /**
     * 获得资费列表 // 删除，使用tariffPlans()
     *
     * @return
     * @throws Exception
     */
    @Deprecated
    protected List<TariffPlan> contractTariffs()
        throws Exception
    {
        // Kept only as a pass-through so subclasses that call it get the same list as
        // tariffPlans().
        return tariffPlans();
    }

    /**
     * 获取资费计划
     *
     * @return
     * @throws Exception
     */
    protected List<TariffPlan> tariffPlans()
        throws Exception
    {
        ServerContext context = ServerContext.get();

        try (TariffPlanDao tariffDao = new TariffPlanDao(context.getConnection()))
        {
            // Returns every plan unfiltered; getTariffs() applies all selection rules.
            return tariffDao.list();
        }
    }

    /**
     * 获取资费组
     *
     * @return
     * @throws Exception
     */
    protected List<TariffGroup> contractTariffGroups()
        throws Exception
    {
        ServerContext context = ServerContext.get();

        try (TariffGroupDao tariffDao = new TariffGroupDao(context.getConnection()))
        {
            // The DAO is closed by try-with-resources after the list is returned.
            return tariffDao.directoryItems();
        }
    }


    /**
     * 同合同默认资费组选项
     *
     * @return
     */
    protected IdTitle getTariffGroupDefault()
    {
        // Id -1 is the option that get() resolves to the contract's default group plans.
        return new IdTitle(-1, "<по умолчанию>");
    }

    /**
     * 无资费组选项
     *
     * @return
     */
    protected IdTitle getTariffGroupNoSet()
    {
        // Id 0 means no group; get() then leaves tariffGroupIds empty.
        return new IdTitle(0, "<не установлена>");
    }

    /**
     * 获取所有资费组
     *
     * @return
     * @throws Exception
     */
    protected List<IdTitle> getTariffGroups()
            throws Exception
    {
        if(tariffGroups == null)
        {
            // Both inserts go to index 0, so the final order is -1, then 0, then the real groups.
            tariffGroups = new ArrayList<>(contractTariffGroups().stream().map(IdTitle::toIdTitle).toList());
            // 0，未设置
            tariffGroups.add(0, getTariffGroupNoSet());
            // -1，同合同所属资费组
            tariffGroups.add(0, getTariffGroupDefault());
        }
        return tariffGroups;
    }

    /**
     * 获取所有资费
     *
     * @return
     * @throws Exception
     */
    protected List<IdTitle> getTariffs()
            throws Exception
    {
        // 编辑合同资费前，资费id
        int tariffPlanId = Optional.ofNullable(contractTariff(getParam().getContractTariffId())).map(a -> a.getTariffPlanId()).orElse(0);
        // 获取资费计划
        List<TariffPlan> tariffPlans = tariffPlans();

        // The tariff's current plan (0 for a new tariff) is excluded here and re-added at the top
        // below, so it stays selectable even if a filter would drop it. Person-type filter: 0
        // allows all types; otherwise the value minus one must equal the contract's type, e.g.
        // filter 2 matches person type 1.
        List<IdTitle> tariffs = new ArrayList<>(tariffPlans.stream()
                // 不包含已经选择的资费计划
                .filter(a -> a.getId() != tariffPlanId)
                // 只获取启用的计划
                .filter(a -> a.isUsed())
                // 获取适用于此合同人员类型的计划 || 0-全部，否则与合同人员类型+1匹配
                .filter(a -> a.getFilterFace() == 0 || a.getFilterFace() - 1 == contract.getPersonType())
                // 校验合同标识
                .filter(a -> checkContractLabel(a.getFilterContractLabelIds()))
                .filter(a -> checkUserFilter(a))
                .map(IdTitle::toIdTitle).toList());

        // 编辑合同资费时
        if (getParam().getContractTariffId() > 0)
        {
            // 向资费列表添加当前资费
            tariffs.add(0, tariffPlans.stream()
                    // 获取已经选择的资费id
                    .filter(a -> a.getId() == tariffPlanId)
                    .findFirst()
                    .map(IdTitle::toIdTitle)
                    .orElse(new IdTitle(tariffPlanId, "??? [#"+tariffPlanId+"]")));
        }
        // For an existing tariff the current plan comes first; if it no longer exists among the
        // plans, a placeholder titled with its id is shown instead.
        return tariffs;
    }

    /**
     * 根据资费组过滤方式配置，过滤资费
     *
     * @param tariffPlan
     * @return
     */
    protected boolean checkUserFilter(TariffPlan tariffPlan)
    {
        // noSelect，所有
        // tariffGroup，合同资费所属资费组 || tariffGroupDefault，合同默认资费组
        return switch (getParam().getFilterKey())
        {
            // 不过滤，所有适用
            case "noSelect" -> true;
            // 资费组包含，适用
            case "tariffGroup" -> tariffGroupIds.contains(tariffPlan.getId());
            // Any other key, including an unknown one, rejects the plan.
            case "tariffGroupDefault" -> tariffGroupDefaultIds.contains(tariffPlan.getId());
            // 其他过滤方式，不适用
            default -> false;
        };
    }

    /**
     * 根据合同标识过滤资费
     *
     * @param tariffContractLabelIds  资费过滤的合同标识ids
     * @return
     */
    protected boolean checkContractLabel(List<Integer> tariffContractLabelIds)
    {
        // 资费未设置任何合同标识过滤，适用
        if (Utils.isEmptyCollection(tariffContractLabelIds))
        {
            // A plan with no label restriction fits every contract.
            return true;
        }

        // 合同未启用任何标识，不适用
        if (Utils.isEmptyCollection(contractLabelIds))
        {
            // A restricted plan cannot match a contract that has no labels.
            return false;
        }

        // 遍历资费过滤标识，如果有一个标识被合同启用，则适用
        for (int tariflId : tariffContractLabelIds)
        {
            // One shared label is enough. Example: plan labels [3, 7] and contract labels [7]
            // return true at 7.
            if (contractLabelIds.contains(tariflId))
            {
                return true;
            }
        }
        // No plan label is enabled on the contract.
        return false;
    }

    /**
     * These accessors read the fields set by get() and give null or zero values before it runs.
     */
    protected int getContractId()
    {
        return this.param.getContractId();
    }

    protected Contract getContract()
    {
        return this.contract;
    }

    protected List<Integer> getContractLabelIds()
    {
        return this.contractLabelIds;
    }

    protected int getTariffId()
    {
        return this.param.getContractTariffId();
    }

    protected String getFilterKey()
    {
        return this.param.getFilterKey();
    }

    protected ContractTariffMasterDataParam getParam()
    {
        return this.param;
    }

    protected int getUserId()
    {
        return this.userId;
    }
}
