package com.dratevio.school.common.models;

/**
 * The signed-in user's profile as the backend sends it (lx.user.get), also used for other users'
 * private-chat details. Kept as JSON by UserUtils.
 */
public class UserInfo {
    public String user_id;
    public String nickname;
    public String mobile;
    public String avatar;
    public String markname;
    public String role;
}
