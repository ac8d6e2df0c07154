/*
 * Combines three member payloads in one response: display data (avatar and nickname), membership
 * records (type, ban, identity, ignore flag, paging) and identity titles. Each part is itself a
 * BaseResponse-typed wrapper with its own status fields, as the sample in the identity part shows,
 * so each part's status can be checked apart from the outer one. The three lists are independent,
 * and the only link between a member's entries across them is a matching user_id string.
 */
package com.dratevio.school.im.service.response;

import com.dratevio.school.retrofit.base.BaseResponse;

import java.util.List;

public class GroupMemberInfoListResponse extends BaseResponse<GroupMemberInfoListResponse.GroupDataBean> {

    public static class GroupDataBean {
        public GroupMemberInformationBean group_members_info;
        public GroupMemberBean group_members;
        public GroupIdentityInformationBean group_identity_info;

        /**
         * Identity titles for each user; in the sample some titles are empty strings, so a member
         * can be listed with no title.
         */
        public static class GroupIdentityInformationBean extends BaseResponse<GroupIdentityInformationBean.DataBean> {

            /**
             * data : {"items":[{"user_id":"113872","title":"12"},{"user_id":"113876","title":"12"},{"user_id":"61498","title":""},{"user_id":"113871","title":"123"},{"user_id":"115716","title":"11"},{"user_id":"114581","title":"wow"},{"user_id":"116921","title":"asdasd"}]}
             * code : 0
             * message : OK
             */


            public static class DataBean {
                /**
                 * One entry per user; order is whatever the server sends, and there is no index by
                 * user_id.
                 */
                public List<ItemBean> items;

                public static class ItemBean {
                    /**
                     * user_id : 113872
                     * title : 12
                     */
                    public String user_id;
                    public String title;
                    /**
                     * Extra description text sent beside title; the sample carries no value for
                     * it.
                     */
                    public String desc;

                }
            }
        }

        /**
         * Membership records for one page, with the same paging counters as the other list
         * responses.
         */
        public static class GroupMemberBean extends BaseResponse<GroupMemberBean.DataBean> {

            public static class DataBean {
                /**
                 * total : 7
                 * page : 1
                 * pageSize : 15
                 * pageCount : 1
                 */

                public int total;
                public int page;
                public int pageSize;
                public int pageCount;
                public List<ItemBean> items;

                public static class ItemBean {
                    /**
                     * created_at : 1525942406
                     * user_id : 61497
                     * user_type : 1
                     * is_ban : 0
                     */

                    public long created_at;
                    public String user_id;
                    public int user_type;
                    public int is_ban;
                    /**
                     * Identity label for the member, kept as text next to the numeric user_type.
                     */
                    public String identity;
                    public int is_ignore;
                }
            }
        }

        /**
         * Display data for each member, matched to the other parts only through user_id.
         */
        public static class GroupMemberInformationBean extends BaseResponse<GroupMemberInformationBean.DataBean> {

            public static class DataBean {
                public List<ItemBean> items;

                public static class ItemBean {
                    public String user_id;
                    public String avatar;
                    public String nickname;
                }
            }
        }
    }
}
