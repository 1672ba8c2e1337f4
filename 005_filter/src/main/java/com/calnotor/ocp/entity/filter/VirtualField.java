/*
 * Describes one derived field of an entity: where its value comes from, which source fields feed
 * it, which key values it covers, and how several values are formatted into one. Settings arrive
 * either as a property map or from a @Virtual annotation. Flags are stored as text and read back
 * as booleans through isTrue. Neither constructor fills the public lists froms, fromMethod,
 * foramtMap and kvList; they start empty. Source, setMethod and typeClass are set only through
 * their setters.
 */
package com.calnotor.ocp.entity.filter;

import com.calnotor.omd.storage.Virtual;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 虚拟字段：取值来源(type/method/key/to)、参数字段(from)、键值范围(keyval)及格式化(format)
 * <p>
 * 由配置 virtual.field.&lt;字段&gt;.* (EntityFilterUtils.configVField 按同名属性以文本赋值，
 * 故 fmtEmpty/nullEmpty 以文本保存) 或字段上的 @Virtual 注解生成。
 */
public class VirtualField {
    /**
     * A regular expression that matches a comma or a vertical bar, so splitting "a,b|c" on it
     * gives a, b and c.
     */
    private static final String DEFAULT_SPLIT = ",|\\|";

    private String name;
    private String type;
    private String from;
    private String to;
    private String key;
    private String keyval;
    private String method;
    private String batch;
    private String fetch;
    private String format;
    private String splitChar;
    private String fmtEmpty;
    private String nullEmpty;
    private IEntitySource source;
    private Method setMethod;
    private Class<?> typeClass;

    // 参数字段及其取值方法、格式化片段、键值范围
    public List<String> froms = new ArrayList<>();
    public Map<String, Method> fromMethod = new HashMap<>();
    public List<FormatMap> foramtMap = new ArrayList<>();
    public List<KeyVal> kvList = new ArrayList<>();

    /**
     * If configVField sets no fmtEmpty or nullEmpty, that flag stays null and getFmtEmpty or
     * getNullEmpty reads it as false.
     */
    public VirtualField(Map<String, String> props) {
        EntityFilterUtils.configVField(this, props);
    }

    /**
     * Copies every annotation element; the name is passed in separately. String.valueOf turns the
     * two flag elements into text, so both constructors store flags the same way.
     */
    public VirtualField(String name, Virtual v) {
        this.name = name;
        this.type = v.type();
        this.from = v.from();
        this.to = v.to();
        this.key = v.key();
        this.keyval = v.keyval();
        this.method = v.method();
        this.batch = v.batch();
        this.fetch = v.fetch();
        this.format = v.format();
        this.splitChar = v.splitChar();
        this.fmtEmpty = String.valueOf(v.fmtEmpty());
        this.nullEmpty = String.valueOf(v.nullEmpty());
    }

    /**
     * Null gives false. Otherwise the trimmed text counts as true when it is "true" in any case,
     * exactly "1", or "Y" in any case. For example " y " is true, while "yes" and "0" are false.
     */
    private static boolean isTrue(String s) {
        return s != null && ("true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim()) || "Y".equalsIgnoreCase(s.trim()));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKeyval() {
        return keyval;
    }

    public void setKeyval(String keyval) {
        this.keyval = keyval;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getFetch() {
        return fetch;
    }

    public void setFetch(String fetch) {
        this.fetch = fetch;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /** 分隔符(正则)，未配置时为逗号或竖线 */
    public String getSplitChar() {
        // Null and empty both fall back to DEFAULT_SPLIT, so an empty setting is never returned as
        // an empty pattern.
        return splitChar == null || splitChar.isEmpty() ? DEFAULT_SPLIT : splitChar;
    }

    public void setSplitChar(String splitChar) {
        this.splitChar = splitChar;
    }

    /** 格式化的取值全为空时是否仍按格式赋值 */
    public boolean getFmtEmpty() {
        // Parsed from the stored text on every call, so setFmtEmpty("1") makes this return true.
        return isTrue(fmtEmpty);
    }

    public void setFmtEmpty(String fmtEmpty) {
        this.fmtEmpty = fmtEmpty;
    }

    /** 不按格式赋值时是否置为空值 */
    public boolean getNullEmpty() {
        // Uses the same parsing as getFmtEmpty; null, or text such as "no", gives false.
        return isTrue(nullEmpty);
    }

    public void setNullEmpty(String nullEmpty) {
        this.nullEmpty = nullEmpty;
    }

    public IEntitySource getSource() {
        return source;
    }

    public void setSource(IEntitySource source) {
        this.source = source;
    }

    public Method getSetMethod() {
        return setMethod;
    }

    public void setSetMethod(Method setMethod) {
        this.setMethod = setMethod;
    }

    public Class<?> getTypeClass() {
        return typeClass;
    }

    public void setTypeClass(Class<?> typeClass) {
        this.typeClass = typeClass;
    }
}
