/*
 * Response whose data holds a single title string for a private chat.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.retrofit.base.BaseResponse;

public class PrivateChatSubTitleResponse extends BaseResponse<PrivateChatSubTitleResponse.DataBean> {

    public static class DataBean {

        public String title;
    }
}
