package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;

/**
 * Параметры договоров.
 */
@WebService
public interface ContractParameterService
{
	/**
	 * Возвращает список всех параметров договора.
	 *
	 * @return параметры договора в порядке сортировки
	 * @throws BGException
	 */
	@WebMethod
	List<ContractParameterGroupAttr> contractParameterGroupAttrList()
		throws BGException;
}
