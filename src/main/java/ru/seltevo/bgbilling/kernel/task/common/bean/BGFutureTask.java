/*
 * Holds a deferred task on one entity, to be executed after startTime. Every setter returns this
 * so calls can be chained. The type decides how the data string is read. Status follows the
 * BGFutureTaskStatus codes, and the entity is identified by its type and id.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import java.time.LocalDateTime;

import ru.seltevo.bgbilling.common.bean.emuns.BGEntityType;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.bean.enums.BGFutureTaskType;
import ru.seltevo.common.model.Id;

/**
 * Отложенная задача над сущностью (строка таблицы task_future), исполняется после startTime.
 */
public class BGFutureTask
    extends Id
{
    private LocalDateTime startTime;

    private int moduleId;

    /**
     * Decides the format of `data`. For CONTRACT_STATUS, `data` holds a contract status as JSON.
     */
    private BGFutureTaskType type;

    /**
     * Only WAITING, EXECUTED and CANCEL describe a stored task. ALL is used only as a filter
     * value.
     */
    private BGFutureTaskStatus status;

    /**
     * Together with entityId, identifies the entity the task acts on.
     */
    private BGEntityType entityType;

    private int entityId;

    /**
     * Данные задачи, формат зависит от типа.
     */
    private String data;

    /**
     * Creation time, stored together with the id of the creating user.
     */
    private LocalDateTime createTime;

    private int createUserId;

    /**
     * Overridden only to return BGFutureTask, so a chain of setters can begin with setId.
     */
    @Override
    public BGFutureTask setId( int id )
    {
        super.setId( id );
        return this;
    }

    public LocalDateTime getStartTime()
    {
        return startTime;
    }

    public BGFutureTask setStartTime( LocalDateTime startTime )
    {
        this.startTime = startTime;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public BGFutureTask setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public BGFutureTaskType getType()
    {
        return type;
    }

    public BGFutureTask setType( BGFutureTaskType type )
    {
        this.type = type;
        return this;
    }

    public BGFutureTaskStatus getStatus()
    {
        return status;
    }

    public BGFutureTask setStatus( BGFutureTaskStatus status )
    {
        this.status = status;
        return this;
    }

    public BGEntityType getEntityType()
    {
        return entityType;
    }

    public BGFutureTask setEntityType( BGEntityType entityType )
    {
        this.entityType = entityType;
        return this;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public BGFutureTask setEntityId( int entityId )
    {
        this.entityId = entityId;
        return this;
    }

    public String getData()
    {
        return data;
    }

    public BGFutureTask setData( String data )
    {
        this.data = data;
        return this;
    }

    public LocalDateTime getCreateTime()
    {
        return createTime;
    }

    public BGFutureTask setCreateTime( LocalDateTime createTime )
    {
        this.createTime = createTime;
        return this;
    }

    public int getCreateUserId()
    {
        return createUserId;
    }

    public BGFutureTask setCreateUserId( int createUserId )
    {
        this.createUserId = createUserId;
        return this;
    }
}
