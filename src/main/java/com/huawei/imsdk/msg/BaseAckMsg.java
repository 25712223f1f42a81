/*
 * Base for acknowledgement messages, adding a numeric result and its description.
 */
package com.huawei.imsdk.msg;

public class BaseAckMsg
  extends BaseMsg
{
  public int result = 0;
  public String resultDesc = "";
}
