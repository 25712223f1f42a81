package com.huawei.imsdk;

/**
 * What hwMReportChannelInfo tells the server: the channel is joined or left. The id is the byte
 * that ReportJoinedChannel.action carries.
 */
public enum ChannelAction {
    JOIN_CHANNEL((byte) 1),
    LEAVE_CHANNEL((byte) 2);

    private final byte id;

    ChannelAction(byte id) {
        this.id = id;
    }

    public byte getId() {
        return id;
    }

    /**
     * Returns null for any byte other than 1 or 2.
     */
    public static ChannelAction getAction(byte id) {
        for (ChannelAction action : values()) {
            if (action.id == id) {
                return action;
            }
        }
        return null;
    }
}
