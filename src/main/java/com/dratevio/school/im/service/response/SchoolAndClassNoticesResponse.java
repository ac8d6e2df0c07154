/*
 * Response that bundles three NoticeBean objects, one for each notice category, into a single data
 * payload, so one call can fill all three slots.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.im.model.NoticeBean;
import com.dratevio.school.retrofit.base.BaseResponse;

public class SchoolAndClassNoticesResponse extends BaseResponse<SchoolAndClassNoticesResponse.DataBean> {


    public static class DataBean {
        // 系统通知
        public NoticeBean systemNotice;

        // 校园通知
        public NoticeBean schoolNotice;

        // 班级通知
        public NoticeBean classNotice;
    }


}
