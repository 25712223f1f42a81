/*
 * Serializable description of one user's device: account, type, id, name and app id, all
 * defaulting to empty or 0.
 */
package com.huawei.imsdk.msg.data;

import java.io.Serializable;

public class DeviceInfo
  implements Serializable
{
  public String userAccount = "";
  public short deviceType = 0;
  public String deviceId = "";
  public String deviceName = "";
  public String appId = new String();
}
