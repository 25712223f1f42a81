/*
 * Group chat message wrapping a ChatInfo with a client message id, client send time and an
 * isOnlyPc flag; code 4610.
 */
package com.huawei.imsdk.msg.chat;

import com.huawei.imsdk.msg.BaseMsg;
import com.huawei.imsdk.msg.data.ChatInfo;

public class GroupChat
  extends BaseMsg
{
  public String clientMsgId = new String();
  public ChatInfo chatInfo = new ChatInfo();
  public short isOnlyPc = 0;
  public long clientSendTime = 0L;
  public String __class__ = "GroupChat";
  
  public int getMsgCode()
  {
    return MSGCODE;
  }
  
  public static final int MSGCODE = 4610;
}
