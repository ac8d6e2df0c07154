/*
 * Holds one group member's profile, merged from several server fields, with identity based on
 * user_id alone. Two beans with the same user_id are equal and hash alike even when every other
 * field differs, so duplicates collapse in sets and maps and list lookups match by id.
 */
package com.dratevio.school.im.model;

import android.text.TextUtils;

/**
 * 群成员信息
 */
public class GroupMemberInfoBean {

    /**
     * id : 618
     * user_id : 13913
     * school_id : 13
     * school_org_ids : 16
     * school_group_ids : 0
     * state : 1
     * type : None
     * email :
     * checkpass : 0
     * sex : 2
     * born : 0
     * title : vfv
     * is_admin : 0
     * created_at : 1609224952
     * updated_at : 1616558603
     * deleted_at : 0
     * is_del : 0
     * user_type : 1
     * is_ban : 0
     * avatar : 0
     * nickname :
     * is_ignore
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
    public String markname;
    public String mobile;
    public String email;
    public int checkpass;
    public String sex;
    public String desc;
    public String born;
    public String title;
    public int is_admin;
    public long created_at;
    public long updated_at;
    public long deleted_at;
    public int is_del;
    public int user_type;
    public int is_ban;
    public String avatar;
    public String nickname;
    public String identity;
    public int is_ignore;

    /**
     * Value kept beside the server fields and reached from outside only through the accessors
     * below.
     */
    private String nameSpelling;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so an instance of a subclass never equals an
        // instance of this class.
        if (o == null || getClass() != o.getClass()) return false;
        GroupMemberInfoBean bean = (GroupMemberInfoBean) o;
        // TextUtils.equals treats two null ids as equal, so members that lack an id all compare
        // equal to one another.
        return TextUtils.equals(user_id, bean.user_id);
    }

    @Override
    public int hashCode() {
        // Hashes only user_id, to match equals; a null id hashes to 31 + 0 = 31.
        return 31 + ((user_id == null) ? 0 : user_id.hashCode());
    }

    public String getNameSpelling() {
        return nameSpelling;
    }

    public void setNameSpelling(String nameSpelling) {
        this.nameSpelling = nameSpelling;
    }
}
