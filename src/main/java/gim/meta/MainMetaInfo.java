/*
 * Holds a graphical object's meta info: a string object id, an integer group id and an optional
 * group boundary, together with the GiType enum that classifies objects by integer code. getLinkId
 * here always returns DEFAULT_LINK_ID, which is 0. clone builds a new instance through the
 * three-argument constructor, so the copy shares the same Boundary reference instead of getting
 * its own.
 */
package gim.meta;

import gim.core.Boundary;

import java.io.Serializable;

public class MainMetaInfo implements Serializable
{
    public enum GiType
    {
        // default value
        NULL(0),

        OBJECT(1),

        DEFAULT_DESCRIPTION(2),

        DESCRIPTION(3),

        PRIMITIVE(4),

        MAP_ONLY_DESCRIPTION(5);

        private int value;

        GiType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Maps stored integers back to constants: 0 to 5 give the matching constant, -1 gives
         * null, and any other value, for example 7, falls back to NULL instead of failing.
         */
        public static GiType fromInt(int value)
        {
            switch(value)
            {
                case 0: return NULL;
                case 1: return OBJECT;
                case 2: return DEFAULT_DESCRIPTION;
                case 3: return DESCRIPTION;
                case 4: return PRIMITIVE;
                case 5: return MAP_ONLY_DESCRIPTION;
                case -1: return null;
                default: return NULL;
            }
        }
    }

    public final static int DEFAULT_LINK_ID = 0;

    private String objectId;
    private int groupId;
    private Boundary groupBoundary;

    /**
     * Leaves objectId and groupBoundary null and groupId at 0.
     */
    public MainMetaInfo()
    {}

    public MainMetaInfo( String objectIdentifier, int groupIdentifier )
    {
        objectId = objectIdentifier;
        groupId = groupIdentifier;
        groupBoundary = null;
    }

    public MainMetaInfo( String objectIdentifier, int groupIdentifier, Boundary groupBoundaryBox )
    {
        objectId = objectIdentifier;
        groupId = groupIdentifier;
        groupBoundary = groupBoundaryBox;
    }

    public String getObjectId()
    {
        return objectId;
    }

    public void setObjectId( String newObjectId )
    {
        objectId = newObjectId;
    };

    public void setGroupId( int newGroupId )
    {
        groupId = newGroupId;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public Boundary getGroupBoundary()
    {
        return groupBoundary;
    }

    public int getLinkId()
    {
        return DEFAULT_LINK_ID;
    }

    @Override
    public MainMetaInfo clone()
    {
        MainMetaInfo newObjInf = new MainMetaInfo( getObjectId(), getGroupId(), getGroupBoundary() );
        return newObjInf;
    }
}
