package com.dratevio.school.im.model;

import java.io.Serializable;

/**
 * 消息类型 1：系统通知 2：校园公告 3：班级公告
 *
 */
public class NoticeBean implements Serializable {
    public int type; // 消息类型 1：系统通知 2：校园公告 3：班级公告
    public String id; // 消息 id
    public String user_id; // 用户 id
    public String title;    // 消息标题
    public String date; // 时间
    public String content; // 内容
    /**
     * schoolLogo is camelCase, unlike user_id, unread_num and created_at.
     */
    public String schoolLogo;
    public int unread_num;
    public long created_at;
}
