package ru.seltevo.bgbilling.kernel.container.managed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Описания управляемых классов (бинов): описание класса создаётся при первом обращении и дальше
 * берётся из кэша.
 *
 * @param <I> описание класса
 * @param <T> базовый класс бинов
 */
public abstract class AbstractManagedBeanInfoManager<I, T>
{
	private final Map<Class<? extends T>, I> infoMap = new ConcurrentHashMap<>();

	/**
	 * Новое описание класса clazz.
	 */
	protected abstract I newManagedBeanInfo( Class<? extends T> clazz );

	/**
	 * Описание класса clazz.
	 */
	public I getManagedBeanInfo( Class<? extends T> clazz )
	{
		// Builds at most one description per class even under concurrent calls; newManagedBeanInfo
		// must not call back into this map.
		return infoMap.computeIfAbsent( clazz, this::newManagedBeanInfo );
	}
}
