package ru.seltevo.bgbilling.kernel.base.phone.common.service;

import jakarta.activation.DataHandler;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlMimeType;
import jakarta.xml.ws.Holder;

import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;

/**
 * Справочники диапазонов номеров модуля телефонии: справочники, их диапазоны, импорт и экспорт.
 */
@WebService
public interface RangeMapService
{
    /**
     * Справочники в порядке order ("id" и/или "title", можно с asc/desc; иначе - по названию).
     */
    @WebMethod
    List<RangeMap> rangeMapList( @WebParam(name = "order") String order )
        throws BGException;

    /**
     * One range reference book by its code. Failures come back as BGException.
     */
    @WebMethod
    RangeMap rangeMapGet( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * Записывает справочник; с кодом 0 и меньше создаёт новый.
     */
    @WebMethod
    void rangeMapUpdate( @WebParam(name = "rangeMap") RangeMap rangeMap )
        throws BGException;

    /**
     * Deletes the reference book with code id.
     */
    @WebMethod
    void rangeMapDelete( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * Диапазоны справочника id, действующие на дату date (null - все).
     */
    @WebMethod
    List<RangeMapItem> rangeMapItemList( @WebParam(name = "id") int id, @WebParam(name = "date") Date date )
        throws BGException;

    /**
     * Записывает диапазон справочника; с кодом 0 и меньше создаёт новый.
     *
     * @return код диапазона
     */
    @WebMethod
    int rangeMapItemUpdate( @WebParam(name = "rangeMapId") int rangeMapId, @WebParam(name = "item") RangeMapItem item )
        throws BGException;

    /**
     * Deletes range id from the reference book rangeMapId.
     */
    @WebMethod
    void rangeMapItemDelete( @WebParam(name = "rangeMapId") int rangeMapId, @WebParam(name = "id") int id )
        throws BGException;

    /**
     * Загружает диапазоны из текста data (строка на диапазон, колонки через табуляцию), с
     * префиксом prefix перед границами; без update прежние диапазоны справочника удаляются.
     */
    @WebMethod
    void rangeMapImport( @WebParam(name = "rangeMapId") int rangeMapId, @WebParam(name = "update") boolean update,
                         @WebParam(name = "prefix") String prefix, @WebParam(name = "data") String data )
        throws BGException;

    /**
     * Диапазоны справочника текстом в cp1251, в колонках импорта.
     */
    @WebMethod
    void rangeMapExport( @WebParam(name = "rangeMapId") int rangeMapId, @WebParam(name = "code") String code,
                         @WebParam(name = "data", mode = WebParam.Mode.OUT) @XmlMimeType("application/octet-stream") Holder<DataHandler> data )
        throws BGException;
}
