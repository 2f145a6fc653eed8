/*
 * Holds one user action expression row as plain fields: the component as a string id, the service
 * both by numeric id and by name, the operation, and the expression text. Setters store values
 * unchecked and return this for chaining.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import ru.seltevo.common.model.Id;

/**
 * Выражение права пользователя на операцию сервиса компонента (таблица
 * bgs_user_action_expression).
 */
public class ActionExpressionData
    extends Id
{
    private String componentId;

    private String title;

    /**
     * Kept alongside serviceName; nothing here checks that the two refer to the same service.
     */
    private int serviceId;

    private String serviceName;

    private String serviceOperation;

    private String serviceExpression;

    /**
     * Overridden only so setId returns ActionExpressionData and a chain can continue with the
     * setters below; the id itself is stored by Id.
     */
    @Override
    public ActionExpressionData setId( int id )
    {
        super.setId( id );
        return this;
    }

    public String getComponentId()
    {
        return componentId;
    }

    public ActionExpressionData setComponentId( String componentId )
    {
        this.componentId = componentId;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public ActionExpressionData setTitle( String title )
    {
        this.title = title;
        return this;
    }

    public int getServiceId()
    {
        return serviceId;
    }

    public ActionExpressionData setServiceId( int serviceId )
    {
        this.serviceId = serviceId;
        return this;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public ActionExpressionData setServiceName( String serviceName )
    {
        this.serviceName = serviceName;
        return this;
    }

    public String getServiceOperation()
    {
        return serviceOperation;
    }

    public ActionExpressionData setServiceOperation( String serviceOperation )
    {
        this.serviceOperation = serviceOperation;
        return this;
    }

    public String getServiceExpression()
    {
        return serviceExpression;
    }

    public ActionExpressionData setServiceExpression( String serviceExpression )
    {
        this.serviceExpression = serviceExpression;
        return this;
    }
}
