package ru.seltevo.bgbilling.kernel.contract.autopayment.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.math.BigDecimal;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.Autopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopayment;
import ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean.ContractAutopaymentMode;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Автоплатежи договора в модуле приёма платежей: разрешение автоплатежа для договора, режимы,
 * доступные договору по настройкам модуля, проверка выбора клиента, автоплатежи и их вызов.
 */
@WebService
@XmlSeeAlso({ ContractAutopayment.class, Autopayment.class, ContractAutopaymentMode.ContractAutopaymentModePeriodic.class,
			  ContractAutopaymentMode.ContractAutopaymentModeAuto.class })
public interface ContractAutopaymentService
{
	/**
	 * Разрешения автоплатежа модуля: для договора contractId или, если он не больше 0, для всех
	 * договоров.
	 */
	@WebMethod
	SearchResult<ContractAutopayment> searchContractAutopayment( @WebParam(name = "contractId") int contractId,
																 @WebParam(name = "period") Period period,
																 @WebParam(name = "sort") String[] sort,
																 @WebParam(name = "page") Page page )
		throws BGException;

	/**
	 * Разрешён ли автоплатеж модуля договору.
	 */
	@WebMethod
	boolean isEnabled( @WebParam(name = "contractId") int contractId )
		throws BGException;

	/**
	 * Разрешает или запрещает автоплатеж модуля договору.
	 *
	 * @return true, если разрешение изменилось
	 */
	@WebMethod
	boolean setEnabled( @WebParam(name = "contractId") int contractId, @WebParam(name = "enabled") boolean enabled )
		throws BGException;

	/**
	 * Режимы автоплатежа, доступные договору; null - автоплатеж выключен в настройках модуля или
	 * не разрешён договору.
	 */
	@WebMethod
	List<ContractAutopaymentMode> contractAutopaymentModeList( @WebParam(name = "contractId") int contractId )
		throws BGException;

	/**
	 * Проверяет режим и суммы, выбранные клиентом, по режимам, доступным договору.
	 */
	@WebMethod
	void contractAutopaymentModeCheck( @WebParam(name = "contractId") int contractId,
									   @WebParam(name = "autopaymentMode") ContractAutopaymentMode autopaymentMode )
		throws BGException;

	/**
	 * Автоплатежи договора в модуле.
	 */
	@WebMethod
	SearchResult<Autopayment> autopaymentSearch( @WebParam(name = "contractId") int contractId,
												 @WebParam(name = "period") Period period,
												 @WebParam(name = "sort") String[] sort,
												 @WebParam(name = "page") Page page )
		throws BGException;

	/**
	 * Списывает сумму amount по автоплатежу договора.
	 */
	@WebMethod
	void autopaymentInvoke( @WebParam(name = "contractId") int contractId, @WebParam(name = "amount") BigDecimal amount )
		throws BGException;
}
