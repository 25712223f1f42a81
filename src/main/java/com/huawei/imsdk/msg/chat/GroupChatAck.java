/*
 * Acknowledgement for a group chat, pairing the client message id with a message id, sender and
 * server send time.
 */
package com.huawei.imsdk.msg.chat;

import com.huawei.imsdk.msg.BaseAckMsg;

public class GroupChatAck
  extends BaseAckMsg
{
  public long messageId = 0L;
  public String clientMsgId = "";
  public String senderAccount = "";
  public long serverSendTime = 0L;
  public String __class__ = "GroupChatAck";
  
  public int getMsgCode()
  {
    return MSGCODE;
  }
  
  public static final int MSGCODE = 4611;
}
