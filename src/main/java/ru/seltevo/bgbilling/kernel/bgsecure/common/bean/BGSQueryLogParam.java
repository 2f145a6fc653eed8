package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

/**
 * Условия выборки лога действий пользователей: пользователь (0 - все) и часть названия действия
 * (пусто - все).
 */
public class BGSQueryLogParam
{
    /**
     * 0 selects every user.
     */
    private int userId;

    /**
     * Null or empty selects every action.
     */
    private String action;

    public int getUserId()
    {
        return userId;
    }

    public BGSQueryLogParam setUserId( int userId )
    {
        this.userId = userId;
        return this;
    }

    public String getAction()
    {
        return action;
    }

    public BGSQueryLogParam setAction( String action )
    {
        this.action = action;
        return this;
    }
}
