package com.telnelor.models;

import com.google.gson.annotations.SerializedName;

/**
 * A PTT message as listed by GET messages/history. The app keys delivery status by the message
 * id (MessageDeliveryManager), and ChatBubbleAdapter builds instances from board messages' ids.
 */
public class Message {
    @SerializedName("id")
    private int id;

    public Message() {}

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
}
