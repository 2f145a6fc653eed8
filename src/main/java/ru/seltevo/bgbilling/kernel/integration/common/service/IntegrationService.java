package ru.seltevo.bgbilling.kernel.integration.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.integration.common.bean.Register;
import ru.seltevo.bgbilling.kernel.integration.common.bean.RegisterItem;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.Result;
import ru.seltevo.common.model.SearchResult;

/**
 * Реестры платежей (registerType 0) и расходов (1): загрузка файла по шаблону загрузки, строки
 * реестра, проведение в платежи или расходы, откат проведения, удаление.
 */
@WebService
@XmlSeeAlso({ Register.class, RegisterItem.class })
public interface IntegrationService
{
    /**
     * Шаблоны загрузки реестров типа registerType: ключ шаблона (с суффиксом ":enc" - файл
     * передаётся в Base64) и название.
     */
    @WebMethod
    List<KeyValue> getLoadPatternList( @WebParam(name = "registerType") int registerType )
        throws BGException;

    /**
     * Реестры типа registerType с датой в периоде, новые первыми.
     */
    @WebMethod
    SearchResult<Register> searchRegistersRowList( @WebParam(name = "registerType") int registerType,
                                                   @WebParam(name = "period") Period period )
        throws BGException;

    /**
     * Загружает реестр из файла file (в Base64) по шаблону patternId.
     *
     * @return код нового реестра
     */
    @WebMethod
    int loadRegister( @WebParam(name = "patternId") String patternId, @WebParam(name = "registerType") int registerType,
                      @WebParam(name = "file") String file, @WebParam(name = "date") Date date, @WebParam(name = "title") String title )
        throws BGException;

    /**
     * Строки реестра; атрибут load_log - журнал загрузки.
     */
    @WebMethod
    Result<RegisterItem> registerItems( @WebParam(name = "registerId") int registerId )
        throws BGException;

    // Deletes register registerId of type registerType, where 0 is payments and 1 is charges.
    // Undoing payments or charges that were already created is done separately by
    // rollbackRegister.
    @WebMethod
    void deleteRegister( @WebParam(name = "registerType") int registerType, @WebParam(name = "registerId") int registerId )
        throws BGException;

    /**
     * Удаляет платежи или расходы проведённого реестра.
     */
    @WebMethod
    void rollbackRegister( @WebParam(name = "registerType") int registerType, @WebParam(name = "registerId") int registerId )
        throws BGException;

    /**
     * Проводит реестр: по каждой строке с ненулевой суммой создаёт платёж или расход.
     */
    @WebMethod
    void processRegister( @WebParam(name = "registerType") int registerType, @WebParam(name = "registerId") int registerId )
        throws BGException;
}
