/*
 * Serves contract-pattern editing as a web service: named numbers, pattern lists filtered by the
 * caller's domains, parameter groups, comment patterns, tariff choices, and contract-type
 * sequences and generators. Most methods open a DAO on the service connection inside tryReturn or
 * tryCall and return its result directly. Several list methods put a fixed entry with id 0 before
 * the DAO rows. Sequence and generator updates accept only the CONTRACT type, and deletes report
 * whether any row was removed.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.server.service;

import seltevo.billing.server.script.bean.ScriptManager;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractPatternNamedNumberDao;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractParameterData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractTariffData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.bgbilling.kernel.directory.api.server.dao.ContractCommentPatternDao;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;
import ru.seltevo.bgbilling.kernel.generator.server.bean.BGGeneratorDao;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceType;
import ru.seltevo.bgbilling.kernel.sequence.server.bean.BGSequenceDao;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupDao;
import ru.seltevo.bgbilling.server.enums.KernelSetupKeys;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.domain.server.DomainRuntimeMap;

/**
 * The endpoint interface fixes the published web-service contract that every overriding method
 * below serves.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService")
public class ContractPatternServiceImpl
        extends AbstractService
        implements ContractPatternService {

    @Override
    public List<ContractPatternNamedNumber> numedNumberPatternList() throws BGException {
        return tryReturn(() -> new ContractPatternNamedNumberDao(getConnection()).list());
    }

    @Override
    public void updateNamedNumber(final ContractPatternNamedNumber namedNumber) throws BGException {
        tryCall(() -> new ContractPatternNamedNumberDao(getConnection()).update(namedNumber));
    }

    /**
     * The next index for the given title is worked out by the DAO from stored named numbers.
     */
    @Override
    public int getNextNamedNumberIndex(final String title) throws BGException {
        return tryReturn(() -> new ContractPatternNamedNumberDao(getConnection()).getNextNamedNumberIndex(title));
    }

    @Override
    public void deleteNamedNumber(int id) throws BGException {
        tryCall(() -> new ContractPatternNamedNumberDao(getConnection()).delete(id));
    }


    /**
     * Admins keep an empty domainIds set. Other users get the domains of all permission kits of
     * their role plus every descendant domain; a user with no role or no kits also keeps an empty
     * set. That set is passed to getContractPatternList, which decides how it filters.
     */
    @Override
    public List<ContractPatternInfo> contractPatternlist(String nondef) throws BGException {
        return tryReturn(() -> {
            List<ContractPatternInfo> patterns = new ArrayList<>();

            Set<Integer> domainIds = new HashSet<>();
            if (!PermissionOfRoles.isAdmin(this.userId)) {
                Optional<Role> role = PermissionOfRoles.getRoleByUserId(this.userId);
                if (role.isPresent() && Utils.notEmptyCollection(role.get().getPermissionKits())) {
                    List<PermissionKit> kits = role.get().getPermissionKits();

                    Set<Integer> domainsInKits = new HashSet<>();
                    for (PermissionKit kit : kits) {
                        domainsInKits.addAll(kit.getDomenIds());
                    }
                    domainIds.addAll(DomainRuntimeMap.getInstance().getAllDescendantDomainIds(domainsInKits));
                }
            }

            // The default pseudo-pattern with id 0 is listed first only when nondef is null and
            // the setup key enables it; any non-null nondef, even an empty string, leaves it out.
            if (nondef == null && Setup.getSetup().getBoolean(KernelSetupKeys.CONTRACT_TEMPLATE_DEFAULT_ENABLE)) {
                patterns.add(
                        new ContractPatternInfo()
                                .setId(0)
                                .setTitle("По умолчанию")
                                .setPatternMode("")
                                .setTitlePattern(""));
            }
            patterns.addAll(new ContractPatternDao(this.getConnection())
                    .getContractPatternList(domainIds)
            );
            return patterns;
        });
    }

    @Override
    public List<ContractParameterData> contractPatternContractParameterList(int contractPatternId) throws BGException {
        return tryReturn(() -> new ContractPatternDao(this.getConnection())
                .contractParameterDataList(contractPatternId));
    }

    @Override
    public List<KeyValue> contractParameterGroupList() throws BGException {
        return tryReturn(() -> {
            List<KeyValue> values = new ArrayList<>();
            ContractParameterGroupNameDao contractParameterGroupNameDao = new ContractParameterGroupNameDao(this.getConnection());
            // Group id 0 stands for all parameters and always comes first, ahead of the stored
            // groups.
            values.add(new KeyValue("0", "По умолчанию (все параметры)"));
            values.addAll(contractParameterGroupNameDao.list().stream().map(g -> new KeyValue(String.valueOf(g.getId()), g.getTitle())).toList());
            return values;
        });
    }

    @Override
    public List<KeyValue> contractCommentPatternList() throws BGException {
        return tryReturn(() -> {
            List<KeyValue> values = new ArrayList<>();
            // Id 0 with the no-selection text comes first, so the client can offer an empty
            // choice.
            values.add(new KeyValue("0", KeyValue.NO_SELECT.getValue()));
            values.addAll(new ContractCommentPatternDao(this.getConnection())
                    .getContractCommentPatternList()
                    .stream()
                    .map(commentPattern -> new KeyValue(String.valueOf(commentPattern.getId()), commentPattern.getTitle())).toList());
            return values;
        });
    }

    /**
     * Returns null, not an empty list, when the pattern does not exist, its master tariff mode is
     * not selectTariffFromGroup (a null mode is masked and falls to default), the group list is
     * null or empty, or the group is not in the directory.
     */
    @Override
    public List<ContractTariffData> contractPatternTariffList(int contractPatternId) throws BGException {
        return tryReturn(() -> {
            ContractPattern contractPattern = new ContractPatternDao(this.getConnection())
                    .getPattern(contractPatternId);

            if (contractPattern == null) {
                return null;
            }

            String tariffMode = Utils.maskNull(contractPattern.getMasterTariffMode());
            switch (tariffMode) {
                case "selectTariffFromGroup" -> {
                    List<Integer> tariffGroupIds = contractPattern.getTariffGroupList();
                    if (tariffGroupIds == null || tariffGroupIds.isEmpty()) {
                        return null;
                    }
                    // Only the first group id of the pattern is used; any further ids are ignored.
                    Integer tariffGroupId = tariffGroupIds.get(0);
                    TariffGroup tariffGroup = context
                            .getDirectory(TariffGroup.class, 0)
                            .getDirectoryItem(tariffGroupId);

                    // Keeps only plans whose date range, as checked by TimeUtils.dateInRange,
                    // contains the current time, and sets the tariff group id of each result to 0.
                    return tariffGroup == null
                            ? null :
                            tariffGroup.getPlanList().stream()
                                    .filter(p -> TimeUtils.dateInRange(new Date(), p.getDate1(), p.getDate2()))
                                    .map(p -> new ContractTariffData()
                                            .setId(p.getId())
                                            .setTitle(p.getTitle())
                                            .setTariffGroupId(0))
                                    .toList();
                }
                default -> {
                    return null;
                }
            }
        });
    }

    @Override
    public List<IdTitle> contractPatterns(boolean showHidden) throws BGException {
        return tryReturn(() -> new ContractPatternDao(this.getConnection()).contractPatternTitles(showHidden));
    }

    /**
     * Unlike most methods here it does not use tryReturn: tariff-group errors are wrapped in
     * BGException, and the DAO is closed by try-with-resources.
     */
    @Override
    public PatternData patternDataGet() throws BGException {
        PatternData patternData = new PatternData();

        try (TariffGroupDao tariffGroupManager = new TariffGroupDao(this.getConnection())) {
            // The "not set" entry with id 0 always leads the tariff group list.
            patternData.getTariffGroupList().add(new IdTitle(0, "<не установлена>"));
            patternData.getTariffGroupList().addAll(tariffGroupManager.directoryItems().stream().map(IdTitle::toIdTitle).toList());
        } catch (Exception ex) {
            throw new BGException(ex);
        }

        // Runs outside the try block, so failures from the script list are not wrapped here.
        patternData.setScriptList(new ScriptManager(this.getConnection()).getScriptList().stream().map(IdTitle::toIdTitle).toList());

        return patternData;
    }

    @Override
    public List<BGSequence> patternSequenceList() throws BGException {
        return tryReturn(() -> new BGSequenceDao(this.getConnection())
                .list(BGSequenceType.CONTRACT));
    }

    @Override
    public List<IdTitle> patternSequenceTitles() throws BGException {
        return tryReturn(() -> new BGSequenceDao(this.getConnection())
                .list(BGSequenceType.CONTRACT).stream()
                .map(IdTitle::toIdTitle).toList());
    }

    @Override
    public BGSequence patternSequenceGet(int sequenceId) throws BGException {
        return tryReturn(() -> new BGSequenceDao(this.getConnection())
                .get(sequenceId));
    }

    /**
     * Rejects any sequence whose type is not CONTRACT before writing, then returns the id the
     * sequence object holds after the DAO update.
     */
    @Override
    public int patternSequenceUpdate(BGSequence sequence) throws BGException {
        return tryReturn(() -> {
            if (sequence.getSequenceType() != BGSequenceType.CONTRACT) {
                throw new BGMessageException("BGSequenceType != CONTRACT");
            }
            new BGSequenceDao(this.getConnection()).update(sequence);
            return sequence.getId();
        });
    }

    @Override
    public boolean patternSequenceDelete(int sequenceId) throws BGException {
        // True when the DAO reports more than zero affected rows, false for an id that matched
        // nothing.
        return tryReturn(() -> new BGSequenceDao(this.getConnection()).delete(sequenceId) > 0);
    }

    @Override
    public List<BGGenerator> patternGeneratorList() throws BGException {
        return tryReturn(() -> new BGGeneratorDao(this.getConnection())
                .list(BGGeneratorType.CONTRACT));
    }

    /**
     * Each title joins generator title and pattern with " => ", so title Main with pattern N-1
     * becomes "Main => N-1".
     */
    @Override
    public List<IdTitle> patternGeneratorTitles() throws BGException {
        return tryReturn(() -> new BGGeneratorDao(this.getConnection())
                .list(BGGeneratorType.CONTRACT).stream()
                .map(value -> new IdTitle(value.getId(), value.getTitle() + " => " + value.getPattern()))
                .toList()
        );
    }

    @Override
    public BGGenerator patternGeneratorGet(int generatorId) throws BGException {
        return tryReturn(() -> new BGGeneratorDao(this.getConnection()).get(generatorId));
    }

    /**
     * Same type guard as patternSequenceUpdate, applied to CONTRACT generators.
     */
    @Override
    public int patternGeneratorUpdate(BGGenerator generator) throws BGException {
        return tryReturn(() -> {
            if (generator.getGeneratorType() != BGGeneratorType.CONTRACT) {
                throw new BGMessageException("BGGeneratorType != CONTRACT");
            }
            new BGGeneratorDao(this.getConnection()).update(generator);
            return generator.getId();
        });
    }

    @Override
    public boolean patternGeneratorDelete(int generatorId) throws BGException {
        // True only when the DAO reports at least one deleted row.
        return tryReturn(() -> new BGGeneratorDao(this.getConnection()).delete(generatorId) > 0);
    }

    @Override
    public String patternInfoGet(int patternId, boolean onlyUsing, boolean onlyPatternTitle) throws BGException {
        return "{}";
    }
}
