package com.dratevio.school.im.model;

/**
 * group_id, class_id and school_id are Strings although the sample shows numbers; icon is a
 * relative path there.
 */
public class GroupInfoBean {
    /**
     * group_id : 305
     * title : 测试群106
     * icon : /group/151df5a0a573a6d3b5cfbf2731cc2539.jpg?imageView2/0/w/500
     * class_id : 112
     * member_count : 7
     * is_ban : 0
     * type : 3
     * school_id : 3
     * created_at : 1537344636
     */

    public String group_id;
    public String title;
    public String icon;
    public String class_id;
    public int member_count;
    public int is_ban;
    public int type;
    public String school_id;
    public long created_at;
}
