/*
 * Exposes range maps and their items as a web service. Each method validates its ids and arguments
 * and then delegates to RangeMapDao. Most operations use one DAO that init builds on the service
 * connection. Import and export instead each open their own DAO in try-with-resources, which is
 * closed when the call ends. Export encodes the text as cp1251 and returns it through the Holder
 * as a CSV attachment.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.service;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlMimeType;
import jakarta.xml.ws.Holder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.RangeMapDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.common.Utils;

/**
 * Реализация сервиса справочников зон телефонии
 *
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService")
public class RangeMapServiceImpl
    extends AbstractService
    implements RangeMapService
{
    /**
     * Shared DAO, assigned only in init, so every method that uses it depends on init having run
     * after construction.
     */
    private RangeMapDao rangeMapDao;

    @PostConstruct
    protected void init()
    {
        rangeMapDao = new RangeMapDao(getConnection(), moduleId);
    }

    @Override
    public List<RangeMap> rangeMapList(String order)
        throws BGException
    {
        return rangeMapDao.list(order);
    }

    @Override
    public RangeMap rangeMapGet(int id)
        throws BGException
    {
        // A non-positive id is rejected before any database access.
        if (id <= 0)
        {
            throw new BGIllegalArgumentException();
        }
        return (RangeMap)rangeMapDao.get(id);
    }

    @Override
    public void rangeMapUpdate(RangeMap rangeMap)
        throws BGException
    {
        tryCall(() -> rangeMapDao.update(rangeMap));
    }

    @Override
    public void rangeMapDelete(int id)
        throws BGException
    {
        if (id <= 0)
        {
            throw new BGIllegalArgumentException();
        }
        tryCall(() -> rangeMapDao.delete(id));
    }

    @Override
    public List<RangeMapItem> rangeMapItemList(int id, Date date)
        throws BGException
    {
        if (id <= 0)
        {
            throw new BGIllegalArgumentException();
        }
        return tryReturn(() -> rangeMapDao.listItems(id, date));
    }

    @Override
    public int rangeMapItemUpdate(int rangeMapId, RangeMapItem item)
        throws BGException
    {
        // Both bounds must be non-blank and the map id positive. The item's own id is not checked:
        // a positive id updates the item and any other id inserts it.
        if (rangeMapId <= 0 || Utils.isBlankString(item.getRangeFrom()) || Utils.isBlankString(item.getRangeTo()))
        {
            throw new BGIllegalArgumentException();
        }
        return tryReturn(() ->
        {
            rangeMapDao.updateItem(rangeMapId, item);
            // For an inserted item the DAO has written the new id into it.
            return item.getId();
        });
    }

    @Override
    public void rangeMapItemDelete(int rangeMapId, int id)
        throws BGException
    {
        // Bad ids here raise BGMessageException with a fixed message, not
        // BGIllegalArgumentException.
        if (rangeMapId <= 0 || id <=0)
        {
            throw new BGMessageException("Ошибка параметра запроса!");
        }
        rangeMapDao.deleteItem(rangeMapId, id);
    }

    @Override
    public void rangeMapImport(int rangeMapId, boolean update, String prefix, String data)
        throws BGException
    {
        // Blank data is rejected, so importMap always receives some text to split.
        if (rangeMapId <= 0 || Utils.isBlankString(data))
        {
            throw new BGMessageException("Ошибка параметра запроса!");
        }
        // This local DAO hides the field and is closed when the import finishes.
        try (RangeMapDao rangeMapDao = new RangeMapDao(getConnection(), moduleId))
        {
            rangeMapDao.importMap(rangeMapId, data, prefix, update);
        }
    }

    @Override
    public void rangeMapExport(int rangeMapId, String code,
                               @XmlMimeType("application/octet-stream") Holder<DataHandler> data)
        throws BGException
    {
        if( rangeMapId <= 0 )
        {
            throw new BGMessageException("Ошибка параметра запроса!");
        }
        tryCall(() ->
        {
            try (RangeMapDao rangeMapDao = new RangeMapDao(getConnection(), moduleId))
            {
                // getBytes with a charset name replaces characters that cp1251 cannot encode with
                // that charset's replacement byte.
                final byte[] result = rangeMapDao.exportMap(rangeMapId).getBytes("cp1251");
                // The data source holds the fixed byte array. Each getInputStream call returns a
                // new stream over the same bytes, so the content can be read more than once.
                data.value = new DataHandler(new DataSource()
                {
                    @Override
                    public String getContentType()
                    {
                        return "text/csv";
                    }

                    @Override
                    public InputStream getInputStream() throws IOException
                    {
                        return new ByteArrayInputStream(result);
                    }

                    @Override
                    public String getName()
                    {
                        return "ranges";
                    }

                    @Override
                    public OutputStream getOutputStream() throws IOException
                    {
                        return null;
                    }
                });
            }
        });
    }
}
