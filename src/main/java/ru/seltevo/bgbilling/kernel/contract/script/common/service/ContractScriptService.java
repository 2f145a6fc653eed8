package ru.seltevo.bgbilling.kernel.contract.script.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractAction;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.AdditionalContractActionResult;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScript;
import ru.seltevo.bgbilling.kernel.contract.script.common.bean.ContractScriptLog;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Скрипты договора, журнал их выполнения и дополнительные действия договора.
 */
@WebService
public interface ContractScriptService
{
	/**
	 * Названия скриптов, выполнявшихся по договору за период (журнал месяца начала периода).
	 */
	@WebMethod
	List<String> getScriptLogTitleList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period )
		throws BGException;

	/**
	 * Журнал выполнения скриптов по договору за период (журнал месяца начала периода), скрипта
	 * title (null - всех), новые записи первыми.
	 */
	@WebMethod
	List<ContractScriptLog> getScriptLogList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period,
											  @WebParam(name = "title") String title,
											  @WebParam(name = "page", mode = WebParam.Mode.INOUT) Holder<Page> pageHolder )
		throws BGException;

	/**
	 * Скрипты договора с их названиями.
	 */
	@WebMethod
	List<ContractScript> contractScriptList( @WebParam(name = "contractId") int contractId )
		throws BGException;

	/**
	 * One contract script, found by the same link id that contractScriptUpdate and
	 * contractScriptDelete use.
	 */
	@WebMethod
	ContractScript contractScriptGet( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Сохранение скрипта договора (код 0 и меньше - новый).
	 */
	@WebMethod
	void contractScriptUpdate( @WebParam(name = "contractScript") ContractScript contractScript )
		throws BGException;

	@WebMethod
	void contractScriptDelete( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Дополнительные действия договора без параметров.
	 *
	 * @deprecated {@link #additionalContractActionList(int, boolean, MapHolder)}
	 */
	@Deprecated
	@WebMethod(operationName = "additionalContractActionListOld")
	@RequestWrapper(className = "ru.seltevo.bgbilling.kernel.contract.script.common.service.jaxws.AdditionalContractActionListOld")
	@ResponseWrapper(className = "ru.seltevo.bgbilling.kernel.contract.script.common.service.jaxws.AdditionalContractActionListOldResponse")
	List<AdditionalContractAction> additionalContractActionList( @WebParam(name = "contractId") int contractId,
																 @WebParam(name = "customer") boolean customer )
		throws BGException;

	/**
	 * Дополнительные действия договора: для клиента (customer) или для оператора.
	 */
	@WebMethod
	List<AdditionalContractAction> additionalContractActionList( @WebParam(name = "contractId") int contractId,
																 @WebParam(name = "customer") boolean customer,
																 @WebParam(name = "params") MapHolder<String, String> params )
		throws BGException;

	/**
	 * Выполнение дополнительного действия, если оно есть среди действий договора.
	 */
	@WebMethod
	AdditionalContractActionResult additionalContractActionInvoke( @WebParam(name = "contractId") int contractId,
																   @WebParam(name = "actionId") int actionId,
																   @WebParam(name = "customer") boolean customer,
																   @WebParam(name = "params") MapHolder<String, String> params )
		throws BGException;
}
