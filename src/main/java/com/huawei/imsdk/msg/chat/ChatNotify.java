/*
 * Serializable chat message with sender, receiver, chat type and a ChatInfo; getMsgCode returns
 * 4612.
 */
package com.huawei.imsdk.msg.chat;

import com.huawei.imsdk.msg.BaseMsg;
import com.huawei.imsdk.msg.data.ChatInfo;

public class ChatNotify
  extends BaseMsg
{
  public String sender = "";
  public String receiver = "";
  public byte chatType = 0;
  public ChatInfo imChat = new ChatInfo();
  /**
   * Holds the simple class name as an ordinary field value.
   */
  public String __class__ = "ChatNotify";
  
  public int getMsgCode()
  {
    return MSGCODE;
  }
  
  public static final int MSGCODE = 4612;
}
