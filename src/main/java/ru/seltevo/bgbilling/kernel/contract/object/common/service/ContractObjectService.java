/*
 * Declares the JAX-WS web service for contract objects: object types, parameter definitions and
 * how they link to types, list-parameter values, and each contract object together with its
 * parameter values and their history. The @XmlSeeAlso entry registers ContractObject and
 * ObjectParameterGroupAttr with JAXB, because they reach clients only as the element type of the
 * generic SearchResult. Every contract object and object parameter method takes contractId as its
 * first argument. Type, parameter and list-value methods work without a contract. Every method
 * declares BGException. Methods that create things either return the new code
 * (contractObjectUpdate, objectTypeUpdate) or return nothing (objectParamUpdate,
 * updateListParameterValue).
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectTypeParameter;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectModuleDTO;
import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectParameterDTO;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

/**
 * Объекты договоров: типы объектов и их параметры, объекты договора с периодами действия,
 * значения их параметров и история значений, значения списковых параметров.
 */
@WebService
@XmlSeeAlso( { ContractObject.class, ObjectParameterGroupAttr.class } )
public interface ContractObjectService
{
	/**
	 * Объекты договора в порядке их позиций.
	 */
	@WebMethod
	List<ContractObject> contractObjectList( @WebParam(name = "contractId") int contractId )
		throws BGException;

	/**
	 * Страница объектов договора; filterTitle - регулярное выражение для названия, filterType -
	 * тип объекта (0 или меньше - любой).
	 */
	@WebMethod
	SearchResult<ContractObject> contractObjectTable( @WebParam(name = "contractId") int contractId,
													  @WebParam(name = "filterTitle") String filterTitle,
													  @WebParam(name = "filterType") int filterType,
													  @WebParam(name = "page") Page page )
		throws BGException;

	// Returns one object, found by both the contract code and the object code; it is the same
	// ContractObject type that contractObjectList and contractObjectTable return.
	@WebMethod
	ContractObject contractObjectGet( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId )
		throws BGException;

	/**
	 * Создаёт (код 0) или изменяет объект договора; тип объекта не меняется.
	 *
	 * @return код объекта
	 */
	@WebMethod
	int contractObjectUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "contractObject") ContractObject contractObject )
		throws BGException;

	/**
	 * Удаляет объект с его статусами и значениями параметров.
	 */
	@WebMethod
	void contractObjectDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId )
		throws BGException;

	/**
	 * Копия объекта со значениями параметров; с clonePeriod - и с периодом действия.
	 */
	@WebMethod
	void contractObjectClone( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId,
							  @WebParam(name = "clonePeriod") boolean clonePeriod )
		throws BGException;

	/**
	 * Меняет объект местами с соседним объектом договора: предыдущим (up) или следующим.
	 */
	@WebMethod
	void contractObjectOrder( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId,
							  @WebParam(name = "up") boolean up )
		throws BGException;

	/**
	 * Параметры типа объекта с их значениями у объекта.
	 */
	@WebMethod
	List<ContractObjectParameterDTO> contractObjectParameters( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId )
		throws BGException;

	// Modules linked to the object, each a ContractObjectModuleDTO that carries the module's
	// entities bound to this object.
	@WebMethod
	List<ContractObjectModuleDTO> contractObjectModuleList( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId )
		throws BGException;

	// Returns the value of one object parameter, found by object code and parameter code, as the
	// general EntityAttr type.
	@WebMethod
	EntityAttr objectParameterGet( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId,
								   @WebParam(name = "parameterId") int parameterId )
		throws BGException;

	// Returns the address of an address parameter in AddressStruct form, found by the same three
	// codes as objectParameterGet.
	@WebMethod
	AddressStruct objectParameterAddressStructGet( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId,
												   @WebParam(name = "parameterId") int parameterId )
		throws BGException;

	// Only contractId is passed beside the attribute, so the EntityAttrAddress itself must say
	// which object and which parameter it updates.
	@WebMethod
	void objectParameterAddressUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "entityAttrAddress") EntityAttrAddress entityAttrAddress )
		throws BGException;

	// The only per-type delete in this interface; the other parameter kinds have update methods
	// only.
	@WebMethod
	void objectParameterAddressDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId,
									   @WebParam(name = "parameterId") int parameterId )
		throws BGException;

	// Text counterpart of objectParameterAddressUpdate: the EntityAttrText carries the object and
	// parameter codes.
	@WebMethod
	void objectParameterTextUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "entityAttrText") EntityAttrText entityAttrText )
		throws BGException;

	// Flag counterpart of objectParameterAddressUpdate; the object and parameter come from the
	// EntityAttrBoolean.
	@WebMethod
	void objectParameterFlagUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "entityAttrBoolean") EntityAttrBoolean entityAttrBoolean )
		throws BGException;

	// Date counterpart of objectParameterAddressUpdate; the object and parameter come from the
	// EntityAttrDate.
	@WebMethod
	void objectParameterDateUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "entityAttrDate") EntityAttrDate entityAttrDate )
		throws BGException;

	// List counterpart; the EntityAttrList value refers to a ListValue of the kind that
	// getValuesForListParameter returns.
	@WebMethod
	void objectParameterListUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "entityAttrList") EntityAttrList entityAttrList )
		throws BGException;

	/**
	 * История значений параметра объекта; parameterType - код типа параметра (EntitySpecAttrType).
	 */
	@WebMethod
	List<ParameterHistoryEntry> objectParameterHistoryList( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId,
															@WebParam(name = "parameterId") int parameterId,
															@WebParam(name = "parameterType") int parameterType )
		throws BGException;

	// Takes the same parameterType code as objectParameterHistoryList, so the caller must pass the
	// parameter's actual type along with its codes.
	@WebMethod
	void objectParameterHistoryClear( @WebParam(name = "contractId") int contractId, @WebParam(name = "objectId") int objectId,
									  @WebParam(name = "parameterId") int parameterId, @WebParam(name = "parameterType") int parameterType )
		throws BGException;

	/**
	 * Типы объектов; с onlyVisible - без скрытых.
	 */
	@WebMethod
	List<ObjectType> objectTypeList( @WebParam(name = "onlyVisible") boolean onlyVisible )
		throws BGException;

	// Returns object types reduced to code and title pairs, with an onlyVisible switch like the
	// one objectTypeList has.
	@WebMethod
	List<IdTitle> objectTypeTitles( @WebParam(name = "onlyVisible") boolean onlyVisible )
		throws BGException;

	/**
	 * @return код типа
	 */
	@WebMethod
	int objectTypeUpdate( @WebParam(name = "objectType") ObjectType objectType )
		throws BGException;

	// Returns one object type by the code that objectTypeUpdate returns.
	@WebMethod
	ObjectType objectTypeGet( @WebParam(name = "typeId") int typeId )
		throws BGException;

	// Deletes an object type by its code.
	@WebMethod
	void objectTypeDelete( @WebParam(name = "typeId") int typeId )
		throws BGException;

	/**
	 * Все параметры объектов.
	 */
	@WebMethod
	SearchResult<ObjectParameterGroupAttr> objectParamSearch()
		throws BGException;

	// Returns one parameter definition, the same type as the rows of objectParamSearch.
	@WebMethod
	ObjectParameterGroupAttr objectParamGet( @WebParam(name = "parameterId") int parameterId )
		throws BGException;

	// Unlike objectTypeUpdate, this returns no code, so the caller does not learn the code of a
	// new parameter from it.
	@WebMethod
	void objectParamUpdate( @WebParam(name = "contractObjectParam") ObjectParameterGroupAttr contractObjectParam )
		throws BGException;

	// Deletes a parameter definition by its code, here named id.
	@WebMethod
	void objectParamDelete( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Параметры типа объекта в их порядке.
	 */
	@WebMethod
	List<ObjectTypeParameter> objectTypeParameterList( @WebParam(name = "objectTypeId") int objectTypeId )
		throws BGException;

	/**
	 * Параметры, которых ещё нет у типа объекта.
	 */
	@WebMethod
	List<IdTitle> getAvailableTypeForObjectType( @WebParam(name = "objectTypeId") int objectTypeId )
		throws BGException;

	/**
	 * Добавляет параметр в конец списка параметров типа (add) или убирает его оттуда.
	 */
	@WebMethod
	void updateLinkParameterWithObjectType( @WebParam(name = "objectTypeId") int objectTypeId, @WebParam(name = "parameterId") int parameterId,
											@WebParam(name = "add") boolean add )
		throws BGException;

	/**
	 * Сдвигает параметр в списке параметров типа objectTypeParameterId на одну позицию.
	 */
	@WebMethod
	void parameterMoving( @WebParam(name = "objectTypeParameterId") int objectTypeParameterId, @WebParam(name = "parameterId") int parameterId,
						  @WebParam(name = "moveToUp") boolean moveToUp )
		throws BGException;

	// Returns the values of one list parameter; the parameters that have list type come from
	// getListParameters.
	@WebMethod
	List<ListValue> getValuesForListParameter( @WebParam(name = "parameterId") int parameterId )
		throws BGException;

	/**
	 * Параметры объектов типа "список".
	 */
	@WebMethod
	List<ObjectParameterGroupAttr> getListParameters()
		throws BGException;

	/**
	 * Создаёт (код 0) или изменяет значение спискового параметра.
	 */
	@WebMethod
	void updateListParameterValue( @WebParam(name = "listValue") ListValue listValue )
		throws BGException;

	// valueId is the code of a ListValue, as returned by getValuesForListParameter.
	@WebMethod
	void deleteListParameterValue( @WebParam(name = "valueId") int valueId )
		throws BGException;
}
