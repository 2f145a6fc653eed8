package ru.seltevo.bgbilling.kernel.module.common.service;

import jakarta.activation.DataHandler;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlMimeType;
import jakarta.xml.ws.Holder;

import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;

/**
 * Модули и услуги: экземпляры модулей, установленные компоненты, пакеты клиента, установка
 * компонентов с сервера загрузки.
 */
@WebService
public interface ModuleService
{
    /**
     * Новый экземпляр установленного модуля module с названием title.
     *
     * @return код экземпляра
     */
    @WebMethod
    int moduleAdd( @WebParam(name = "module") String module, @WebParam(name = "title") String title )
        throws BGException;

    /**
     * Изменение названия экземпляра модуля.
     */
    @WebMethod
    void moduleUpdate( @WebParam(name = "module") BGModule module )
        throws BGException;

    /**
     * Удаление экземпляра модуля, у которого нет услуг.
     */
    @WebMethod
    void moduleDelete( @WebParam(name = "id") int id )
        throws BGException;

    @WebMethod
    List<BGModule> moduleList()
        throws BGException;

    /**
     * Экземпляры установленного модуля с именем name.
     */
    @WebMethod
    List<BGModule> moduleByNameList( @WebParam(name = "name") String name )
        throws BGException;

    @WebMethod
    List<BGInstalledModule> installedModuleList()
        throws BGException;

    @WebMethod
    List<BGInstalledModule> installedPluginList()
        throws BGException;

    /**
     * Коды модулей договора.
     */
    @WebMethod
    Set<Integer> contractModuleIds( @WebParam(name = "contractId") int contractId )
        throws BGException;

    @WebMethod
    List<BGModule> contractModules( @WebParam(name = "contractId") int contractId )
        throws BGException;

    /**
     * Пакеты клиента установленных компонентов: название, имя пакета и сборка.
     */
    @WebMethod
    List<BGInstalledModule> installedClientModuleList()
        throws BGException;

    /**
     * Пакет клиента name: zip-архив его jar-файлов.
     */
    @WebMethod
    void installedClientModulePacketGet( @WebParam(name = "name") String name,
                                         @WebParam(name = "result", mode = WebParam.Mode.OUT) @XmlMimeType("application/octet-stream") Holder<DataHandler> result )
        throws BGException;

    /**
     * Загрузка архива компонента zipName с сервера загрузки и распаковка его в каталог биллинга.
     */
    @WebMethod
    void componentInstall( @WebParam(name = "zipName") String zipName )
        throws BGException;

    /**
     * Удаление установленного компонента, у которого нет экземпляров.
     */
    @WebMethod
    void componentUninstall( @WebParam(name = "name") String name )
        throws BGException;

    /**
     * Строки списка компонентов сервера загрузки, которые ещё не установлены.
     */
    @WebMethod
    List<String> componentAvailable()
        throws BGException;

    /**
     * Повторная установка компонента с кодом id при следующем запуске сервера.
     */
    @WebMethod
    void componentReinstall( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * Услуги экземпляра модуля.
     */
    @WebMethod
    List<Service> moduleServiceList( @WebParam(name = "moduleId") int moduleId )
        throws BGException;

    /**
     * Используемые услуги экземпляра модуля.
     */
    @WebMethod
    List<Service> moduleUsedServiceList( @WebParam(name = "moduleId") int moduleId )
        throws BGException;

    /**
     * Услуги модуля moduleId, при moduleId &lt;= 0 - все услуги.
     */
    @WebMethod
    List<Service> serviceList( @WebParam(name = "moduleId") int moduleId )
        throws BGException;

    /**
     * serviceId travels as the SOAP part named serviceId.
     */
    @WebMethod
    Service serviceGet( @WebParam(name = "serviceId") int serviceId )
        throws BGException;

    /**
     * Сохранение услуги; услуга с кодом &lt;= 0 - новая.
     *
     * @return код услуги
     */
    @WebMethod
    int serviceUpdate( @WebParam(name = "service") Service service )
        throws BGException;

    /**
     * id is the code serviceUpdate returns.
     */
    @WebMethod
    void serviceDelete( @WebParam(name = "id") int id )
        throws BGException;
}
