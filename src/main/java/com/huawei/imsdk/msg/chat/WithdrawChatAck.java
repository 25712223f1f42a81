/*
 * Acknowledgement for WithdrawChat that carries only the inherited result fields; code 4619.
 */
package com.huawei.imsdk.msg.chat;

import com.huawei.imsdk.msg.BaseAckMsg;

public class WithdrawChatAck
  extends BaseAckMsg
{
  public String __class__ = "WithdrawChatAck";
  
  public int getMsgCode()
  {
    return MSGCODE;
  }
  
  public static final int MSGCODE = 4619;
}
