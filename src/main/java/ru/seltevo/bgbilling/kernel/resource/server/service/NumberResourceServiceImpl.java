/*
 * Records and clears a reservation date on a number resource. Both methods read the resource's use
 * history through NumberResourceUseManager and treat the last entry as the current use. They
 * change that entry, append a new one or drop it, then write the whole list back with
 * updateResourceUse. A use with a contract id above zero is always kept, while a use without one
 * exists here only for the reservation.
 */
package ru.seltevo.bgbilling.kernel.resource.server.service;

import seltevo.billing.server.admin.resource.bean.NumberResourceUse;
import seltevo.billing.server.admin.resource.bean.NumberResourceUseManager;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.resource.common.service.NumberResourceService;

/**
 * Класс сервиса для работы с ресурсами.
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.resource.common.service.NumberResourceService" )
public class NumberResourceServiceImpl
    extends AbstractService
    implements NumberResourceService
{
    /**
     * Установить время резервирования.
     *
     * @param resourceId код ресурса
     * @param comment комментарий
     * @param date время резервирования
     */
    @Override
    public void setReserveDate( int resourceId, Date date, String comment )
        throws BGException
    {
        // The manager is built from the connection and moduleId that AbstractService provides, so
        // both methods read and write through the same module.
        NumberResourceUseManager rm = new NumberResourceUseManager( getConnection(), moduleId );
        List<NumberResourceUse> useList = rm.getResourceUse( resourceId );
        NumberResourceUse numberResourceUse = null;
        // With no history, a fresh empty use is put into a new list so that the write at the end
        // still has one entry to save.
        if( useList == null || useList.size() == 0 )
        {
            useList = new ArrayList<NumberResourceUse>();
            numberResourceUse = new NumberResourceUse();
            useList.add( numberResourceUse );
        }
        else
        {
            // The last entry of the history is taken as the resource's current use.
            numberResourceUse = useList.get( useList.size() - 1 );
        }

        // A use bound to a contract with no reserve date is left untouched, and a separate entry
        // is appended for the reservation; e.g. a last use with contract id 15 and a null reserve
        // date yields a two-element list.
        if( numberResourceUse.getContractId() > 0 && numberResourceUse.getDateReserve() == null )
        {
            numberResourceUse = new NumberResourceUse();
            useList.add( numberResourceUse );
        }

        numberResourceUse.setResourceId( resourceId );
        // dateFrom and dateTo both get the current moment, while the requested time goes only into
        // the reserve date.
        numberResourceUse.setDateFrom( new Date() );
        numberResourceUse.setDateTo( new Date() );
        numberResourceUse.setDateReserve( date );
        // A null comment is stored as an empty string, and the user id is set only when a comment
        // is passed.
        if( comment == null )
        {
            numberResourceUse.setComment( "" );
        }
        else
        {
            numberResourceUse.setComment( comment );
            numberResourceUse.setUserId( this.userId );
        }

        // The full list, including earlier entries this method did not touch, is handed to the
        // manager.
        rm.updateResourceUse( resourceId, useList );
    }

    /**
     * Удалить время резервирования
     *
     * @param resourceId код ресурса
     */
    @Override
    public void removeReserveDate( int resourceId )
        throws BGException
    {
        NumberResourceUseManager rm = new NumberResourceUseManager( getConnection(), moduleId );
        List<NumberResourceUse> useList = rm.getResourceUse( resourceId );
        NumberResourceUse numberResourceUse = null;
        if( useList == null || useList.size() == 0 )
        {
            // Missing or empty history means nothing is reserved, which is reported as a message
            // exception.
            throw new BGMessageException( "Ресурс не зарезервирован" );
        }

        numberResourceUse = useList.get( useList.size() - 1 );
        // A use tied to a contract keeps its row with the reserve date and comment cleared.
        // Otherwise the entry existed only for the reservation and is removed from the list before
        // writing.
        if( numberResourceUse.getContractId() > 0 )
        {
            numberResourceUse.setDateReserve( null );
            numberResourceUse.setComment( null );
        }
        else
        {
            useList.remove( numberResourceUse );
        }

        rm.updateResourceUse( resourceId, useList );
    }
}
