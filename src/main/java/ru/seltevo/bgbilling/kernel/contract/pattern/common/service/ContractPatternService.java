package ru.seltevo.bgbilling.kernel.contract.pattern.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractParameterData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractTariffData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;
import ru.seltevo.common.model.IdTitle;

/**
 * Шаблоны договоров: именованные нумерации, последовательности и генераторы названий, данные для
 * редактора шаблона и для создания договора по шаблону.
 */
@WebService
public interface ContractPatternService {

    /**
     * Именованные нумерации.
     */
    @WebMethod
    List<ContractPatternNamedNumber> numedNumberPatternList() throws BGException;

    /**
     * Сохранение именованной нумерации (код 0 - новая); номер и число знаков задаются только у
     * новой.
     */
    @WebMethod
    void updateNamedNumber(@WebParam(name = "namedNumber") ContractPatternNamedNumber namedNumber) throws BGException;

    /**
     * Выдаёт следующий номер именованной нумерации; -1 - нумерации нет.
     */
    @WebMethod
    int getNextNamedNumberIndex(@WebParam(name = "title") String title) throws BGException;

    @WebMethod
    void deleteNamedNumber(@WebParam(name = "id") int id) throws BGException;

    /**
     * Шаблоны, доступные пользователю для создания договора; без nondef (null) первым идёт шаблон
     * "По умолчанию", если его разрешает настройка contract.template.default.enable.
     */
    @WebMethod
    List<ContractPatternInfo> contractPatternlist(@WebParam(name = "nondef") String nondef) throws BGException;

    /**
     * Параметры договора, которые задаются при создании по шаблону.
     */
    @WebMethod
    List<ContractParameterData> contractPatternContractParameterList(@WebParam(name = "contractPatternId") int contractPatternId) throws BGException;

    /**
     * Группы параметров договора, первой - "все параметры" (код "0").
     */
    @WebMethod
    List<KeyValue> contractParameterGroupList() throws BGException;

    /**
     * Шаблоны комментария договора, первым - "не выбрано" (код "0").
     */
    @WebMethod
    List<KeyValue> contractCommentPatternList() throws BGException;

    /**
     * Тарифные планы группы шаблона, действующие сегодня, для шаблона с выбором тарифа из группы;
     * иначе null.
     */
    @WebMethod
    List<ContractTariffData> contractPatternTariffList(@WebParam(name = "contractPatternId") int contractPatternId) throws BGException;

    /**
     * Коды и названия шаблонов; скрытые - только с showHidden.
     */
    @WebMethod
    List<IdTitle> contractPatterns(@WebParam(name = "showHidden") boolean showHidden) throws BGException;

    /**
     * Группы тарифных планов и скрипты для редактора шаблона.
     */
    @WebMethod
    PatternData patternDataGet() throws BGException;

    /**
     * Lists all sequences. patternSequenceTitles returns the same sequences as code and title
     * pairs.
     */
    @WebMethod
    List<BGSequence> patternSequenceList() throws BGException;

    @WebMethod
    List<IdTitle> patternSequenceTitles() throws BGException;

    @WebMethod
    BGSequence patternSequenceGet(@WebParam(name = "sequenceId") int sequenceId) throws BGException;

    /**
     * Сохранение последовательности назначения CONTRACT (код 0 - новая).
     *
     * @return код последовательности
     */
    @WebMethod
    int patternSequenceUpdate(@WebParam(name = "sequence") BGSequence sequence) throws BGException;

    /**
     * Returns the result of the delete as a boolean.
     */
    @WebMethod
    boolean patternSequenceDelete(@WebParam(name = "sequenceId") int sequenceId) throws BGException;

    @WebMethod
    List<BGGenerator> patternGeneratorList() throws BGException;

    /**
     * Генераторы как "название => шаблон".
     */
    @WebMethod
    List<IdTitle> patternGeneratorTitles() throws BGException;

    @WebMethod
    BGGenerator patternGeneratorGet(@WebParam(name = "generatorId") int generatorId) throws BGException;

    /**
     * Сохранение генератора назначения CONTRACT (код 0 - новый).
     *
     * @return код генератора
     */
    @WebMethod
    int patternGeneratorUpdate(@WebParam(name = "generator") BGGenerator generator) throws BGException;

    /**
     * Returns the result of the delete as a boolean.
     */
    @WebMethod
    boolean patternGeneratorDelete(@WebParam(name = "generatorId") int generatorId) throws BGException;

    /**
     * Builds a text description of pattern patternId. The two flags narrow what goes into it.
     */
    @WebMethod
    String patternInfoGet(@WebParam(name = "patternId") int patternId, @WebParam(name = "onlyUsing") boolean onlyUsing,
                          @WebParam(name = "onlyPatternTitle") boolean onlyPatternTitle) throws BGException;
}
