/*
 * Serializable id, name and creation time of a group's space.
 */
package com.huawei.imsdk.msg.data;

import java.io.Serializable;

public class GroupSpaceInfo
  implements Serializable
{
  public String groupSpaceId = "";
  public String groupSpaceName = "";
  public long createTime = 0L;
}
