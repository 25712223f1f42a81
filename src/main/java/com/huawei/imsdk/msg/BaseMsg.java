/*
 * Serializable base for messages, carrying a code for each message type.
 */
package com.huawei.imsdk.msg;

import java.io.Serializable;

public class BaseMsg
  implements Serializable
{
  /**
   * Static fields are hidden, not overridden, so each subclass redeclares MSGCODE and overrides
   * this method; a subclass without the override reports 0.
   */
  public int getMsgCode()
  {
    return MSGCODE;
  }
  
  public static final int MSGCODE = 0;
}
