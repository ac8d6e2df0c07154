/*
 * Chat configuration flags and an unread notice count, all held as ints rather than booleans, so
 * callers test numeric values.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.retrofit.base.BaseResponse;

public class ImConfigResponse extends BaseResponse<ImConfigResponse.DataBean>{

    public static class DataBean {
        public int is_join;  // 是否加入想要的群
        public int unread; // 未读公告(红点)
        public int is_manager; // 是否班级群管理员
    }
}
