/*
 * Wraps a GroupChat for sending: both constructors copy the GroupChat's message code into the
 * inherited model, and buildJson serializes only the wrapped GroupChat, not the inherited fields.
 */
package com.huawei.imsdk;

import com.google.gson.GsonBuilder;
import com.huawei.imsdk.msg.chat.GroupChat;

public class ChatMessageDataModel extends MessageDatamodel {

    private GroupChat groupChat;

    public ChatMessageDataModel(GroupChat groupChat, String sno) {
        this.groupChat = groupChat;
        setSno(sno);
        setMsgCode(groupChat.getMsgCode());
    }

    public ChatMessageDataModel() {
        groupChat = new GroupChat();
        setMsgCode(groupChat.getMsgCode());
    }

    public GroupChat getGroupChat() {
        return groupChat;
    }

    public void setGroupChat(GroupChat groupChat){
        this.groupChat = groupChat;
    }

    @Override
    public String buildJson() {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(groupChat);
    }
}
