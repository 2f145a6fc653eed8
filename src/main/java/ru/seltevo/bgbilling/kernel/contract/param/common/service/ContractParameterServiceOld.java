package ru.seltevo.bgbilling.kernel.contract.param.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;

/**
 * Параметры договоров в прежнем виде.
 *
 * @deprecated {@link ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService}
 */
@Deprecated
@WebService
public interface ContractParameterServiceOld
{
	/**
	 * WebParam names are the SOAP element names, so renaming one changes the service contract for
	 * existing clients.
	 */
	@WebMethod
	ContractParameterPref getContractParameterPref( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Параметры типа paramType (неизвестный тип - все) в их порядке.
	 */
	@WebMethod
	List<ContractParameterPref> getContractParameterPrefList( @WebParam(name = "paramType") int paramType )
		throws BGException;

	/**
	 * Сохранение параметра (код 0 и меньше - новый, в конец порядка); тип существующего параметра
	 * не меняется.
	 *
	 * @return код параметра
	 */
	@WebMethod
	int updateContractParametersPref( @WebParam(name = "paramPref") ContractParameterPref paramPref )
		throws BGException;

	/**
	 * Сдвиг параметра на одно место: direction true - вверх, false - вниз.
	 */
	@WebMethod
	void moveContractParameterPref( @WebParam(name = "paramPrefId") int paramPrefId, @WebParam(name = "direction") boolean direction )
		throws BGException;

	/**
	 * Порядок параметров - порядок списка.
	 */
	@WebMethod
	void updateSortPosition( @WebParam(name = "list") List<ContractParameterPref> list )
		throws BGException;
}
