/*
 * Serializable holder for a list of private accounts, which starts empty.
 */
package com.huawei.imsdk.msg.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class ChatPrivateInfo
  implements Serializable
{
  public Collection<String> PrivateAccounts = new ArrayList();
}
