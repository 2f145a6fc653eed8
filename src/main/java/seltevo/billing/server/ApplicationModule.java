package seltevo.billing.server;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ModuleEntity;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

/**
 * Модуль биллинга на сервере: класс "пакет сервера модуля".Module. Сервер создаёт его для каждого
 * экземпляра модуля и вызывает {@link #start(Connection, BGModule)} при запуске.
 */
public interface ApplicationModule
{
    /**
     * Пакеты серверной части модуля.
     */
    public String[] getServerPackages();

    /**
     * Запуск экземпляра модуля при старте сервера: обработчики событий, фоновые задачи.
     */
    public void start( Connection con, BGModule module )
        throws Exception;

    /**
     * Данные договора cid в модуле mid для выгрузки договора в XML.
     */
    public void serializeContract( Connection con, int cid, int mid, XMLStreamWriter writer, boolean single )
        throws Exception;

    /**
     * Состояние договора cid в модуле moduleId для карточки договора.
     */
    public String getStatus( Connection con, int moduleId, int cid )
        throws BGException;

    /**
     * Действие модуля по событию.
     */
    public void moduleAction( ServerContext ctx, int moduleId, Event event )
        throws Exception;

    /**
     * Сущности модуля, привязанные к объекту договора object.
     */
    public List<ModuleEntity> getObjectEntities( Connection con, int moduleId, int object )
        throws Exception;

    /**
     * Блокировка услуг договора сейчас (при недостатке средств).
     */
    public void lockServiceNow( Connection con, int processId, ContractRuntime contract, BigDecimal balance, BigDecimal limit, boolean simulate )
        throws BGException;

    /**
     * Блокировка услуг договора.
     */
    public void lockService( Connection con, int processId, ContractRuntime contract, BigDecimal balance, BigDecimal limit, boolean simulate )
        throws BGException;

    /**
     * Разблокировка услуг договора.
     */
    public void unlockService( Connection con, int processId, ContractRuntime contract, BigDecimal balance, BigDecimal limit, boolean simulate )
        throws BGException;

    /**
     * Разблокировка услуг договора сейчас.
     */
    public void unlockServiceNow( Connection con, int processId, ContractRuntime contract, BigDecimal balance, BigDecimal limit, boolean simulate )
        throws BGException;

    /**
     * Ресурсы модуля для развёртывания.
     */
    public List<URL> getDeployment();
}
