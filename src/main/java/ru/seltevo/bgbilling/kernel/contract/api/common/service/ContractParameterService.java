package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterMultiListItem;
import ru.seltevo.common.model.IdTitle;

/**
 * Параметры договоров: их определения, группы параметров, значения списков и мультисписков.
 */
@WebService
public interface ContractParameterService
{
	/**
	 * Returns a single parameter group by code. contractParameterGroupUpdate returns this code
	 * when it creates a group.
	 */
	@WebMethod
	ContractParameterGroup contractParameterGroupGet( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Returns the groups as beans. contractParameterGroupJson returns the same groups with
	 * template and contract counts.
	 */
	@WebMethod
	List<ContractParameterGroup> contractParameterGroupList()
		throws BGException;

	/**
	 * Группы параметров в JSON: код, название, число шаблонов и договоров группы, коды её параметров.
	 */
	@WebMethod
	String contractParameterGroupJson()
		throws BGException;

	/**
	 * @return код группы
	 */
	@WebMethod
	int contractParameterGroupUpdate( @WebParam(name = "group") ContractParameterGroup group )
		throws BGException;

	/**
	 * Удаление группы, которой нет у договоров и шаблонов.
	 */
	@WebMethod
	void contractParameterGroupDelete( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Значения параметра типа "список" parameterTypeId (0 - всех параметров).
	 */
	@WebMethod
	List<ContractParameterListItem> contractParameterListItemList( @WebParam(name = "parameterTypeId") int parameterTypeId )
		throws BGException;

	/**
	 * Returns the values of list parameter parameterTypeId reduced to code and title.
	 */
	@WebMethod
	List<IdTitle> contractParameterListItems( @WebParam(name = "parameterTypeId") int parameterTypeId )
		throws BGException;

	/**
	 * Значения параметра типа "мультисписок" parameterTypeId (0 - всех параметров).
	 */
	@WebMethod
	List<ContractParameterMultiListItem> contractParameterMultiListItemList( @WebParam(name = "parameterTypeId") int parameterTypeId )
		throws BGException;

	/**
	 * Returns the values of multi-list parameter parameterTypeId reduced to code and title.
	 */
	@WebMethod
	List<IdTitle> contractParameterMultiListItems( @WebParam(name = "parameterTypeId") int parameterTypeId )
		throws BGException;

	/**
	 * @return код значения
	 */
	@WebMethod
	int contractParameterListItemUpdate( @WebParam(name = "parameterTypeId") int parameterTypeId,
										 @WebParam(name = "item") ContractParameterListItem item )
		throws BGException;

	/**
	 * Multi-list counterpart of contractParameterListItemUpdate.
	 */
	@WebMethod
	int contractParameterMultiListItemUpdate( @WebParam(name = "parameterTypeId") int parameterTypeId,
											  @WebParam(name = "item") ContractParameterMultiListItem item )
		throws BGException;

	/**
	 * Удаление значения, которого нет у договоров.
	 */
	@WebMethod
	void contractParameterListItemDelete( @WebParam(name = "parameterTypeId") int parameterTypeId, @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Multi-list counterpart of contractParameterListItemDelete.
	 */
	@WebMethod
	void contractParameterMultiListItemDelete( @WebParam(name = "parameterTypeId") int parameterTypeId, @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Returns a single parameter definition by code. contractParameterGroupAttrUpdate keeps the
	 * type of an existing definition, so changing it here has no effect after saving.
	 */
	@WebMethod
	ContractParameterGroupAttr contractParameterGroupAttrGet( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Возвращает список всех параметров договора.
	 *
	 * @return параметры договора в порядке сортировки
	 * @throws BGException
	 */
	@WebMethod
	List<ContractParameterGroupAttr> contractParameterGroupAttrList()
		throws BGException;

	/**
	 * Сохранение параметра (код 0 и меньше - новый, в конец порядка); тип существующего параметра
	 * не меняется.
	 *
	 * @return код параметра
	 */
	@WebMethod
	int contractParameterGroupAttrUpdate( @WebParam(name = "attr") ContractParameterGroupAttr attr )
		throws BGException;

	/**
	 * Удаление параметра, которого нет в группах.
	 */
	@WebMethod
	void contractParameterGroupAttrDelete( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Состав группы: параметры parameterIds.
	 */
	@WebMethod
	void contractParameterGroupUpdateLink( @WebParam(name = "contractParameterGroupId") int contractParameterGroupId,
										   @WebParam(name = "parameterIds") Set<Integer> parameterIds )
		throws BGException;

	/**
	 * Порядок параметров: каждому параметру списка - его order.
	 */
	@WebMethod
	void contractParameterGroupAttrOrderSet( @WebParam(name = "list") List<ContractParameterGroupAttr> list )
		throws BGException;

	/**
	 * Форматы телефонов (настройка phones.formats).
	 */
	@WebMethod
	String paramPhoneFormats()
		throws BGException;
}
