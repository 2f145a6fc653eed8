package ru.seltevo.bgbilling.kernel.contract.balance.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentTypeItem;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Расходы и возвраты договоров и справочник (дерево) типов расходов.
 */
@WebService
public interface ChargeService
{
	@WebMethod
	Charge chargeGet( @WebParam(name = "chargeId") int chargeId )
		throws BGException;

	/**
	 * Расходы договора за период; type - тип расхода, 0 и меньше - все.
	 *
	 * @param members 2 - с зависимыми субдоговорами, иначе только договор
	 */
	@WebMethod
	SearchResult<Charge> chargeList( @WebParam(name = "contractId") int contractId, @WebParam(name = "type") int type,
									 @WebParam(name = "period") Period period, @WebParam(name = "members") int members )
		throws BGException;

	/**
	 * Возвраты договора за период, см. {@link #chargeList(int, int, Period, int)}.
	 */
	@WebMethod
	SearchResult<Charge> paybackList( @WebParam(name = "contractId") int contractId, @WebParam(name = "paybackTypeId") int paybackTypeId,
									  @WebParam(name = "period") Period period, @WebParam(name = "members") int members )
		throws BGException;

	/**
	 * An overload keeps the default operation name chargeDelete. The one-argument overload below
	 * needs its own operationName and wrapper classes because WSDL operations in one port cannot
	 * share a name.
	 */
	@WebMethod
	int chargeDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "chargeId") int chargeId )
		throws BGException;

	/**
	 * Удаление расхода и пересчёт баланса.
	 *
	 * @return число удалённых расходов
	 */
	@WebMethod(operationName = "chargeDeleteById")
	@RequestWrapper(className = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.jaxws.ChargeDeleteById")
	@ResponseWrapper(className = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.jaxws.ChargeDeleteByIdResponse")
	int chargeDelete( @WebParam(name = "chargeId") int chargeId )
		throws BGException;

	/**
	 * Сохранение расхода (код -1 или 0 - новый) и пересчёт баланса.
	 *
	 * @return код расхода
	 */
	@WebMethod
	int chargeUpdate( @WebParam(name = "charge") Charge charge )
		throws BGException;

	@WebMethod
	ChargeType chargeTypeGet( @WebParam(name = "chargeTypeId") int chargeTypeId )
		throws BGException;

	/**
	 * Типы расходов (isPayback - возвратов); null или отрицательное значение фильтра - без фильтра.
	 */
	@WebMethod
	List<ChargeType> chargeTypeList( @WebParam(name = "editable") Integer editable, @WebParam(name = "type") Integer type,
									 @WebParam(name = "isPayback") Boolean isPayback )
		throws BGException;

	/**
	 * The root is a group holding the top-level types. isPayback chooses between the payback tree
	 * and the charge tree; showEmptyRoot is as in PaymentService.paymentTypeTree.
	 */
	@WebMethod
	PaymentTypeItem chargeTypeTree( @WebParam(name = "editable") int editable, @WebParam(name = "isPayback") boolean isPayback,
									@WebParam(name = "showEmptyRoot") boolean showEmptyRoot )
		throws BGException;

	/**
	 * Moves the types in idList into group chargeTypeId, as PaymentService.paymentTypeMove does.
	 */
	@WebMethod
	void chargeTypeMove( @WebParam(name = "chargeTypeId") int chargeTypeId, @WebParam(name = "idList") List<Integer> idList )
		throws BGException;

	/**
	 * Returns the code of the saved type. The chargeType must be a ChargeType so that its payback
	 * flag is written.
	 */
	@WebMethod
	int chargeTypeUpdate( @WebParam(name = "chargeType") ChargeType chargeType )
		throws BGException;

	/**
	 * Deleting a type that any charge or payback uses is refused with a message.
	 */
	@WebMethod
	int chargeTypeDelete( @WebParam(name = "chargeTypeId") int chargeTypeId )
		throws BGException;
}
