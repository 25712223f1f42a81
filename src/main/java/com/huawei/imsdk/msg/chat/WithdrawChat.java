/*
 * Names a chat to withdraw by message id, along with sender, receiver and chat type; code 4618.
 */
package com.huawei.imsdk.msg.chat;

import com.huawei.imsdk.msg.BaseMsg;

public class WithdrawChat
  extends BaseMsg
{
  public String senderAccount = "";
  public short chatType = 0;
  public String receiver = "";
  public long messageId = 0L;
  public String __class__ = "WithdrawChat";
  
  public int getMsgCode()
  {
    return MSGCODE;
  }
  
  public static final int MSGCODE = 4618;
}
