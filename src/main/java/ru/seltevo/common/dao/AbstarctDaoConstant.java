package ru.seltevo.common.dao;

import ru.seltevo.bgbilling.common.dao.AbstractDaoConstant;

/**
 * {@link AbstractDaoConstant} для наследника, который сам хранит соединение и имена своих таблиц:
 * без соединения и таблицы базы, даёт журнал и общие построители запросов.
 */
public abstract class AbstarctDaoConstant
	extends AbstractDaoConstant
{
	protected AbstarctDaoConstant()
	{
		// There is no connection, no table name and module 0. The subclass must supply its own
		// connection and table names.
		super( null, null, 0 );
	}
}
