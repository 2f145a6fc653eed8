package ru.seltevo.bgbilling.kernel.contract.balance.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentInfo;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Платежи договоров, справочник (дерево) типов платежей и дополнительные сведения платежей.
 */
@WebService
public interface PaymentService
{
	@WebMethod
	Payment paymentGet( @WebParam(name = "paymentId") int paymentId )
		throws BGException;

	/**
	 * Платежи договора за период.
	 *
	 * @param members 2 - с зависимыми субдоговорами, иначе только договор
	 */
	@WebMethod
	SearchResult<Payment> paymentList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period,
									   @WebParam(name = "members") int members )
		throws BGException;

	/**
	 * Удаление платежа и пересчёт баланса.
	 *
	 * @return число удалённых платежей
	 */
	@WebMethod
	int paymentDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "paymentId") int paymentId )
		throws BGException;

	/**
	 * Сохранение платежа (код -1 или 0 - новый) и пересчёт баланса. Новый платёж можно разнести по
	 * договорам: distribution - пары "код договора:сумма" через запятую.
	 *
	 * @return коды сохранённых платежей
	 */
	@WebMethod
	List<Integer> paymentUpdate( @WebParam(name = "payment") Payment payment, @WebParam(name = "distribution") String distribution )
		throws BGException;

	/**
	 * A single type by code, including its tree fields parentId and type.
	 */
	@WebMethod
	PaymentType paymentTypeGet( @WebParam(name = "paymentTypeId") int paymentTypeId )
		throws BGException;

	/**
	 * Типы платежей; editable и type - фильтры, null или отрицательное значение - без фильтра.
	 */
	@WebMethod
	List<PaymentType> paymentTypeList( @WebParam(name = "editable") Integer editable, @WebParam(name = "type") Integer type )
		throws BGException;

	/**
	 * Дерево типов; showEmptyRoot - показывать пустые группы.
	 */
	@WebMethod
	PaymentTypeItem paymentTypeTree( @WebParam(name = "editable") int editable, @WebParam(name = "showEmptyRoot") boolean showEmptyRoot )
		throws BGException;

	/**
	 * @return код сохранённого типа
	 */
	@WebMethod
	int paymentTypeUpdate( @WebParam(name = "paymentType") PaymentType paymentType )
		throws BGException;

	/**
	 * Returns the number of deleted types.
	 */
	@WebMethod
	int paymentTypeDelete( @WebParam(name = "paymentTypeId") int paymentTypeId )
		throws BGException;

	/**
	 * Перемещение типов idList в группу paymentTypeId.
	 */
	@WebMethod
	void paymentTypeMove( @WebParam(name = "paymentTypeId") int paymentTypeId, @WebParam(name = "idList") List<Integer> idList )
		throws BGException;

	/**
	 * Additional details of one payment.
	 */
	@WebMethod
	PaymentInfo paymentInfoByPaymentId( @WebParam(name = "paymentId") int paymentId )
		throws BGException;

	/**
	 * Batch form of paymentInfoByPaymentId for several payments in one call.
	 */
	@WebMethod
	List<PaymentInfo> paymentInfoByPaymentIds( @WebParam(name = "paymentIds") List<Integer> paymentIds )
		throws BGException;

	@WebMethod
	void updatePaymentInfo( @WebParam(name = "paymentInfo") PaymentInfo paymentInfo )
		throws BGException;

	@WebMethod
	void deletePaymentInfo( @WebParam(name = "paymentInfoId") int paymentInfoId )
		throws BGException;

	/**
	 * Only the code and title of each payment type, without the tree fields parentId, type and
	 * editable.
	 */
	@WebMethod
	List<IdTitle> paymentTypeTitles()
		throws BGException;
}
