package ru.seltevo.bgbilling.kernel.contract.label.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Метки договоров.
 */
@WebService
public interface ContractLabelService
{
	/**
	 * Приводит метки групп договора к его битам групп (0 - всех договоров).
	 */
	@WebMethod
	void syncLabelAndGroupContract( @WebParam(name = "contractId") int contractId )
		throws BGException;
}
