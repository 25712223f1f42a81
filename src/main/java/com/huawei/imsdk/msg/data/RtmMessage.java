/*
 * Serializable channel message with text or raw byte content, an options map and extension data.
 */
package com.huawei.imsdk.msg.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RtmMessage
  implements Serializable
{
  public long msgId = 0L;
  public byte msgType = 0;
  public String sender = "";
  public String receiver = "";
  public long channelId = 0L;
  public byte contentType = 0;
  public String textContent = "";
  /**
   * The only field left null by default; every other field starts empty or 0.
   */
  public byte[] rawContent;
  public Map<String, String> messageOptions = new HashMap();
  public String rtmExtData = "";
  public long serverSendTime = 0L;
}
