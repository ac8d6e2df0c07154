package com.dratevio.school.weex.bean;

/**
 * js端发送给Java端的消息对象结构
 */
public class JsCallJavaBean {
    /*
     * 描述
     */
    public String action;

    /*
     * 数据
     */
    public ActionBean data;
}
