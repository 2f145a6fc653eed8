/*
 * Describes one task of a package. The class name, module or plugin, priority, params and comment
 * are converted to and from a JSON array. fromJSONArray and toJSONArray use the same six keys.
 * taskStatus and title are not stored, so they are null after a round trip. Setters return this
 * for chaining.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Задача пакетного планового задания: класс задачи, модуль или плагин, в котором она
 * исполняется, приоритет и параметры. Список задач задания хранится JSON-массивом
 * (scheduled_tasks.dependent_tasks).
 */
public class DependentTask
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The class that SchedulerUtils.checkExistModule tries to load before the task can run.
     */
    private String className;

    /**
     * true - moduleId является кодом плагина.
     */
    private boolean plugin;

    /**
     * Means a module instance or a plugin code, depending on `plugin`. Id 0 with plugin false
     * means the kernel.
     */
    private int moduleId;

    /**
     * Zero means the package's priority. Otherwise the value is one of 1, 5 or 10, matching the
     * panel's choices.
     */
    private int priority;

    /**
     * Not written to JSON, so it is null in tasks that come from fromJSONArray.
     */
    private TaskStatus taskStatus;

    private String params;

    private String comment;

    /**
     * Описание класса задачи, в JSON не хранится.
     */
    private String title;

    /**
     * Разбирает JSON-массив задач; каждый элемент - объект с ключами className, plugin, moduleId,
     * priority, params, comment. Возвращает изменяемый список.
     */
    public static List<DependentTask> fromJSONArray( JSONArray array )
    {
        // Missing keys get defaults: null for strings, false for plugin and 0 for numbers. For
        // example, {"className":"a.B"} gives plugin false, moduleId 0, priority 0 and null params.
        // An element that is not an object makes getJSONObject throw a JSONException.
        List<DependentTask> result = new ArrayList<>();
        for( int i = 0; i < array.length(); i++ )
        {
            JSONObject json = array.getJSONObject( i );
            result.add( new DependentTask()
                .setClassName( json.optString( "className", null ) )
                .setPlugin( json.optBoolean( "plugin" ) )
                .setModuleId( json.optInt( "moduleId" ) )
                .setPriority( json.optInt( "priority" ) )
                .setParams( json.optString( "params", null ) )
                .setComment( json.optString( "comment", null ) ) );
        }
        return result;
    }

    /**
     * JSON-массив задач с ключами, которые читает {@link #fromJSONArray(JSONArray)}.
     */
    public static JSONArray toJSONArray( List<DependentTask> tasks )
    {
        // With org.json, putting a null value leaves the key out. Null params or comment are
        // therefore omitted and come back as null. The list must not be null.
        JSONArray result = new JSONArray();
        for( DependentTask task : tasks )
        {
            result.put( new JSONObject()
                .put( "className", task.className )
                .put( "plugin", task.plugin )
                .put( "moduleId", task.moduleId )
                .put( "priority", task.priority )
                .put( "params", task.params )
                .put( "comment", task.comment ) );
        }
        return result;
    }

    public String getClassName()
    {
        return className;
    }

    public DependentTask setClassName( String className )
    {
        this.className = className;
        return this;
    }

    public boolean isPlugin()
    {
        return plugin;
    }

    public DependentTask setPlugin( boolean plugin )
    {
        this.plugin = plugin;
        return this;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public DependentTask setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
        return this;
    }

    public int getPriority()
    {
        return priority;
    }

    public DependentTask setPriority( int priority )
    {
        this.priority = priority;
        return this;
    }

    public TaskStatus getTaskStatus()
    {
        return taskStatus;
    }

    public DependentTask setTaskStatus( TaskStatus taskStatus )
    {
        this.taskStatus = taskStatus;
        return this;
    }

    public String getParams()
    {
        return params;
    }

    public DependentTask setParams( String params )
    {
        this.params = params;
        return this;
    }

    public String getComment()
    {
        return comment;
    }

    public DependentTask setComment( String comment )
    {
        this.comment = comment;
        return this;
    }

    public String getTitle()
    {
        return title;
    }

    public DependentTask setTitle( String title )
    {
        this.title = title;
        return this;
    }
}
