package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;

/**
 * Статусы договоров.
 */
@WebService
public interface ContractStatusService
{
	/**
	 * Смена статуса договора.
	 *
	 * @param contractId идентификатор договора
	 * @param contractStatus новый статус и его период
	 * @param futureTask true - смена статуса с начала в будущем откладывается задачей на дату начала
	 * @param processEvent обработать событие смены статуса
	 * @throws BGException
	 */
	@WebMethod
	void contractStatusChange( @WebParam(name = "contractId") int contractId,
							   @WebParam(name = "contractStatus") ContractStatus contractStatus,
							   @WebParam(name = "futureTask") boolean futureTask,
							   @WebParam(name = "processEvent") boolean processEvent )
		throws BGException;

	/**
	 * Справочник статусов договоров; withContractStatus - с первым статусом "Статус договора" (код
	 * -1: статус объекта договора - статус самого договора).
	 */
	@WebMethod
	List<Status> getStatusList( @WebParam(name = "withContractStatus") boolean withContractStatus )
		throws BGException;
}
