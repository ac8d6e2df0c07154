package com.dratevio.school.im.model;

/**
 * Fields keep the snake_case names of the sample keys above; mark_name, username, real_name and
 * mobile are absent from the sample.
 */
public class ChatUserInfoBean {
    /**
     * id : 129
     * user_id : 13881
     * school_id : 13
     * school_org_ids : 16
     * school_group_ids : 0
     * state : 1
     * type : Teacher
     * email : 
     * checkpass : 0
     * sex : 2
     * born : 0
     * title : gfv
     * is_admin : 0
     * created_at : 1609224952
     * updated_at : 1617769842
     * deleted_at : 0
     * is_del : 0
     */

    public String id;
    public String user_id;
    public String school_id;
    public String school_org_ids;
    public String school_group_ids;
    public int state;
    public String type;
    public String username;
    public String real_name;
    public String mobile;
    public String email;
    public int checkpass;
    /**
     * sex and born are Strings though the sample shows numbers.
     */
    public String sex;
    public String born;
    public String title;
    public int is_admin;
    public long created_at;
    public long updated_at;
    public long deleted_at;
    public int is_del;
    public String mark_name;
}
