/*
 * Exposes a web service over contract objects, their typed parameters, object types, parameter
 * definitions and list-parameter values, working on the current connection through DAOs and
 * managers. Object changes go through ContractObjectDao, and events are raised through
 * context.publishAfterCommit or EventProcessor. Single parameter writes all go through
 * changeObjectParam. It resolves the owning contract from the stored object, lets listeners veto
 * the change through a before-update event, writes the value and then publishes an update event.
 * Read methods combine type, parameter, value and list-value maps into display DTOs, hiding
 * parameters the user may not read.
 */
package ru.seltevo.bgbilling.kernel.contract.object.server.service;

import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.contract.object.bean.ListValueManager;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractModuleManager;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ModuleEntity;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParam;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParamType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectTypeParameter;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamAddressValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamDateValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamFlagValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamListValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamTextValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParamValue;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectModuleDTO;
import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectParameterDTO;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectParamDao;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ObjectParamTypeDao;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ParamValueManager;
import ru.seltevo.bgbilling.kernel.contract.object.server.utils.ObjectUtils;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractAddObjectEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractDeleteObjectEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractObjectParameterBeforeUpdateEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractObjectParameterUpdateEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractUpdateObjectEvent;
import ru.seltevo.bgbilling.kernel.event.events.system.ObjectMoveEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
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
import ru.seltevo.oss.kernel.entity.common.bean.enums.EntitySpecAttrType;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService")
public class ContractObjectServiceImpl
	extends AbstractService
	implements ContractObjectService
{
	/**
	 * Held per service instance and bound to this instance's userId when created by
	 * getContractObjectDao.
	 */
	private ContractObjectDao contractObjectDao;
	private ParamValueManager paramValueManager;
	
	/**
	 * The orElse argument is evaluated before orElse runs, so each call builds a ParamValueManager
	 * on getConnection() and stores it in the field, even when one is already set.
	 */
	private ParamValueManager getParamValueManager() {
		return Optional.ofNullable(paramValueManager)
				.orElse(paramValueManager = new ParamValueManager(getConnection()));
	}

	/**
	 * Same pattern as getParamValueManager: the assignment inside orElse runs on every call, so
	 * the field always ends up holding a DAO made from the current connection and userId.
	 */
	private ContractObjectDao getContractObjectDao()
	{
		return Optional.ofNullable(contractObjectDao)
				.orElse(contractObjectDao = new ContractObjectDao(getConnection(), userId));
	}

	@Override
	public List<ContractObject> contractObjectList(int contractId) throws BGException
	{
		return getContractObjectDao().list(contractId);
	}

    @Override
    public SearchResult<ContractObject> contractObjectTable(int contractId, String filterTitle, int filterType, Page page) throws BGException {
        // The result is created from the requested page and filled in place by the DAO, which
        // applies the title and type filters.
        SearchResult<ContractObject> searchResult = new SearchResult<>(page);
 		getContractObjectDao().contractObjectTable(searchResult, contractId, filterTitle, filterType);
		return searchResult;
	}

    /**
     * Looks the object up by id alone; contractId is not used to check ownership.
     */
    @Override
	public ContractObject contractObjectGet(int contractId, int objectId) throws BGException
	{
		return getContractObjectDao().get(objectId);
	}

           /**
            * Inserts or updates a contract object and returns its id. An id of 0 or less means a
            * new object; otherwise the stored object must have the same type id. Dates are checked
            * against the closed period before anything is written.
            */
           @Override
    public int contractObjectUpdate(int contractId, ContractObject contractObject) throws BGException {
        Objects.requireNonNull(contractObject, "contractObject must be not null");

        if (contractId < 1) {
            throw new BGMessageException("contractId must be > 0");
        }

        return tryReturn(() -> {
            Date dateFromOld = null;
            Date dateToOld = null;
                // Example: an incoming id of 0 or -1 gives isNewObject true, so no old record is
                // read and both old dates stay null for the closed-period check.
                final boolean isNewObject = contractObject.getId() <= 0;

            if (!isNewObject) {
                ContractObject old = getContractObjectDao().get(contractObject.getId());
                // The type of an existing object cannot be changed through this call; a mismatch
                // aborts before any write.
                if (old.getTypeId() != contractObject.getTypeId()) {
                    throw new BGMessageException("Передан неверный тип объекта!");
                }
                dateFromOld = old.getDateFrom();
                dateToOld = old.getDateTo();
            }

            Calendar ccDate = null;
            // The check runs only when ClosedDateChecker returns a date for this action and user;
            // a null result skips it. The old and new period bounds are both passed so the checker
            // can compare them.
            if ((ccDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionObjectUpdate", 0, userId)) != null) {
                ClosedDateChecker.checkDatesForUpdate(ccDate, dateFromOld, dateToOld,
                        contractObject.getDateFrom(), contractObject.getDateTo());
            }

                        // The contract id from the argument overrides whatever the incoming object
                        // carries, so the object is stored under the contract named in the call.
                        contractObject.setContractId(contractId);
                        getContractObjectDao().update(contractObject);

                        // The event type follows the flag computed before the write, so a new
                        // object raises an add event even though it holds an id once update has
                        // run.
                        if (isNewObject) {
				context.publishAfterCommit(new ContractAddObjectEvent(userId, contractObject));
                        } else {
				context.publishAfterCommit(new ContractUpdateObjectEvent(userId, contractObject));
			}

                        // For a new object this is the id the object holds after the DAO update,
                        // not the one it was passed with.
                        return contractObject.getId();
                    });
    }

	/**
	 * Removes an object and everything hanging off it. An unknown objectId does nothing and raises
	 * no error.
	 */
	@Override
	public void contractObjectDelete(int contractId, int objectId) throws BGException
	{
		tryCall(() -> {
			ContractObject object = getContractObjectDao().get(objectId);
			// Order: statuses, the object row and the parameter values are removed, then a move
			// event with target 0 is requested at once through EventProcessor, and the public
			// delete event is queued through publishAfterCommit with the object as it was read
			// before deletion.
			if(object != null) {
				//чистим статусы объекта
				new ContractStatusDao(getConnection())
						.deleteContractObjectStatus(contractId, object.getId());
				//удаляем сам контрактны объект
				getContractObjectDao().delete(object.getId());
				//удаляем параметры
				getParamValueManager().deleteActivityParamValues(object.getId());
				//событие перемещения объекта
				EventProcessor.getInstance().request(
						new ObjectMoveEvent(userId, object.getContractId(), object.getId(),  0));
				// public event
				context.publishAfterCommit(new ContractDeleteObjectEvent(userId, object));
			}
		});
	}
	
	/**
	 * Creates a new object from an existing one under the original's contract; the contractId
	 * argument is not used.
	 */
	@Override
	public void contractObjectClone(int contractId, int objectId, boolean clonePeriod) throws BGException {
		tryCall(() -> {
			ContractObject original = getContractObjectDao().get(objectId);
			if(original == null) {
				throw new BGMessageException("Объект не найден");
			}
			// The copy gets no id, so the DAO update treats it as a new object; entity attributes
			// are handed over as the same reference the original returns.
			ContractObject copy =  new ContractObject()
					.setContractId(original.getContractId())
					.setTitle(original.getTitle())
					.setEntitySpecId(original.getEntitySpecId())
					.setTypeId(original.getTypeId())
					.setEntityAttributes(original.getEntityAttributes());

			// Without clonePeriod the copy keeps whatever dates a fresh ContractObject has, rather
			// than the original's period.
			if (clonePeriod) {
				copy.setDateFrom(original.getDateFrom());
				copy.setDateTo(original.getDateTo());
			}

			getContractObjectDao().update(copy);

			// Must follow update, because the target id comes from the copy only after it has been
			// stored.
			getParamValueManager().copyObjectParams(objectId, copy.getId());
		});
	}

	@Override
	public void contractObjectOrder(int contractId, int objectId, boolean up) throws BGException {
		// Moves the object one step in the contract's ordering, upward when up is true; contractId
		// is not passed to the DAO.
		tryCall(() -> getContractObjectDao().orderObject(objectId, up));
	}

    /**
     * Builds one display row per parameter linked to the object's type, in the order the
     * type-parameter DAO returns them. A missing object or type yields an empty list.
     */
    @Override
    public List<ContractObjectParameterDTO> contractObjectParameters(int contractId, int objectId) throws BGException {
        return tryReturn(() -> {
            List<ContractObjectParameterDTO> list = new ArrayList<>();
			Connection con = getConnection();
			
			ContractObject object = getContractObjectDao().get(objectId);
			if (object == null) {
				return list;
			}

			ObjectType type = new ObjectTypeManager(con).getType(object.getTypeId());
            if (type == null) {
				return list;
			}

			// All lookup maps are loaded once up front, so the loop below only does map reads.
			Map<Integer, ListValue> listValuesMap = new ListValueManager(con).getValuesMap();
			Map<Integer, ObjectParam> paramMap = new ObjectParamDao(con).getParamMap();
			List<ObjectParamType> typeParamList = new ObjectParamTypeDao(con).getTypeParamList(type.getId());
			Map<Integer, ParamValue> valuesMap = new ParamValueManager(con).getObjectParamMap(objectId);

			for (ObjectParamType typeParam : typeParamList) {
				ObjectParam objectParam = paramMap.get(typeParam.getParamId());
				// Type links that point to a parameter no longer in the parameter map are skipped
				// silently.
				if (objectParam == null)
					continue;

				// Starts as an empty string, so a readable parameter with no stored value, or a
				// type not matched below, is shown as "".
				final String[] valueData = {""};
				ParamValue value = valuesMap.get(objectParam.getId());
				
				// Read permission is checked per parameter for the calling user; a denied
				// parameter still appears in the list, but with a placeholder instead of its
				// value.
				boolean parameterAllowed = PermissionOfRoles.checkReadObjectParameter(objectParam.getId(), userId);
				if (parameterAllowed) {
					if(value != null) {
						// The parameter's type code selects the concrete value class to cast to.
						// The cast relies on the stored value matching the parameter's declared
						// type.
						switch (EntitySpecAttrType.optEntitySpecAttrType(objectParam.getTypeId()).get()) {
							case ADDRESS -> valueData[0] = ((ParamAddressValue) value).getAddress();
							case TEXT -> valueData[0] = ((ParamTextValue) value).getValue();
							case DATE -> valueData[0] = TimeUtils.formatDate(((ParamDateValue) value).getValue());
							case BOOLEAN -> valueData[0] = String.valueOf(((ParamFlagValue) value).getValue());
							case LIST -> {
								// List values store a list-value id, which is mapped to its title;
								// an id missing from the map shows as "".
								ListValue listValue = listValuesMap.get(((ParamListValue) value).getValue());
								valueData[0] = listValue != null ? listValue.getTitle() : "";
							}
							default -> {
							}
						}
					}
				} else {
					valueData[0] = "<СКРЫТО>";
				}
				// The fourth field is one of two fixed strings, chosen by whether the parameter
				// keeps history.
				list.add(new ContractObjectParameterDTO(objectParam.getId(), objectParam.getTypeId(),
						objectParam.getTitle(), objectParam.isHistory() ? "loopa" : "loopa_fade", valueData[0]));
			}
            return list;
        });
    }

	/**
	 * Lists the modules that apply to the object, optionally with the module's own entities for
	 * it. A module is included only if it is both in the object type's module list and enabled on
	 * the object's contract.
	 */
	@Override
	public List<ContractObjectModuleDTO> contractObjectModuleList(int contractId, int objectId) throws BGException {
		return tryReturn(() -> {
			List<ContractObjectModuleDTO> modules = new ArrayList<>();
			
			ContractObject object = getContractObjectDao().get(objectId);
			if(object != null) {
				ObjectTypeManager typeManager = new ObjectTypeManager(getConnection());
				ObjectType type = typeManager.getType(object.getTypeId());
				if(type != null) {
					ContractModuleManager contractModuleManager = new ContractModuleManager(getConnection());
					Set<Integer> contractModuleIds = contractModuleManager.getContractModuleSet(object.getContractId());
					for(Integer moduleId : type.getModuleList()) {
						if(contractModuleIds.contains(moduleId)) {
							BGModule module = ModuleCache.getInstance().getModule(moduleId);
							// Modules missing from ModuleCache are skipped.
							if(module == null) {
								continue;
							}

							ContractObjectModuleDTO moduleDTO = new ContractObjectModuleDTO()
									.setModuleId(moduleId)
									.setTitle(module.getTitle())
									.setModule(module.getName())
									.setClientPackage(module.getInstalledModule().getPackageClient());

							ApplicationModule moduleBean = ModuleCache.getInstance().getApplicationModule(module.getName());
							// With no application module bean the DTO is still added, without
							// entities. A bean that returns a null entity list drops the module
							// from the result entirely.
							if(moduleBean != null) {
								List<ModuleEntity> entityList = moduleBean.getObjectEntities(getConnection(), module.getId(), objectId);
								if(entityList == null) {
									continue;
								}
								moduleDTO.setModuleEntities(entityList);
							}
							modules.add(moduleDTO);
						}
					}
				}
			}
			return modules;
		});
	}

	@Override
	public EntityAttr objectParameterGet(int contractId, int objectId, int parameterId) throws BGException {
		return tryReturn(() -> {
			// Uses its own DAO instance in try-with-resources, closed after the read, rather than
			// the shared field.
			try(ContractObjectDao contractObjectDao = new ContractObjectDao(getConnection(), userId)) {
				return contractObjectDao.getObjectParameter(objectId, parameterId);
			}
		});
	}

	/**
	 * Returns the address stored for one object parameter with its house, street, city, area,
	 * quarter and country titles resolved through left joins. It returns null when no row exists
	 * and throws when either id is 0 or less.
	 */
	@Override
	public AddressStruct objectParameterAddressStructGet(int contractId, int objectId, int parameterId) throws BGException {
		return tryReturn(() -> {
			if(objectId > 0 && parameterId > 0) {
				AddressStruct address = null;

				String query = """
				SELECT address.hid, country.title as country, street.cityid as cityid, city.title as city, area.title as area,
				quarter.title as quarter, house.street_id as street_id, street.title as street, house.frac, house.box_index,
				house.house, address.pod, address.floor, address.flat, address.room, address.comment, 
				address.format_key, address.address FROM object_param_value_address AS address LEFT JOIN address_house as house
				on address.hid=house.id LEFT JOIN address_area as area ON house.areaid=area.id LEFT JOIN address_quarter as
				quarter ON house.quarterid=quarter.id LEFT JOIN address_street as street ON house.street_id=street.id LEFT JOIN
				address_city as city ON street.cityid=city.id LEFT JOIN address_country as country ON city.country_id=country.id
				WHERE address.object_id=? AND address.param_id=? """;

				// Only the first matching row is read; any further rows for the same object and
				// parameter are ignored.
				try(PreparedStatement ps = getConnection().prepareStatement(query)) {
					ps.setInt(1, objectId);
					ps.setInt(2, parameterId);

					try(ResultSet rs = ps.executeQuery()) {
						if(rs.next()) {
							address = getAddressStruct(rs);
						}
					}
				}
				return address;
			}
			throw new BGIllegalArgumentException();
		});
	}

	/**
	 * Maps one joined row to an AddressStruct. getInt returns 0 for SQL NULL, so a missing pod or
	 * floor becomes "" and a missing house becomes "0".
	 */
	private AddressStruct getAddressStruct(ResultSet rs) throws BGException {
		return tryReturn(() ->
			new AddressStruct()
				.setHouseId(rs.getInt("hid"))
				.setIndex(rs.getString("box_index"))
				.setCountry(rs.getString("country"))
				.setCity(rs.getString("city"))
				.setArea(Optional.ofNullable(rs.getString("area")).orElse(null))
				.setQuarter(Optional.ofNullable(rs.getString("quarter")).orElse(null))
				.setStreet(rs.getString("street"))
				.setHouse(String.valueOf(rs.getInt("house")))
				.setFrac(rs.getString("frac"))
				.setFlat(rs.getString("flat"))
				.setRoom(rs.getString("room"))
				.setPod(rs.getInt("pod") == 0 ? "" : rs.getString("pod"))
				.setFloor(rs.getInt("floor") == 0 ? "" : rs.getString("floor"))
				.setFullAddress(rs.getString("address"))
                    .setComment(rs.getString("comment"))
		);
	}

	@Override
	public void objectParameterAddressUpdate(int contractId, EntityAttrAddress entityAttrAddress) throws BGException {
		if(entityAttrAddress == null) throw new BGIllegalArgumentException();
		changeObjectParam(entityAttrAddress);

	}

	/**
	 * Deletion is sent as an ordinary parameter update whose house id is -1, so it passes through
	 * the same veto and event steps as any other change.
	 */
	@Override
	public void objectParameterAddressDelete(int contractId, int objectId, int parameterId) throws BGException {
		if( objectId > 0 && parameterId > 0 ) {
			EntityAttrAddress entityAttrAddress = new EntityAttrAddress(objectId, parameterId);
			entityAttrAddress.setHouseId(-1);
			changeObjectParam(entityAttrAddress);
		} else {
			throw new BGIllegalArgumentException();
		}
	}

	/**
	 * Shared write path for every parameter type. The contract id comes from the stored object,
	 * not from the caller, so the contractId arguments of the public update methods do not affect
	 * it. An unknown object id aborts with a message before any event is raised.
	 */
	private void changeObjectParam( EntityAttr entityAttr ) throws BGException {
		tryCall( () -> {
			ContractObject contractObject = getContractObjectDao().get(entityAttr.getEntityId());
			if( contractObject == null )
				throw new BGMessageException("Объект с кодом " +entityAttr.getEntityId() + " не найден");

			int contractId = contractObject.getContractId();

			//событие для остальных модулей
			ContractObjectParameterBeforeUpdateEvent beforeUpdate = new ContractObjectParameterBeforeUpdateEvent(userId, contractId, entityAttr);
			// The processed event is read back; a non-blank error set by any listener vetoes the
			// change, and nothing is written.
			beforeUpdate = EventProcessor.getInstance().request(beforeUpdate);
			String error = beforeUpdate.getError();
			if(Utils.notBlankString(error)) {
				throw new BGMessageException(error);
			}

			//само изменение
			getContractObjectDao().updateObjectParameter( entityAttr.getEntityId(),  entityAttr);

			//'публикация'
			ContractObjectParameterUpdateEvent afterUpdate = new ContractObjectParameterUpdateEvent(userId, contractId, entityAttr);
			// The after-update event is only queued here; it is handed to publishAfterCommit
			// rather than requested at once like the before event.
			context.publishAfterCommit(afterUpdate);

		});
	}

	/**
	 * The text, flag, date and list updates below differ only in the attribute class passed on;
	 * all reject a null argument before any database access.
	 */
	@Override
	public void objectParameterTextUpdate(int contractId, EntityAttrText entityAttrText) throws BGException {
		if(entityAttrText == null) throw new BGIllegalArgumentException();
		changeObjectParam(entityAttrText);
	}

	@Override
	public void objectParameterFlagUpdate(int contractId, EntityAttrBoolean entityAttrBoolean) throws BGException {
		if(entityAttrBoolean == null) throw new BGIllegalArgumentException();
		changeObjectParam(entityAttrBoolean);
	}


	@Override
	public void objectParameterDateUpdate(int contractId, EntityAttrDate entityAttrDate) throws BGException {
		if(entityAttrDate == null) throw new BGIllegalArgumentException();
		changeObjectParam(entityAttrDate);
	}

	@Override
	public void objectParameterListUpdate(int contractIdId, EntityAttrList entityAttrList) throws BGException {
		if(entityAttrList == null) throw new BGIllegalArgumentException();
		changeObjectParam(entityAttrList);
	}


    /**
     * Returns the change history of one parameter of one object; parameterType is passed through
     * to select how the manager reads it. Ids of 0 or less throw.
     */
    @Override
    public List<ParameterHistoryEntry> objectParameterHistoryList(int contractId, int objectId, int parameterId, int parameterType) throws BGException {
        return tryReturn(() -> {
			if(objectId > 0 && parameterId > 0) {
                return getParamValueManager().getParameterHistory(objectId, parameterId, parameterType);
            }
            throw new BGIllegalArgumentException();
        });
    }

    /**
     * Same id rule as the history list; clearing is done entirely by the manager.
     */
    @Override
    public void objectParameterHistoryClear(int contractId, int objectId, int parameterId, int parameterType) throws BGException {
        tryCall(() -> {
			if(objectId > 0 && parameterId > 0) {
                getParamValueManager().clearParameterHistory(objectId, parameterId, parameterType);
            } else {
                throw new BGIllegalArgumentException();
			}
		});
	}

	/**
	 * The object-type methods below call ObjectTypeManager directly, without tryReturn or tryCall,
	 * so its exceptions reach the caller unchanged.
	 */
	@Override
	public List<ObjectType> objectTypeList(boolean onlyVisible) throws BGException {
		return new ObjectTypeManager(getConnection()).getTypeList(onlyVisible);
	}

	@Override
	public List<IdTitle> objectTypeTitles(boolean onlyVisible) throws BGException {
		// Reduces each type to its id and title, keeping the manager's order.
		return new ObjectTypeManager(getConnection()).getTypeList(onlyVisible).stream().map(IdTitle::toIdTitle).toList();
	}

	@Override
	public int objectTypeUpdate(ObjectType objectType) throws BGException {
		return new ObjectTypeManager(getConnection()).updateType(objectType);
	}

	@Override
	public ObjectType objectTypeGet(int typeId) throws BGException {
		return new ObjectTypeManager(getConnection()).getType(typeId);
	}

	@Override
	public void objectTypeDelete(int typeId) throws BGException {
		new ObjectTypeManager(getConnection()).deleteType(typeId);
	}

	/**
	 * Returns every defined object parameter in one unpaged result; the list is attached before it
	 * is filled, and it is filled through the same reference.
	 */
	@Override
	public SearchResult<ObjectParameterGroupAttr> objectParamSearch() throws BGException {
		return tryReturn(() -> {
			SearchResult<ObjectParameterGroupAttr> searchResult = new SearchResult<>();
			List<ObjectParameterGroupAttr> list = new ArrayList<>();
			searchResult.setList(list);

			for (ObjectParam param : new ObjectParamDao(getConnection()).getParamList())
				list.add(new ObjectParameterGroupAttr().setId(param.getId()).setTitle(param.getTitle()).setType(param.getTypeId()).setComment(param.getComment()).setHistory(param.isHistory()));

			return searchResult;
		});
	}

	@Override
	public ObjectParameterGroupAttr objectParamGet(int parameterId) throws BGException {
		return tryReturn(() -> 	ObjectUtils.convertObjectParamToContractObjectParam(new ObjectParamDao(getConnection()).getParameter(parameterId)));
	}

	/**
	 * A parameter that the converter turns into null is not saved, and no error is raised.
	 */
	@Override
	public void objectParamUpdate(ObjectParameterGroupAttr contractObjectParam) throws BGException {
		tryCall(()->{
			ObjectParam parameter = ObjectUtils.convertContractObjectParamToObjectParam(contractObjectParam);
			if(parameter != null) {
				new ObjectParamDao(getConnection()).updateParam(parameter);
			}
		});
	}

	@Override
	public void objectParamDelete(int id) throws BGException {
		tryCall(() -> new ObjectParamDao(getConnection()).deleteParam(id));
	}

	/**
	 * Lists the parameters linked to an object type in link order. "???" stands in for the title
	 * when the parameter is missing, and for the type title when the parameter or its type code is
	 * unknown.
	 */
	@Override
	public List<ObjectTypeParameter> objectTypeParameterList(int objectTypeId) throws BGException {
		return tryReturn(() -> {
			List<ObjectTypeParameter> objectTypeParameters = new ArrayList<>();

			Map<Integer, ObjectParam> paramMap = new ObjectParamDao(getConnection()).getParamMap();

			for(ObjectParamType typeParam : new ObjectParamTypeDao(getConnection()).getTypeParamList(objectTypeId)) {
				ObjectTypeParameter objectTypeParameter = new ObjectTypeParameter();
				objectTypeParameter.setParameterId(typeParam.getParamId());
				ObjectParam param = paramMap.get(typeParam.getParamId());
				objectTypeParameter.setParameterTitle(param != null ? param.getTitle() : "???");
				objectTypeParameter.setParameterTypeTitle(param != null ? EntitySpecAttrType.optEntitySpecAttrType(param.getTypeId()).map(a -> a.getTypeTitle()).orElse("???") : "???");
				objectTypeParameters.add(objectTypeParameter);
			}

			return objectTypeParameters;
		});
	}

	/**
	 * Returns the parameters not yet linked to the type, as candidates to add. Example: linked ids
	 * {1, 3} and defined ids {1, 2, 3, 4} give 2 and 4, in the order of the parameter map's entry
	 * set.
	 */
	@Override
	public List<IdTitle> getAvailableTypeForObjectType(int objectTypeId) throws BGException {
		return tryReturn(() -> {
			Set<Integer> typeParamSet = new ObjectParamTypeDao(getConnection())
					.getTypeParamList(objectTypeId)
					.stream()
					.mapToInt(ObjectParamType::getParamId)
					.boxed()
					.collect(Collectors.toSet());

			return new ObjectParamDao(getConnection())
					.getParamMap()
					.entrySet()
					.stream()
					.filter(entry -> !typeParamSet.contains(entry.getKey()))
					.map(entry -> new IdTitle(entry.getKey(), entry.getValue().getTitle())).toList();
		});
	}

	/**
	 * Links or unlinks one parameter and one object type; both cases build the same key object and
	 * only the DAO call differs.
	 */
	@Override
	public void updateLinkParameterWithObjectType(int objectTypeId, int parameterId, boolean add) throws BGException {
		tryCall( () -> {
			ObjectParamType typeParam = new ObjectParamType()
					.setTypeId(objectTypeId)
					.setParamId(parameterId);

			if(add) {
				new ObjectParamTypeDao(getConnection()).addTypeParam(typeParam);
			} else {
				new ObjectParamTypeDao(getConnection()).deleteTypeParam(typeParam);
			}
		});
	}

	/**
	 * The first argument is used as the object type id, and the DAO moves that type's parameter
	 * one position up or down.
	 */
	@Override
	public void parameterMoving(int objectTypeParameterId, int parameterId, boolean moveToUp) throws BGException {
		tryCall(()-> {
			ObjectParamType typeParam = new ObjectParamType()
					.setTypeId(objectTypeParameterId)
					.setParamId(parameterId);

			if(moveToUp) {
				new ObjectParamTypeDao(getConnection()).moveUp(typeParam);
			} else {
				new ObjectParamTypeDao(getConnection()).moveDown(typeParam);
			}
		});
	}

	@Override
	public List<ListValue> getValuesForListParameter(int parameterId) throws BGException {
		return tryReturn(() -> new ListValueManager(getConnection()).getValues(parameterId));
	}

	/**
	 * Only parameters of the LIST type code are returned, converted to the same DTO used by
	 * objectParamGet.
	 */
	@Override
	public List<ObjectParameterGroupAttr> getListParameters() throws BGException {
		return tryReturn(() ->
				new ObjectParamDao(getConnection())
						.getParamList(EntitySpecAttrType.LIST.getCode())
						.stream()
						.map(ObjectUtils::convertObjectParamToContractObjectParam).toList());
	}

	@Override
	public void updateListParameterValue(ListValue listValue) throws BGException {
		tryCall( () -> new ListValueManager(getConnection()).updateValue(listValue));
	}

	@Override
	public void deleteListParameterValue(int valueId) throws BGException {
		tryCall(() -> new ListValueManager(getConnection()).deleteValue(valueId));
	}

}
