/*
 * Plain holder with no logic; whoever fills it decides whether a piece uses value or name and
 * method. VirtualField keeps these pieces in its foramtMap list.
 */
package com.calnotor.ocp.entity.filter;

import java.lang.reflect.Method;

/**
 * 格式化片段：固定文本(value)，或取值属性(name 及其 get 方法)
 */
public class FormatMap {
    private String name;
    private String value;
    private Method method;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }
}
