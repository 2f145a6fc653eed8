package ru.seltevo.bgbilling.kernel.customer.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.time.LocalDateTime;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerPropertyParam;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterHistoryData.LocalDateTimeAdapter;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer.CustomerType;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerEmployee;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Контрагенты: данные (документ JSON), контакты, банки, сотрудники, лицевые счета, привязка
 * договоров, поиск и история полей. Текстовые результаты - JSON.
 */
@WebService
@XmlSeeAlso({ Customer.class })
public interface CustomerService
{
	// Customer is listed in @XmlSeeAlso because SearchResult<Customer> exposes it only through a
	// type parameter, which JAXB cannot bind by itself. Employees are the /customer/employee
	// entries of the customer data.
	@WebMethod
	List<CustomerEmployee> customerEmployeeList( @WebParam(name = "customerId") int customerId )
		throws BGException;

	/**
	 * Добавляет сотрудника или заменяет сотрудника с тем же uuid; возвращает данные контрагента.
	 */
	@WebMethod
	String customerEmployeeUpdate( @WebParam(name = "customerId") int customerId,
								   @WebParam(name = "customerEmployee") CustomerEmployee customerEmployee )
		throws BGException;

	// Deletes by the uuid key, the same key customerEmployeeUpdate matches when it replaces an
	// employee.
	@WebMethod
	String customerEmployeeDelete( @WebParam(name = "customerId") int customerId,
								   @WebParam(name = "customerEmployeeUUID") String customerEmployeeUUID )
		throws BGException;

	/**
	 * Контрагент по лицевому счёту или null.
	 */
	@WebMethod
	Customer customerByAccount( @WebParam(name = "account") long account )
		throws BGException;

	/**
	 * Контрагенты типа, у которых текущие значения полей содержат значения фильтров (ключ - поле).
	 */
	@WebMethod
	SearchResult<Customer> searchCustomerList( @WebParam(name = "customerType") CustomerType customerType,
											   @WebParam(name = "filters") List<KeyValue> filters, @WebParam(name = "page") Page page,
											   @WebParam(name = "sort") String[] sort )
		throws BGException;

	// Accounts are long numbers, the same values customerByAccount and customerAccountAdd take.
	@WebMethod
	List<CustomerAccount> customerAccounts( @WebParam(name = "customerId") int customerId )
		throws BGException;

	/**
	 * Новый лицевой счёт контрагента (account 0 - номер выбирает сервер).
	 */
	@WebMethod
	CustomerAccount customerAccountAdd( @WebParam(name = "customerId") int customerId, @WebParam(name = "account") long account )
		throws BGException;

	/**
	 * Лицевой счёт текущей привязки договора к контрагенту.
	 */
	@WebMethod
	void customerAccountSet( @WebParam(name = "customerId") int customerId, @WebParam(name = "contractId") int contractId,
							 @WebParam(name = "account") long account )
		throws BGException;

	// account is the account number itself, as returned in CustomerAccount by customerAccountAdd.
	@WebMethod
	void customerAccountDelete( @WebParam(name = "customerId") int customerId, @WebParam(name = "account") long account )
		throws BGException;

	/**
	 * Контрагент договора сейчас: personType, domainId, customerId, customerAccount, customer.
	 */
	@WebMethod
	String customerParameterGet( @WebParam(name = "contractId") int contractId )
		throws BGException;

	/**
	 * Значение поля данных по пути fieldKey (например, /customer/inn); пустое значение удаляет поле.
	 */
	@WebMethod
	String customerParameterUpdate( @WebParam(name = "customerId") int customerId, @WebParam(name = "fieldKey") String fieldKey,
									@WebParam(name = "fieldValue") String fieldValue )
		throws BGException;

	/**
	 * Контакты вида: text - массив JSON объектов uuid, name, value.
	 */
	@WebMethod
	String customerContactUpdate( @WebParam(name = "customerId") int customerId,
								  @WebParam(name = "contactType") CustomerContactType contactType, @WebParam(name = "text") String text )
		throws BGException;

	/**
	 * Банковские реквизиты: text - массив JSON объектов банков.
	 */
	@WebMethod
	String customerBankUpdate( @WebParam(name = "customerId") int customerId, @WebParam(name = "text") String text )
		throws BGException;

	/**
	 * Контрагент договора: привязанный сейчас или новый; 0 - договора нет.
	 */
	@WebMethod
	int customerNewSet( @WebParam(name = "contractId") int contractId )
		throws BGException;

	// Removes the customer by id. Contract links are handled separately by customerLinkSet and
	// customerUnlinkContract.
	@WebMethod
	void customerDelete( @WebParam(name = "customerId") int customerId )
		throws BGException;

	/**
	 * Поиск по ИНН или паспорту; массив JSON найденных контрагентов.
	 */
	@WebMethod
	String customerSearch( @WebParam(name = "customerType") CustomerType customerType, @WebParam(name = "text") String text )
		throws BGException;

	/**
	 * Привязывает договор к контрагенту с текущего момента.
	 */
	@WebMethod
	void customerLinkSet( @WebParam(name = "contractId") int contractId, @WebParam(name = "customerId") int customerId )
		throws BGException;

	/**
	 * Договоры контрагента, привязанные на момент onTime (null - все).
	 */
	@WebMethod
	List<CustomerContract> customerContracts( @WebParam(name = "customerId") int customerId,
											  @WebParam(name = "onTime") @XmlJavaTypeAdapter(LocalDateTimeAdapter.class) LocalDateTime onTime )
		throws BGException;

	/**
	 * Закрывает открытую привязку договора моментом unlinkTime; false - открытой привязки нет.
	 */
	@WebMethod
	boolean customerUnlinkContract( @WebParam(name = "contractId") int contractId,
									@WebParam(name = "unlinkTime") @XmlJavaTypeAdapter(LocalDateTimeAdapter.class) LocalDateTime unlinkTime )
		throws BGException;

	/**
	 * История поля, новые первыми; lastRecordCount 0 - вся.
	 */
	@WebMethod
	String customerParameterHistory( @WebParam(name = "customerId") int customerId, @WebParam(name = "fieldKey") String fieldKey,
									 @WebParam(name = "lastRecordCount") int lastRecordCount )
		throws BGException;

	/**
	 * Адреса email контрагента (customerId 0 - контрагента договора).
	 */
	@WebMethod
	List<String> customerEmails( @WebParam(name = "customerId") int customerId, @WebParam(name = "contractId") int contractId )
		throws BGException;

	/**
	 * Свойства контрагента по ключам настройки customer.properties.keys.
	 */
	@WebMethod
	List<CustomerPropertyParam> customerPropertyParams( @WebParam(name = "customerId") int customerId )
		throws BGException;
}
