package ru.seltevo.bgbilling.kernel.contract.limit.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvto;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitLog;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Лимит договора: установка, временные изменения, журнал, понижение лимита клиентом и управление
 * этой возможностью.
 */
@WebService
@XmlSeeAlso({ ContractLimitAvto.class, ContractLimitLog.class })
public interface ContractLimitService
{
    /**
     * Установка лимита договора.
     *
     * @param days 0 - постоянно; больше 0 - на days дней, по истечении которых изменение
     *            отменяется задачей изменения лимита
     */
    @WebMethod
    void contractLimitUpdate( @WebParam(name = "contractId") int contractId,
                              @WebParam(name = "limit") BigDecimal limit,
                              @WebParam(name = "comment") String comment,
                              @WebParam(name = "days") int days )
        throws BGException;

    /**
     * Задачи изменения лимита договора.
     *
     * @param status код статуса задачи (ContractLimitAvtoStatus), "all" или null - все
     */
    @WebMethod
    SearchResult<ContractLimitAvto> contractLimitTaskList( @WebParam(name = "contractId") int contractId,
                                                           @WebParam(name = "status") String status,
                                                           @WebParam(name = "page") Page page )
        throws BGException;

    /**
     * Журнал изменений лимита договора за период.
     */
    @WebMethod
    SearchResult<ContractLimitLog> contractLimitLogList( @WebParam(name = "contractId") int contractId,
                                                         @WebParam(name = "period") Period period,
                                                         @WebParam(name = "page") Page page )
        throws BGException;

    /**
     * Понижение лимита договора клиентом на сумму sum на days дней по настройкам понижения
     * "contract.limit.N" группы договора.
     */
    @WebMethod
    void contractLimitLower( @WebParam(name = "contractId") int contractId,
                             @WebParam(name = "sum") BigDecimal sum,
                             @WebParam(name = "days") int days )
        throws BGException;

    /**
     * Режим понижения лимита договора (LimitMode): 0 - разрешено, 1 - заблокировано.
     */
    @WebMethod
    void contractLimitManageModeUpdate( @WebParam(name = "contractId") int contractId,
                                        @WebParam(name = "mode") int mode )
        throws BGException;
}
