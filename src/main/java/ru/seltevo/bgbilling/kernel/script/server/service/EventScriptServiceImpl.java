/*
 * Serves the web-service calls that list event types and scripts and that read, save and delete
 * the links binding events to script classes. Each method opens a DAO or manager on the call's
 * connection. Link saves and deletes, and function deletion, publish an event through
 * EventProcessor once the database work has succeeded. Event type lists are returned with titles
 * prefixed by their owning module or plugin name. Link fields are checked before any database
 * access.
 */
package ru.seltevo.bgbilling.kernel.script.server.service;

import seltevo.billing.server.script.bean.FunctionManager;
import seltevo.billing.server.script.bean.ScriptManager;

import jakarta.jws.WebService;

import java.sql.Connection;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventScriptLink;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.bgbilling.kernel.script.common.enums.ScriptType;
import ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService;
import ru.seltevo.bgbilling.kernel.script.server.dao.EventScriptLinkDao;
import ru.seltevo.bgbilling.kernel.script.server.dao.EventTypeDao;
import ru.seltevo.bgbilling.kernel.script.server.dao.ScriptBackupDao;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScript;
import ru.seltevo.bgbilling.kernel.script.server.dev.EventScriptBase;
import ru.seltevo.bgbilling.kernel.script.server.event.EventScriptLinkDeletedEvent;
import ru.seltevo.bgbilling.kernel.script.server.event.EventScriptLinkModifiedEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;

/**
 * Exposed as a JAX-WS endpoint whose operations and contract come from the named
 * EventScriptService interface.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.script.common.service.EventScriptService")
public class EventScriptServiceImpl
    extends AbstractService
    implements EventScriptService
{
    @Override
    public List<EventType> getEventTypeList(int moduleId, boolean onlyNew) throws BGException
    {
        // One DAO serves both the load and the optional filter.
        EventTypeDao eventTypeManager = new EventTypeDao(getConnection());
        List<EventType> result = eventTypeManager.getEventTypeList(moduleId);

        if (onlyNew) {
            // Filtering runs before fillTitles, so only the kept types get their titles rewritten.
            result = eventTypeManager.filterNewEvents(result);
        }

        // fillTitles changes the returned EventType objects in place rather than building copies.
        fillTitles(result);
        return result;
    }

    @Override
    public List<IdTitle> getScriptList()
       throws BGException
    {
        // Each script is reduced to its id and title; Stream.toList gives an unmodifiable list.
        return new ScriptManager(getConnection()).getScriptList().stream().map(f -> new IdTitle(f.getId(), f.getTitle())).toList();
    }

    @Override
	public List<EventScriptLink> getEventLinksByScript(int scriptId)
		throws BGException
	{
    	// Any value from -1 upward passes; for example, -2 throws BGIllegalArgumentException
    	// before a connection is used.
    	if (scriptId < -1) {
    		throw new BGIllegalArgumentException();
    	}

		return tryReturn(() ->
			new ru.seltevo.bgbilling.kernel.script.server.dao.EventScriptLinkDao(getConnection()).getScriptLinkListByScript(scriptId));
	}

    @Override
	public void updateEventScriptLink(EventScriptLink link)
    		throws BGException
    {
        // Checks run in this order: class name, then event key, then title. The first failure
        // throws its message and nothing is written. A class name equal to NO_SELECT counts as
        // missing.
        if (Utils.isBlankString(link.getClassName()) || EventScriptService.NO_SELECT.equals(link.getClassName()))
            throw new BGMessageException("Не указано имя класса.");

        if (Utils.isBlankString(link.getEventKey()))
            throw new BGMessageException("Не указано событие.");

        if (Utils.isBlankString(link.getTitle()))
            throw new BGMessageException("Не указано имя скрипта.");

        tryCall(() -> {
            new ru.seltevo.bgbilling.kernel.script.server.dao.EventScriptLinkDao(getConnection()).update(link);
            // Publishing follows the update inside the same tryCall, so a failed update publishes
            // no event.
            EventProcessor.getInstance().publish(new EventScriptLinkModifiedEvent(link));
        });
    }

    @Override
    public EventScriptLink getEventScriptLink(int id)
    		throws BGException
    {
    	return tryReturn(() -> new EventScriptLinkDao(getConnection()).get(id));
    }

    @Override
    public void deleteEventScriptLink(int id) throws BGException
    {
        tryCall(() -> {
            new EventScriptLinkDao(getConnection()).delete(id);
            // As with updates, the deleted event is published only if the DAO delete returned
            // without throwing.
            EventProcessor.getInstance().publish(new EventScriptLinkDeletedEvent(id));
        });
    }

    /**
     * Prefixes each title with its owner's name. Module id "0" is left unchanged. An id starting
     * with "p" names a plugin; for example, "p12" looks up plugin UID 12. Any other id is parsed
     * as a module id. If the lookup returns null, the title is kept as is.
     */
    private void fillTitles(List<EventType> types)
    {
        for (EventType eventType : types) {
            String title = eventType.getTitle();
            String moduleId = eventType.getModuleId();

            if (!moduleId.equals("0")) {
                if (moduleId.startsWith("p")) {
                    int pluginUid = Utils.parseInt(moduleId.substring(1));
                    BGPluginServer plugin = BGPluginManagerServer.getManager().getPluginByUID(pluginUid);

                    if (plugin != null)
                        title = "Плагин " + plugin.getName() + " => " + title;
                } else {
                    BGModule module = ModuleCache.getInstance().getModule(Utils.parseInt(moduleId));

                    if (module != null)
                        title = "Модуль " + module.getTitle() + " => " + title;
                }
            }

            // Set on every entry, including those whose title was not prefixed.
            eventType.setTitle(title);
        }
    }

    @Override
    public List<EventType> getEventTypesByEventId(String eventId) throws BGException
    {
        return new EventTypeDao(getConnection()).getEventTypesByEventId(eventId);
    }

    @Override
    public List<EventScriptLink> getEventLinks() throws BGException
    {
    	return tryReturn(() -> new ru.seltevo.bgbilling.kernel.script.server.dao.EventScriptLinkDao(getConnection()).getScriptLinkList());
    }

    @Override
    public String getInterfaceName()
    {
        // Taken from the class literal, so the returned name follows any rename or move of the
        // interface.
        return EventScript.class.getName();
    }

    @Override
    public String getSuperclassName()
    {
        return EventScriptBase.class.getName();
    }

    @Override
    public void deleteFunction(int id)
        throws BGException
    {
        tryCall(() -> {
            // Both deletions share one connection and one commit, so backups and the function are
            // removed together; the modified event fires only after the commit. The connection is
            // the call's and stays open: the call returns it to the pool when it ends.
            Connection con = getConnection();
            new ScriptBackupDao(con).deleteBackups(id, ScriptType.FUNCTION);
            new FunctionManager(con).deleteFunction(id);
            con.commit();
            EventProcessor.getInstance().publish(new ScriptFunctionModifiedEvent(id));
        });
    }
}
