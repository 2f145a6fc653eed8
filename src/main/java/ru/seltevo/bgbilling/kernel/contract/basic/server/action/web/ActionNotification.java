/*
 * Notification pages for the current contract: the page shell, the list of its notifications, a
 * single notification that is marked read when opened, and deletion followed by a fresh list. A
 * notification is shown or deleted only when its contract id equals the action's contractId; other
 * ids are silently ignored.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.plugins.notification.common.bean.ContractNotification;
import ru.seltevo.bgbilling.plugins.notification.server.dao.ContractNotificationDao;

public class ActionNotification
    extends AbstractAction
{

    public ActionNotification()
    {
        super( "contract" );
    }

    @Override
    public void execute()
                    throws Exception
    {
        setResultParam( "pageTitle", getPageTitle( 2, moduleName ) );
        setResultParam( "jspPage", "contract/notification.jsp" );
    }

    public void list()
                    throws Exception
    {
        ContractNotificationDao contractNotificationDao = new ContractNotificationDao( con );
        setResultParam( "notificationList", contractNotificationDao.list( contractId ) );

        requestDispatcher( moduleName, "notification_list" );
    }

    public void notification()
                    throws Exception
    {
        // -1 means no id was sent; the lookup is then skipped and the view gets no
        // contractNotification parameter.
        int id = req.getInt( "id", -1 );
        ContractNotificationDao contractNotificationDao = new ContractNotificationDao( con );
        if( id != -1 )
        {
            ContractNotification contractNotification = contractNotificationDao.get( id );

            // The raw id is set first and replaced by the object only when it exists and belongs
            // to this contract, so the view receives a number for a missing or foreign
            // notification.
            setResultParam( "contractNotification", id );
            if( contractNotification != null && contractNotification.getContractId() == contractId )
            {
                setResultParam( "contractNotification", contractNotification );
                // Opening an unread notification persists read=true; an already read one causes no
                // update.
                if( !contractNotification.isRead() )
                {
                    contractNotification.setRead( true );
                    contractNotificationDao.update( contractNotification );
                }
            }
        }

        requestDispatcher( moduleName, "notification_item" );
    }

    public void delete()
                    throws Exception
    {
        ContractNotificationDao contractNotificationDao = new ContractNotificationDao( con );
        int id = req.getInt( "id", -1 );
        // The lookup runs even for id -1.
        ContractNotification contractNotification = contractNotificationDao.get( id );
        if( contractNotification != null && contractNotification.getContractId() == contractId )
        {
            contractNotificationDao.delete( id );
        }

        // Reuses list() so the response is the refreshed list.
        list();
    }
}
