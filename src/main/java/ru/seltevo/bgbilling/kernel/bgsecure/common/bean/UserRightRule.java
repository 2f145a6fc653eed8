/*
 * Holds one rule of a right group: the id of the group that owns it, plus the user-group ids and
 * user ids it covers. UserRightRuleDao fills and saves it, and UserService passes it in and out.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Правило группы прав: группы пользователей и пользователи, которым оно даёт право.
 */
public class UserRightRule
    extends IdTitle
{
    private int rightGroupId;

    /**
     * Both id lists start empty, so a new rule has no nulls. The setters keep the caller's own
     * list, so later changes to that list show up here.
     */
    private List<Integer> groupIds = new ArrayList<>();

    private List<Integer> userIds = new ArrayList<>();

    @Override
    public UserRightRule setId( int id )
    {
        super.setId( id );
        return this;
    }

    @Override
    public UserRightRule setTitle( String title )
    {
        super.setTitle( title );
        return this;
    }

    public int getRightGroupId()
    {
        return rightGroupId;
    }

    public UserRightRule setRightGroupId( int rightGroupId )
    {
        this.rightGroupId = rightGroupId;
        return this;
    }

    public List<Integer> getGroupIds()
    {
        return groupIds;
    }

    public UserRightRule setGroupIds( List<Integer> groupIds )
    {
        this.groupIds = groupIds;
        return this;
    }

    public List<Integer> getUserIds()
    {
        return userIds;
    }

    public UserRightRule setUserIds( List<Integer> userIds )
    {
        this.userIds = userIds;
        return this;
    }
}
