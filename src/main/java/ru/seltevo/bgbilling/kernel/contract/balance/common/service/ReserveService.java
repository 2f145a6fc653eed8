package ru.seltevo.bgbilling.kernel.contract.balance.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Reserve;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ReserveType;
import ru.seltevo.common.model.Period;

/**
 * Резервы средств договоров и справочник типов резервов.
 */
@WebService
public interface ReserveService
{
	/**
	 * Резервы договора, действовавшие в период.
	 *
	 * @param reserveMembers 2 - с зависимыми субдоговорами, иначе только договор
	 */
	@WebMethod
	List<Reserve> reserveList( @WebParam(name = "contractId") int contractId, @WebParam(name = "period") Period period,
							   @WebParam(name = "reserveMembers") int reserveMembers )
		throws BGException;

	/**
	 * Сохранение резерва (код меньше 1 - новый).
	 *
	 * @return код резерва
	 */
	@WebMethod
	int updateReserve( @WebParam(name = "reserve") Reserve reserve )
		throws BGException;

	/**
	 * After closing, dateClose is set and the reserve no longer lowers the balance. Closing a
	 * reserve that is already closed has no further effect.
	 */
	@WebMethod
	void closeReserve( @WebParam(name = "reserveId") int reserveId )
		throws BGException;

	/**
	 * Сумма действующих резервов договора.
	 */
	@WebMethod
	BigDecimal reserveSum( @WebParam(name = "contractId") int contractId )
		throws BGException;

	@WebMethod
	ReserveType reserveTypeGet( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Типы резервов: used=true - только те, что есть у резервов, иначе все.
	 */
	@WebMethod
	List<ReserveType> reserveTypeList( @WebParam(name = "used") boolean used )
		throws BGException;

	/**
	 * Returns the code of the saved type.
	 */
	@WebMethod
	int reserveTypeUpdate( @WebParam(name = "reserveType") ReserveType reserveType )
		throws BGException;

	/**
	 * Удаление типа, которого нет у резервов.
	 */
	@WebMethod
	int reserveTypeDelete( @WebParam(name = "reserveTypeId") int reserveTypeId )
		throws BGException;
}
