package com.dratevio.school.weex.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * Java端发送给js端的消息对象结构
 */
public class JavaCallJsBean {

    /**
     * 描述
     */
    public String action = "event.oncreate";

    /**
     * 数据
     */
    public Map<String, Object> data = new HashMap<String, Object>();
}
