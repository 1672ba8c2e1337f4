package com.calnotor.ocp.entity.filter;

import java.util.regex.Pattern;

/**
 * 键范围对象
 * 
 * 
 */
public class KeyVal {
    // key模式（正则表达式）
    public String pattern;

    // value 值
    public String val;

    // 结尾是否是*
    public boolean end = false;

    // 开始是否是*
    public boolean start = false;

    // patterna 正则对象
    public Pattern ps;
}
