package ru.seltevo.bgbilling.kernel.resource.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Резервирование номерных ресурсов.
 */
@WebService
public interface NumberResourceService
{
	/**
	 * Резервирует ресурс до времени date с комментарием comment.
	 */
	@WebMethod
	public void setReserveDate( @WebParam(name = "resourceId") int resourceId, @WebParam(name = "date") Date date,
								@WebParam(name = "comment") String comment )
		throws BGException;

	/**
	 * Снимает резерв ресурса.
	 */
	@WebMethod
	public void removeReserveDate( @WebParam(name = "resourceId") int resourceId )
		throws BGException;
}
