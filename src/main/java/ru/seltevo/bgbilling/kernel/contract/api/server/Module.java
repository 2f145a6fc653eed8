/*
 * Sets up the kernel contract module on server start and supplies its web menu. start() launches
 * the deferred-task worker, scheduler, template worker and limit-change worker. It registers
 * listeners for script saving, deferred tasks, contract comment updates and payments, starts the
 * event-script links, then preloads contracts into the runtime map. getWebMenuItems() reads menu
 * items from this module's WebMenu server extension and applies per-module title overrides.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server;

import seltevo.billing.server.ModuleBase;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.MenuItem;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractCommentUpdateEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.contract.limit.server.LimitChangeTaskWorker;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicCodeCompiler;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptSavingEvent;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.BGFutureTaskEvent;
import ru.seltevo.bgbilling.kernel.event.worker.BGFutureTaskWorker;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.enums.ComponentType;
import ru.seltevo.bgbilling.kernel.script.server.EventScriptManager;
import ru.seltevo.bgbilling.kernel.task.common.bean.BGFutureTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType;
import ru.seltevo.bgbilling.kernel.task.server.Scheduler;
import ru.seltevo.bgbilling.kernel.task.server.bean.BGFutureTaskDao;
import ru.seltevo.bgbilling.server.WebMenu;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.kernel.xsl.server.worker.XslPatterWorker;

/**
 * The server loads this subclass as the module's lifecycle entry point.
 */
public class Module
    extends ModuleBase
{

    @Override
    public String[] getServerPackages()
    {
        return null;

    }
    /**
     * Failures in the listeners and in the final prefetch are logged and not rethrown.
     */
    @Override
    public void start(Connection con, BGModule module)
        throws BGException
    {
        // Запускаем воркер отложенных задач
        new BGFutureTaskWorker().start();

        // Запускаем планировщик заданий
        new Scheduler().start();

        // Запускаем воркер генерации файлов по шаблонам
        new XslPatterWorker().start();

        // компилятор динамических классов
        EventProcessor.getInstance().addListener( new DynamicCodeCompiler(), ScriptSavingEvent.class );

        // Запускаем воркер задач изменения лимита
        new LimitChangeTaskWorker().start();

        // Связи событий со скриптами
        EventScriptManager.getInstance().start( con );

        // EventListener для BGFutureTaskEvent
        EventProcessor.getInstance().addListener(
            new EventListener<BGFutureTaskEvent>()
            {
                // Reloads the task by id from the database rather than trusting the event's copy;
                // an unknown id does nothing and commits nothing.
                public void notify( BGFutureTaskEvent event, EventListenerContext ctx )
                    throws BGException
                {
                    // Task reads and writes use their own pooled connection, committed after the
                    // task is marked executed. The status change runs on the ServerContext
                    // connection and is committed separately, before that.
                    try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
                    {
                        BGFutureTaskDao futureTaskDao = new BGFutureTaskDao( con );
                        int futureTaskId = event.getFutureTask().getId();

                        // The DAO's get result is cast because it returns a more general type.
                        BGFutureTask futureTask = (BGFutureTask)futureTaskDao.get( futureTaskId );

                        if(futureTask != null)
                        {
                            // выполняем задачу в зависимости от типа
                            switch (futureTask.getType())
                            {
                                // Contract status is the only handled type; tasks of other types
                                // perform no action but still get the status update and cleanup
                                // below.
                                case CONTRACT_STATUS ->
                                {
                                    // The task data holds the status as JSON; the change is
                                    // attributed to the user who created the task.
                                    ContractStatus contractStatus = ContractStatus.fromJson(new JSONObject(futureTask.getData()));
                                    contractStatus.setUserId(futureTask.getCreateUserId());
                                    // Получаем контекст
                                    ServerContext context = ServerContext.get();
                                    // Смена статуса
                                    context.newService(ContractStatusService.class, 0).contractStatusChange(contractStatus.getContractId(), contractStatus, false, true );
                                    // Фиксируем транзакцию
                                    context.commit();
                                }
                            }

                            // указываем, что задача выполнена
                            futureTaskDao.updateStatus(BGFutureTaskType.CONTRACT_STATUS, futureTaskId, BGFutureTaskStatus.EXECUTED);
                            // удаляем старые по периоду
                            futureTaskDao.deleteOld(BGFutureTaskType.CONTRACT_STATUS, Setup.getSetup().getModuleSetup(ctx.getModuleId()).getInt( "contract.status.task.period.days", 365));
                            // Commits the executed mark and the cleanup of tasks older than the
                            // module's contract.status.task.period.days setting (default 365). If
                            // an earlier step throws, the connection closes without this commit.
                            con.commit();
                        }
                    }
                    catch( Exception e )
                    {
                        // The error is only logged, so the event processor does not see the
                        // failure.
                        Module.this.logError( e );
                    }
                }
            }
            , BGFutureTaskEvent.class
        );


        // Contract comment updates are written asynchronously, so the event's sender does not wait
        // for the write.
        EventProcessor.getInstance().addListener(new EventListener<ContractCommentUpdateEvent>()
                                                 {
                                                     @Override
                                                     public void notify(ContractCommentUpdateEvent event, EventListenerContext ctx)
                                                             throws Exception
                                                     {
                                                         // записываем комментарий в базу данных вне транзакции в отдельном потоке
                                                         new Thread()
                                                         {
                                                             @Override
                                                             public void run()
                                                             {
                                                                 // Each event starts its own thread with its own
                                                                 // pooled connection and commit, independent of the
                                                                 // event's transaction.
                                                                 try( Connection con = Setup.getSetup().getDBConnectionFromPool();
                                                                      ContractDao contractDao = new ContractDao( con, 0 )
                                                                 )
                                                                 {
                                                                     // Only the contract id is passed; the DAO works out
                                                                     // what to write from it.
                                                                     contractDao.updateContractComment( event.getContractId() );
                                                                     con.commit();
                                                                 }
                                                                 catch( Exception e )
                                                                 {
                                                                     // Errors in the background thread are logged;
                                                                     // nothing reports them back to the event sender.
                                                                     Module.this.logError( e );
                                                                 }
                                                             }
                                                         }.start();
                                                     }
                                                 },
                ContractCommentUpdateEvent.class
        );

        // Новый платёж гасит понижения лимита договора клиентом
        EventProcessor.getInstance().addListener( ( event, ctx ) -> {
            // Only new payments count; edits of existing payments are ignored.
            if( !event.isEdit() )
            {
                // Uses the event context's connection, so the limit change joins the event's
                // transaction.
                new LimitManager( ctx.getConnection() ).clientPaymentEvent( event );
            }
        }, PaymentEvent.class );

        // Загружаем договоры в карту договоров сервера, дальше она следит за их изменениями по событиям
        try
        {
            // Done last, after all listeners exist, so the map can follow contract changes through
            // events.
            ContractRuntimeMap.getInstance().prefetch( new ConnectionSet( con ), 0 );
        }
        catch( Exception e )
        {
            logError( e );
        }
    }



    @Override
    public List<MenuItem> getWebMenuItems(Connection con, String module, int moduleId, boolean all)
            throws Exception
    {
        // Describes this module by its server package and name only to look up its declared server
        // extensions.
        BGInstalledModule kernel = new BGInstalledModule().setType(ComponentType.MODULE).setPackageServer(Module.class.getPackage().getName()).setName(module);
        List<MenuItem> list = new ArrayList<>();

        // Without a WebMenu extension the method returns an empty list.
        Element extension = kernel.getServerExtensionMap().get(WebMenu.class.getName());

        if(extension != null)
        {
            Setup setup = Setup.getSetup();
            // Module id 0 reads the global setup; any other id reads that module's setup.
            ParameterMap moduleSetup = moduleId == 0 ? setup : setup.getModuleSetup(moduleId);

            for (Element itemElement : XMLUtils.selectElements(extension, "item"))
            {
                // Each item's id also forms the setup key that overrides its title.
                int id = Utils.parseInt(itemElement.getAttribute("id"));

                // The title comes from setup key "web.menuItem" plus the id, falling back to the
                // titleDefault attribute; module falls back to the passed module name.
                MenuItem menuItem = new MenuItem().setId(id).setAction(itemElement.getAttribute("action"))
                        .setTitle(moduleSetup.get("web.menuItem" + id, itemElement.getAttribute("titleDefault")))
                        .setModule(XMLUtils.getAttribute(itemElement, "module", module)).setModuleId(moduleId)
                        .setIcon(itemElement.getAttribute("icon")).setDescription(itemElement.getAttribute("description"))
                        .setDefaultMenu(itemElement.getAttribute("defaultMenu"));

                // A title of "none" hides the item unless all items were requested.
                if (all || !"none".equals(menuItem.getTitle()))
                {
                    list.add(menuItem);
                }
            }
        }
        return list;
    }
}
