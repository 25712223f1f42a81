/*
 * Serializable id and name of the app service attached to a chat.
 */
package com.huawei.imsdk.msg.data;

import java.io.Serializable;

public class ChatSenderAppInfo
  implements Serializable
{
  public String appServiceId = "";
  public String appServiceName = "";
}
