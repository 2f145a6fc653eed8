package ru.seltevo.bgbilling.kernel.auth;

import java.sql.Connection;

/**
 * Поиск договора по логину входа в личный кабинет для модуля (реализация модуля -
 * ModuleAuthImpl в его серверном пакете).
 */
public interface ModuleAuth
{
	/**
	 * Пользователь модуля moduleId с логином login в режиме входа authMode или null, если такого
	 * нет.
	 */
	public ModuleUser findModuleUserByLogin( String login, int moduleId, int authMode, Connection con );
}
