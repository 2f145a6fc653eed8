package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup;

/**
 * Группы договоров.
 */
@WebService
public interface ContractGroupService
{
	/**
	 * Список групп.
	 * 
	 * @param all true - все группы из справочника, false - только включённые, в порядке order
	 * @param order поле сортировки: "id" или "title"
	 */
	@WebMethod
	List<ContractGroup> contractGroupList( @WebParam(name = "all") boolean all, @WebParam(name = "order") String order )
		throws BGException;

	/**
	 * Сохранение группы; группа с отрицательным кодом занимает первый свободный код.
	 */
	@WebMethod
	void contractGroupUpdate( @WebParam(name = "contractGroup") ContractGroup contractGroup )
		throws BGException;

	@WebMethod
	ContractGroup contractGroupGet( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Удаление групп; пустой набор кодов недопустим.
	 */
	@WebMethod
	void contractGroupDelete( @WebParam(name = "ids") Set<Integer> ids )
		throws BGException;
}
