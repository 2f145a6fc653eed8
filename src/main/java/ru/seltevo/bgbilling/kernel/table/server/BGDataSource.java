package ru.seltevo.bgbilling.kernel.table.server;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableData;
import ru.seltevo.bgbilling.kernel.table.common.bean.BGUTableParams;

/**
 * Источник данных таблицы клиента.
 */
public interface BGDataSource
{
	/**
	 * Страница выборки по параметрам params на соединении con.
	 */
	BGUTableData getData( Connection con, BGUTableParams params )
		throws Exception;
}
