package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Точка расширения плагинов: почтовый индекс дома. Плагин объявляет в module.xml расширение
 * с point - имя этого интерфейса и class - класс реализации.
 */
public interface GetIndexPoint
{
	/**
	 * Индекс дома house с дробью frac улицы streetId или null, если плагин его не знает.
	 */
	String getIndex( Connection con, int streetId, int house, String frac )
		throws BGException;
}
