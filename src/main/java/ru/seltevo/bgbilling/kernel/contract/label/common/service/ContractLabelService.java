package ru.seltevo.bgbilling.kernel.contract.label.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelItem;

/**
 * Метки договоров.
 */
@WebService
public interface ContractLabelService
{
	/**
	 * Коды меток договора по возрастанию.
	 */
	@WebMethod
	List<Integer> getContractLabelIds( @WebParam(name = "contractId") int contractId )
		throws BGException;

	/**
	 * Дерево меток: корень - раздел, в котором лежат все метки по названию.
	 */
	@WebMethod
	ContractLabelItem getContractLabelTree()
		throws BGException;

	/**
	 * Приводит метки групп договора к его битам групп (0 - всех договоров).
	 */
	@WebMethod
	void syncLabelAndGroupContract( @WebParam(name = "contractId") int contractId )
		throws BGException;
}
