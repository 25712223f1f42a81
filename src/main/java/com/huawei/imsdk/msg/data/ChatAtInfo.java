/*
 * Serializable mention data for a chat: message id, sender, mention type, target accounts and
 * extension text.
 */
package com.huawei.imsdk.msg.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class ChatAtInfo
  implements Serializable
{
  public long msgId = 0L;
  public String senderAccount = "";
  public short chatAtType = 0;
  /**
   * Starts as an empty list rather than null.
   */
  public Collection<String> targetAccount = new ArrayList();
  public String chatAtExt = "";
}
