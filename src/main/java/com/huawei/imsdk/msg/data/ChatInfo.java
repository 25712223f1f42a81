/*
 * Serializable record of one chat message with sender, receiver or group, content, timestamps, and
 * nested mention, app and private-chat data; the nested objects start as empty instances rather
 * than null.
 */
package com.huawei.imsdk.msg.data;

import java.io.Serializable;

import com.huawei.imsdk.HwMCommonDefines;

import org.json.JSONObject;

public class ChatInfo
  implements Serializable
{
  public long msgId = 0L;
  public String userAccount = "";
  public short chatType = 0;
  public String receiverAccount = "";
  public long groupId = 0L;
  public short chatContentType = 0;
  public String content = "";
  public String appId = "";
  public String solidContent = "";
  public String msgExt = "";
  public long serverSendTime = 0L;
  public short isAutoReply = 0;
  public short isAt = 0;
  public ChatAtInfo chatAtInfo = new ChatAtInfo();
  public short isAppMsg = 0;
  public ChatSenderAppInfo appServiceInfo = new ChatSenderAppInfo();
  public long clientSendTime = 0L;
  public String senderName = "";
  public String senderNativeName = "";
  public String groupName = "";
  public short groupType = 0;
  public String pushExtData = "";
  public byte isPrivateChat = 0;
  public ChatPrivateInfo chatPrivateInfo = new ChatPrivateInfo();
  public byte isMeetingMsg = 0;
  
  /**
   * Reads the "senderDeviceType" entry from the msgExt JSON. A null msgExt, malformed JSON, or a
   * missing or non-numeric entry leaves DEVICE_TYPE_UNKNOWN, because optString gives "" and
   * parseInt then throws. The int is narrowed to a byte, so "300" becomes 44. Any value above
   * DEVICE_TYPE_UNKNOWN or below DEVICE_TYPE_PC also maps to DEVICE_TYPE_UNKNOWN.
   */
  public byte getSenderDeviceType()
  {
    byte senderDeviceType = HwMCommonDefines.DEVICE_TYPE_UNKNOWN;
    if (this.msgExt == null) {
      return senderDeviceType;
    }
    try
    {
      JSONObject jb = new JSONObject(this.msgExt);
      String deviceType = jb.optString("senderDeviceType");
      senderDeviceType = (byte)Integer.parseInt(deviceType);
    }
    catch (Exception e) {}
    if ((senderDeviceType > HwMCommonDefines.DEVICE_TYPE_UNKNOWN) || (senderDeviceType < HwMCommonDefines.DEVICE_TYPE_PC)) {
      return HwMCommonDefines.DEVICE_TYPE_UNKNOWN;
    }
    return senderDeviceType;
  }
}
