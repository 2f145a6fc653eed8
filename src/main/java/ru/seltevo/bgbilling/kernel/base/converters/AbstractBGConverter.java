package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.base.server.logger.BGLogger;

/**
 * Конвертер данных БД: разовое преобразование, которое выполняется на переданном соединении.
 */
public abstract class AbstractBGConverter
	extends BGLogger
{
	/**
	 * Выполняет преобразование на соединении connection.
	 */
	public abstract void runConverter( Connection connection );

	/**
	 * Описание преобразования для журнала и пользователя.
	 */
	public abstract String getDescription();
}
