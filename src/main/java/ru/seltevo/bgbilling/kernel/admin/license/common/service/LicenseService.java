package ru.seltevo.bgbilling.kernel.admin.license.common.service;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseData;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseDataDTO;
import ru.seltevo.bgbilling.kernel.admin.license.common.bean.LicenseItemData;

/**
 * Лицензии: файл лицензии сервера, лицензии в БД и на сервере лицензий, действующие позиции,
 * сведения о сервере.
 */
@WebService
public interface LicenseService
{
    /**
     * Читает файл лицензии и список лицензий сервера лицензий.
     */
    @WebMethod
    void init()
        throws BGException;

    /**
     * Лицензии из БД, с сервера лицензий и из файла, от новых к старым.
     */
    @WebMethod
    List<LicenseDataDTO> licenseDataList()
        throws BGException;

    /**
     * Лицензия из БД, а если её там нет - с сервера лицензий.
     */
    @WebMethod
    LicenseData licenseDataGet( @WebParam(name = "licenseId") int licenseId )
        throws BGException;

    /**
     * Загружает лицензию с сервера лицензий и сохраняет её в БД неактивной.
     */
    @WebMethod
    LicenseData licenseDataLoad( @WebParam(name = "licenseId") int licenseId )
        throws BGException;

    @WebMethod
    void licenseDataDelete( @WebParam(name = "licenseId") int licenseId )
        throws BGException;

    /**
     * Делает лицензию действующей: записывает её в файл лицензии сервера.
     */
    @WebMethod
    void licenseDataActivate( @WebParam(name = "licenseId") int licenseId )
        throws BGException;

    /**
     * Позиции действующей лицензии.
     */
    @WebMethod
    List<LicenseItemData> currentLicenseList()
        throws BGException;

    /**
     * Сведения о сервере, клиенте и модулях (JSON).
     */
    @WebMethod
    String aboutGet()
        throws BGException;
}
