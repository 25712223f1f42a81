/*
 * Request for creating a group: public fields hold the member list and group settings, each with a
 * default set at construction, and getMsgCode returns the fixed code 0x1300 for this type.
 */
package com.huawei.imsdk.msg.group;

import com.huawei.imsdk.msg.BaseMsg;

import java.util.ArrayList;
import java.util.Collection;

public class CreateGroup extends BaseMsg {
    
    /**
     * Starts as an empty ArrayList, so members can be added straight away without a null check.
     */
    public Collection<String> groupMembers_ = new ArrayList<String>();
    
    public String name = "";
    
    public String enName = "";
    
    public int initCapacity = 1000;
    
    public short groupType = 1;
    
    public short joinPolicy = 0;
    
    public short solid = 0;
    
    public String appId = "1";
    
    public short nameInitialized = 0;
    
    public String groupDesc = "";
    
    public String groupManifeasto = "";
    
    public short groupLevel = 0;
    
    public String groupServicePolicy = "";
    
    public String __class__ = "CreateGroup";
    
    public static final int MSGCODE = 0x1300;

    @Override
    public int getMsgCode() {
        return MSGCODE;
    }
}
