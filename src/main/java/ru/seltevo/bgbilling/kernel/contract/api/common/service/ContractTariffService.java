package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffChangeData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffCounter;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffEntry;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffMasterDataParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.xml.XmlAdapters;

/**
 * Тарифы договора: тарифные планы договора по периодам, тарифная группа договора, персональные
 * тарифы, значения тарифных переменных и счётчики, смена тарифа клиентом и её отмена, мастер
 * тарифа.
 */
@WebService
public interface ContractTariffService
{
	/**
	 * Записи тарифных планов договора или сущности модуля (entityModuleId меньше 0 - только самого
	 * договора).
	 *
	 * @param hiddenClosed true - без записей, закончившихся до сегодня
	 */
	@WebMethod
	List<ContractTariff> contractTariffList( @WebParam(name = "contractId") int contractId, @WebParam(name = "hiddenClosed") boolean hiddenClosed,
											 @WebParam(name = "entityModuleId") int entityModuleId, @WebParam(name = "entityId") int entityId )
		throws BGException;

	/**
	 * Returns a single record by code, the same bean that contractParameterGroupAttrUpdate's
	 * tariff counterpart contractTariffUpdate accepts, where a code below 1 creates a new record.
	 */
	@WebMethod
	ContractTariff contractTariffGet( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Записывает запись тарифного плана договора (код меньше 1 - новая).
	 *
	 * @return код записи
	 */
	@WebMethod
	int contractTariffUpdate( @WebParam(name = "contractTariff") ContractTariff contractTariff )
		throws BGException;

	/**
	 * Takes only the record code, unlike personalTariffDelete, which also needs the contract.
	 */
	@WebMethod
	void contractTariffDelete( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Тарифные планы и персональные тарифы договора, действующие на дату date (null - все); смену
	 * тарифа клиентом, которая ещё не началась, можно отменить.
	 */
	@WebMethod
	List<ContractTariffEntry> contractTariffEntryList( @WebParam(name = "contractId") int contractId, @WebParam(name = "date") Date date,
													   @WebParam(name = "entityMid") int entityMid, @WebParam(name = "entityId") int entityId )
		throws BGException;

	/**
	 * Смена тарифа клиентом в тарифной группе.
	 *
	 * @return сообщение клиенту или null
	 */
	@WebMethod
	String contractTariffChangeByCustomer( @WebParam(name = "contractId") int contractId, @WebParam(name = "data") ContractTariffChangeData data )
		throws BGException;

	/**
	 * Планы, на которые клиент может сменить каждую действующую бессрочную запись тарифа договора,
	 * по кодам записей.
	 */
	@WebMethod
	@XmlJavaTypeAdapter(value = XmlAdapters.IntegerListMapAdapter.class, type = MapHolder.class)
	MapHolder<Integer, List<Integer>> contractTariffChangeAvailableMap( @WebParam(name = "contractId") int contractId )
		throws BGException;

	/**
	 * Даты, с которых клиент может перейти с плана fromTariffPlanId на toTariffPlanId в тарифной
	 * группе.
	 */
	@WebMethod
	List<Date> contractTariffChangeAvailableDateList( @WebParam(name = "contractId") int contractId, @WebParam(name = "tariffGroupId") int tariffGroupId,
													  @WebParam(name = "fromTariffPlanId") int fromTariffPlanId, @WebParam(name = "toTariffPlanId") int toTariffPlanId )
		throws BGException;

	/**
	 * Отмена клиентом смены тарифа: возвращается запись, которую заменила contractTariffId.
	 *
	 * @return сообщение клиенту или null
	 */
	@WebMethod
	String contractTariffCancelByCustomer( @WebParam(name = "contractId") int contractId, @WebParam(name = "contractTariffId") int contractTariffId )
		throws BGException;

	/**
	 * Тарифные планы, которые можно выбрать для записи тарифа договора.
	 *
	 * @param tariffGroupId -1 - тарифная группа договора, 0 - без группы, больше 0 - группа
	 */
	@WebMethod
	List<IdTitle> contractTariffListByParam( @WebParam(name = "contractId") int contractId, @WebParam(name = "tariffPlanId") int tariffPlanId,
											 @WebParam(name = "moduleId") int moduleId, @WebParam(name = "showUsed") boolean showUsed,
											 @WebParam(name = "useFilter") boolean useFilter, @WebParam(name = "tariffGroupId") int tariffGroupId )
		throws BGException;

	/**
	 * Тарифная группа договорам contractIds (через запятую): mode "tariff" - их записям плана
	 * tariffPlanId, "group" - самим договорам.
	 */
	@WebMethod
	void groupOperationSetTariffGroup( @WebParam(name = "contractIds") String contractIds, @WebParam(name = "mode") String mode,
									   @WebParam(name = "tariffPlanId") int tariffPlanId, @WebParam(name = "tariffGroupId") int tariffGroupId )
		throws BGException;

	/**
	 * Returns the tariff group currently set for the contract. contractTariffListByParam with
	 * tariffGroupId -1 selects plans by this group.
	 */
	@WebMethod
	ContractTariffGroup contractTariffGroupGet( @WebParam(name = "contractId") int contractId )
		throws BGException;

	/**
	 * contractTariffGroupList gives the groups the contract may choose.
	 * groupOperationSetTariffGroup with mode "group" sets a group for several contracts at once.
	 */
	@WebMethod
	void contractTariffGroupSet( @WebParam(name = "contractId") int contractId, @WebParam(name = "tariffGroupId") int tariffGroupId )
		throws BGException;

	/**
	 * Тарифные группы, которые можно выбрать договору (параметр "contract.tariff.group").
	 */
	@WebMethod
	List<TariffGroup> contractTariffGroupList( @WebParam(name = "contractId") int contractId )
		throws BGException;

	/**
	 * Тарифные переменные плана записи тарифа договора с их значениями в этой записи.
	 */
	@WebMethod
	List<ContractTariffVar> contractTariffVars( @WebParam(name = "contractTariffId") int contractTariffId )
		throws BGException;

	/**
	 * Sets the value of one tariff variable inside a contract tariff record, as listed by
	 * contractTariffVars.
	 */
	@WebMethod
	void contractTariffVarUpdate( @WebParam(name = "contractTariffVar") ContractTariffVar contractTariffVar )
		throws BGException;

	/**
	 * Takes the same bean as contractTariffVarUpdate rather than a code.
	 */
	@WebMethod
	void contractTariffVarDelete( @WebParam(name = "contractTariffVar") ContractTariffVar contractTariffVar )
		throws BGException;

	/**
	 * Returns a single personal tariff by code. Its update and delete also need the contract code.
	 */
	@WebMethod
	PersonalTariff personalTariffGet( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Записывает персональный тариф договора (код меньше 1 - новый, с новым деревом тарифа).
	 *
	 * @return код персонального тарифа
	 */
	@WebMethod
	int personalTariffUpdate( @WebParam(name = "contractId") int contractId, @WebParam(name = "personalTariff") PersonalTariff personalTariff )
		throws BGException;

	/**
	 * Удаляет персональный тариф договора с его деревом тарифа.
	 */
	@WebMethod
	int personalTariffDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "personalTariffId") int personalTariffId )
		throws BGException;

	/**
	 * Returns the contract's personal tariffs. contractTariffEntryList lists them together with
	 * the tariff plan records.
	 */
	@WebMethod
	List<PersonalTariff> personalTariffList( @WebParam(name = "contractId") int contractId )
		throws BGException;

	/**
	 * Модули договора, у которых есть тарифы.
	 */
	@WebMethod
	List<IdTitle> contractTariffModuleList( @WebParam(name = "contractId") int contractId )
		throws BGException;

	/**
	 * Счётчики, которые ведут узлы деревьев тарифа плана записи тарифа договора.
	 */
	@WebMethod
	List<ContractTariffCounter> contractTariffCounters( @WebParam(name = "contractTariffId") int contractTariffId )
		throws BGException;

	/**
	 * Sets the value of a counter kept by tariff tree nodes of the record's plan, as listed by
	 * contractTariffCounters.
	 */
	@WebMethod
	void contractTariffCounterUpdate( @WebParam(name = "contractTariffCounter") ContractTariffCounter contractTariffCounter )
		throws BGException;

	/**
	 * Takes the same bean as contractTariffCounterUpdate rather than a code.
	 */
	@WebMethod
	void contractTariffCounterDelete( @WebParam(name = "contractTariffCounter") ContractTariffCounter contractTariffCounter )
		throws BGException;

	/**
	 * Фильтры списка планов мастера тарифа.
	 */
	@WebMethod
	List<KeyValue> contractTariffMasterFilters( @WebParam(name = "contractTariffMasterDataParam") ContractTariffMasterDataParam contractTariffMasterDataParam )
		throws BGException;

	/**
	 * Данные мастера тарифа: запись и списки планов и групп для неё.
	 */
	@WebMethod
	ContractTariffMasterData contractTariffMasterDataGet( @WebParam(name = "contractTariffMasterDataParam") ContractTariffMasterDataParam contractTariffMasterDataParam )
		throws BGException;
}
