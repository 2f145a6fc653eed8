package ru.seltevo.bgbilling.kernel.contract.balance.common.service;

import jakarta.activation.DataHandler;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlMimeType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.Holder;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDetailItem;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.BalanceDistributeData;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccount;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractAccountDetail;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ContractBalance;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Баланс договора: помесячный баланс, наработка, детализация и отчёты, перенос средств на
 * субдоговоры. Элементы результатов поиска (SearchResult) - классы {@link XmlSeeAlso}.
 */
@WebService
@XmlSeeAlso({ ContractAccount.class, ContractAccountDetail.class })
public interface BalanceService
{
	/**
	 * Детализация баланса за месяцы периода: входящий остаток, платежи, расходы, возвраты, наработка
	 * (available - и резервы) с балансом после каждой строки, исходящий остаток.
	 */
	@WebMethod
	List<BalanceDetailItem> balanceDetailList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period,
											   @WebParam(name = "available") boolean available )
		throws BGException;

	// One ContractBalance is one month's balance, as contractBalanceGet by year and month shows.
	// This returns them for the months of period.
	@WebMethod
	List<ContractBalance> contractBalanceList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period )
		throws BGException;

	/**
	 * Наработка договора за период.
	 *
	 * @param members 2 - с зависимыми субдоговорами, иначе только договор
	 */
	@WebMethod
	SearchResult<ContractAccount> contractAccountList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period,
													   @WebParam(name = "members") int members )
		throws BGException;

	// Usage of one service of the contract over the period. ContractAccountDetail is listed in
	// XmlSeeAlso so that SearchResult elements of this class are bound by JAXB.
	@WebMethod
	SearchResult<ContractAccountDetail> contractAccountDetailList( @WebParam(name = "contractId") int contractId,
																   @WebParam(name = "serviceId") int serviceId, @WebParam(name = "period") Period period )
		throws BGException;

	// Balance of the single month given by year and month, the one-row form of
	// contractBalanceList.
	@WebMethod
	ContractBalance contractBalanceGet( @WebParam(name = "contractId") int contractId, @WebParam(name = "year") int year,
										@WebParam(name = "month") int month )
		throws BGException;

	/**
	 * Отчёт по договору за период: mode 0 - платежи, 1 - расходы, 2 - наработка, 3 - баланс по
	 * месяцам, иначе - детализация; type "csv" - CSV, иначе HTML.
	 */
	@WebMethod
	void getDataSource( @WebParam(name = "type") String type, @WebParam(name = "mode") int mode, @WebParam(name = "contractId") int contractId,
						@WebParam(name = "period") Period period,
						@WebParam(name = "data", mode = WebParam.Mode.OUT) @XmlMimeType("application/octet-stream") Holder<DataHandler> data )
		throws BGException;

	/**
	 * Отправка отчёта {@link #getDataSource(String, int, int, Period, Holder)} письмом на email.
	 */
	@WebMethod
	String sendEmail( @WebParam(name = "email") String email, @WebParam(name = "type") String type, @WebParam(name = "mode") int mode,
					  @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period )
		throws BGException;

	/**
	 * Перенос средств с супердоговора на его независимые субдоговоры: платёж субдоговору и расход
	 * супердоговору на каждую сумму (customer - по запросу абонента, в пределах свободных средств).
	 *
	 * @return коды субдоговоров, получивших платёж
	 */
	@WebMethod
	List<Integer> contractBalanceTransfer( @WebParam(name = "contractId") int contractId, @WebParam(name = "date") Date date,
										   @WebParam(name = "balanceDistributeDataList") List<BalanceDistributeData> balanceDistributeDataList,
										   @WebParam(name = "customer") boolean customer )
		throws BGException;
}
