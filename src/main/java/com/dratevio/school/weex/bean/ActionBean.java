/*
 * Holds the data part of a message sent from the script side to Java, as carried by
 * JsCallJavaBean.data. It is a flat set of public, mutable fields covering sharing, navigation,
 * chat session, user and location details, and it has no methods. Only query, split and
 * enableDownload start with a set value; every other field keeps its Java default of null, 0 or
 * false until assigned.
 */
package com.dratevio.school.weex.bean;

import com.dratevio.school.weex.component.Option;

import java.util.HashMap;
import java.util.List;

/**
 * 描述：动作内容
 */
public class ActionBean {

    public String type;
    /**
     * Starts as an empty QueryInfo rather than null, so code reading query on a freshly built bean
     * can dereference it unless something later assigns null.
     */
    public QueryInfo query = new QueryInfo();
    public String content;
    public String link;
    public String title;
    public String desc;
    /**
     * desc and descr, like thumbImage and thumbImg below, are separate fields with nothing keeping
     * them in step, so each must be read on its own.
     */
    public String descr;
    public String thumbImage;
    public String thumbImg;
    public String hdImageData;
    public String path;
    public String note;
    public String wss;
    /**
     * groupChatType, status and isBan are primitive ints, so an unset value reads as 0 and cannot
     * be told apart from an explicit 0.
     */
    public int groupChatType;
    public boolean split = false;

    public boolean fullScreen;

    public String mark;
    public String markName;
    public int status;
    public String statusType;
    public int isBan;

    /**
     * 图片分享的参数
     */
    public String qrcode;
    public String userName;
    public String userImg;
    public String qr_type;
    public String setcookie;


    /**
     * 下载
     */
    public boolean enableDownload = true;

    /**
     * 动作
     */
    public String actionView;

    /**
     * 屏幕显示持续时间
     */
    public int duration;
    /**
     * 页面方向
     */
    public int dir;

    public boolean isCut;
    /**
     * 跳转方式
     */
    public String way;
    /**
     * 遮罩层透明
     */
    public int amount;

    /**
     * 返回动作时指定的索引
     */
    public int index;
    public boolean family;
    /**
     * 顶部状态栏亮色或者暗色的为
     */
    public boolean isLightStatusStyle;

    /**
     * 粉丝分享
     */
    public String webpageUrl;
    public String avatar;
    public String imgShape;
    public String classId;

    /**
     * 消息
     */
    public String id;
    public String schoolId;
    /**
     * 页面层级
     */
    public int pageLevel;

    /**
     * 跳转参数
     */
    public HashMap<String, Object> params;
    /**
     * 会话类型
     */
    public String sessionType;
    /**
     * 会话id
     */
    public String sessionId;
    /**
     * app支持的 跳转方式
     */
    public List<MarkBean> markList;

    /**
     * 版本号
     */
    public int reload;
    public String tabName;

    /**
     * 1 替换当前页面
     */
    public int replace;

    /**
     * 转发
     */
    public List<ForwardTargetInfo> forwardList;

    /**
     * originalUrl中 的数据
     */
    public List<Option> originalImage;

    public String groupId;
    public String groupName;
    public String nativeID;
    public String h5init;

    public String token;
    public String userId;
    public String nickname;
    public String sex;
    public String phoneNum;

    /**
     * The coordinates are primitive doubles, so an unset position reads as 0.0, 0.0, which is also
     * a valid point on the map.
     */
    public double latitude;
    public double longitude;

}
