package ru.seltevo.bgbilling.kernel.table.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;

/**
 * Таблицы клиента, которые сервер выбирает по имени источника данных.
 */
@WebService
public interface DataSourceService
{
	/**
	 * Страница params.page выборки источника dataSourceId (например, "StatusLog") по параметрам.
	 */
	@WebMethod
	BGUTableData getData( @WebParam(name = "dataSourceId") String dataSourceId, @WebParam(name = "params") BGUTableParams params )
		throws BGException;
}
