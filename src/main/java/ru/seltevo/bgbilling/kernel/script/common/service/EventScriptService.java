package ru.seltevo.bgbilling.kernel.script.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.common.model.IdTitle;

/**
 * Скрипты событий: типы событий, связи событий со скриптами и классами, удаление скриптов.
 */
@WebService
public interface EventScriptService
{
	/**
	 * Пункт "не выбрано" списка классов: класс не выбран.
	 */
	public static final String NO_SELECT = KeyValue.NO_SELECT.getValue();

	/**
	 * Типы событий вида moduleId (отрицательное - все), onlyNew - только новые (с именем класса
	 * события вместо числового кода); к названию добавлены модуль или плагин события.
	 */
	@WebMethod
	List<EventType> getEventTypeList( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "onlyNew") boolean onlyNew )
		throws BGException;

	/**
	 * Скрипты (код и название) по названию.
	 */
	@WebMethod
	List<IdTitle> getScriptList()
		throws BGException;

	/**
	 * Связи, в которых работает скрипт scriptId.
	 */
	@WebMethod
	List<EventScriptLink> getEventLinksByScript( @WebParam(name = "scriptId") int scriptId )
		throws BGException;

	/**
	 * Сохранение связи (код 0 и меньше - новая); связь начинает работать сразу.
	 */
	@WebMethod
	void updateEventScriptLink( @WebParam(name = "link") EventScriptLink link )
		throws BGException;

	/**
	 * One link by its code id. Its eventKey has the form "module_event class name", which
	 * EventScriptManager splits at the first underscore to find module and class.
	 */
	@WebMethod
	EventScriptLink getEventScriptLink( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * The link keeps running until EventScriptManager receives an EventScriptLinkDeletedEvent for
	 * this id, or a modified event with the link turned off.
	 */
	@WebMethod
	void deleteEventScriptLink( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * Типы события с кодом eventId во всех модулях.
	 */
	@WebMethod
	List<EventType> getEventTypesByEventId( @WebParam(name = "eventId") String eventId )
		throws BGException;

	/**
	 * Все связи по названию.
	 */
	@WebMethod
	List<EventScriptLink> getEventLinks()
		throws BGException;

	/**
	 * Интерфейс класса связи.
	 */
	@WebMethod
	String getInterfaceName()
		throws BGException;

	/**
	 * Базовый класс для новых классов связей.
	 */
	@WebMethod
	String getSuperclassName()
		throws BGException;

	/**
	 * Удаление скрипта (функции) с его резервными копиями.
	 */
	@WebMethod
	void deleteFunction( @WebParam(name = "id") int id )
		throws BGException;
}
