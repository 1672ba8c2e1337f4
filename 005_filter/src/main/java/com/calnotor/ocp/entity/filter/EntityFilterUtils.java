/*
 * Prepares and applies virtual fields, which are derived properties of a bean or Map whose value
 * comes from other properties of the same object. The preparation calls fill a VirtualField's
 * froms, fromMethod, kvList and foramtMap and resolve its setter. At run time getKeystr and
 * getKeyval read source values through invokeGet, and setValue writes a value and then, if a
 * format was parsed, rewrites the property from that format. Map targets use keys and skip
 * reflection, while beans use public "get"/"set" methods found by capitalized property name.
 * parseSql fills #{name} placeholders from a Map or bean in the same way.
 */
package com.calnotor.ocp.entity.filter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.ReflectionUtils;

/**
 * 实体属性过滤与计算
 * 
 * 1.可以用于Map
 * 
 * 
 */
public class EntityFilterUtils {

    /**
     * 获取取值方法
     *
     * @param vf       虚拟属性
     * @param clsBean: Bean类实例
     */
    public static void getFromMethod(VirtualField vf, Class<?> clsBean) {
        // String.split takes a regular expression, so splitChar is a regex. For example, from "a,
        // b" with "," yields "a" and " b", and the trim below turns the second into "b".
        String[] fs = vf.getFrom().split(vf.getSplitChar());
        for (String item : fs) {
            item = item.trim();
            // Blank segments, such as the middle one in "a,,b", are skipped, so they never reach
            // froms.
            if (item.length() > 0) {
                vf.froms.add(item);
                // For a Map class getGetMethod returns null, so each name is stored with a null
                // method.
                vf.fromMethod.put(item, getGetMethod(clsBean, item));
            }
        }
    }

    /**
     * 获取键值范围列表
     * 
     * @param vf
     * @param keyval
     */
    public static void keyList(VirtualField vf, String keyval) {
        // Null or empty input leaves kvList unchanged.
        if (keyval == null || keyval.equals("")) {
            return;
        }
        String[] item = keyval.split(vf.getSplitChar());
        for (int i = 0; i < item.length; i++) {
            // Each entry must be exactly "key:value". Entries such as "a" or "a:b:c", or ones with
            // an empty side, are skipped.
            String[] kv = item[i].split("\\:");
            if (kv.length != 2) {
                continue;
            }
            String k = kv[0];
            String v = kv[1];
            if (k.equals("") || v.equals("")) {
                continue;
            }
            KeyVal b = new KeyVal();
            // Only one marker is stripped: a trailing '*' wins over a leading one. For example,
            // "abc*:1" gives pattern "abc", end=true and val "1".
            if (k.endsWith("*")) {
                b.end = true;
                k = k.substring(0, k.length() - 1);
            } else if (k.startsWith("*")) {
                b.start = true;
                k = k.substring(1);
            }
            b.pattern = k;
            b.val = v;
            // The key is compiled as a regex, so an invalid pattern throws PatternSyntaxException
            // out of keyList.
            b.ps = Pattern.compile(k);
            vf.kvList.add(b);
        }
    }

    /**
     * 获取格式化对象
     *
     * @param vf  虚拟属性
     * @param clsBean Bean类实例
     */
    public static void getFormatMethod(VirtualField vf, Class<?> clsBean) {
        // Entries are appended to foramtMap, which is not cleared first.
        parseFormat(vf.getFormat(), vf.foramtMap, clsBean);
    }

    /**
     * 解析格式化字符串
     * 
     * @param format
     * @param formatMap
     * @param clsBean
     */
    public static List<FormatMap> parseFormat(String format, List<FormatMap> formatMap, Class<?> clsBean) {
        if (format == null || format.equals("")) {
            return formatMap;
        }
        // Matches #{name}, allowing whitespace inside the braces, with word characters only in the
        // name.
        Pattern p = Pattern.compile("\\#\\{\\s*\\w+\\s*\\}");
        Matcher m = p.matcher(format);
        StringBuffer sb = null;
        while (m.find()) {
            String param = m.group();
            // Strips "#{" and "}" and trims, so "#{ id }" gives "id".
            String name = param.substring(2, param.length() - 1).trim();
            sb = new StringBuffer();
            // An empty replacement into a fresh buffer leaves only the literal text between the
            // previous match and this one.
            m.appendReplacement(sb, "");
            // Empty literals are dropped. For example, "No.#{id}-#{name}" yields value "No.", name
            // id, value "-", name name.
            if (sb.length() > 0) {
                FormatMap map = new FormatMap();
                map.setValue(sb.toString());
                formatMap.add(map);
            }
            FormatMap map = new FormatMap();
            map.setName(name);
            // The method is null for Map classes or when no getter matches. setValue's bean branch
            // then fails on that entry.
            map.setMethod(getGetMethod(clsBean, name));
            formatMap.add(map);
        }
        sb = new StringBuffer();
        // Captures the literal text after the last placeholder, or the whole string if there was
        // no placeholder.
        m.appendTail(sb);
        if (sb.length() > 0) {
            FormatMap map = new FormatMap();
            map.setValue(sb.toString());
            formatMap.add(map);
        }
        return formatMap;
    }

    /**
     * 获取存值方法
     *
     * @param vf       虚拟属性
     * @param clsBean:Bean类实例
     */
    public static void getSetMethod(VirtualField vf, Class<?> clsBean) {
        // Map targets need no setter, because setValue checks the object's type itself.
        if (Map.class.isAssignableFrom(clsBean)) {
            vf.setSetMethod(null);
            vf.setTypeClass(null);
            return;
        }
        String item = vf.getName();
        // Turns "userName" into "setUserName". An empty name throws here, outside the try block.
        String name = item.substring(0, 1).toUpperCase() + item.substring(1);
        String mn = "set" + name;
        try {
            Class<?> clz = clsBean;
            Class<?>[] parameterTypes = new Class[1];
            // findField also searches superclasses. If it returns null, the NullPointerException
            // on the next line is caught below. The setter's parameter must match the field type
            // exactly.
            Field field = ReflectionUtils.findField(clz, item);
            parameterTypes[0] = field.getType();
            Method method = clz.getMethod(mn, parameterTypes);
            vf.setTypeClass(field.getType());
            vf.setSetMethod(method);
        } catch (Exception e) {
            e.printStackTrace();
            vf.setSetMethod(null);
            vf.setTypeClass(null);
        }
    }

    /**
     * 获取Bean类取值方法
     *
     * @param objectClass 类对象
     * @param item        属性字段名称
     */
    public static Method getGetMethod(Class<?> objectClass, String item) {
        // Maps are read by key in invoke and invokeGet, so no getter is needed.
        if (Map.class.isAssignableFrom(objectClass)) {
            return null;
        } else {
            String name = item.substring(0, 1).toUpperCase() + item.substring(1);
            String mn = "get" + name;
            try {
                // Finds a public no-argument getter, including an inherited one.
                return objectClass.getMethod(mn);
            } catch (Exception e1) {
                // Falls back to a case-insensitive match on the whole method name, so "userid"
                // finds getUserID. The first match in getMethods order is returned, and parameters
                // are not compared.
                mn = mn.toLowerCase();
                Method[] ms = objectClass.getMethods();
                for (Method m : ms) {
                    if (mn.toLowerCase().equals(m.getName().toLowerCase())) {
                        return m;
                    }
                }
                return null;
            }
        }
    }

    /**
     * 调用属性get方法
     *
     * @param o         对象
     * @param fieldName 属性名称
     */
    public static Object invokeGet(Object o, String fieldName) {
        // A null o reaches o.getClass() and throws NullPointerException.
        if (o instanceof Map || Map.class.isAssignableFrom(o.getClass())) {
            return ((Map<?, ?>) o).get(fieldName);
        } else {
            // The getter is resolved on every call. If none exists, invoke throws
            // NullPointerException, which is caught below and yields null.
            Method method = getGetMethod(o.getClass(), fieldName);
            try {
                return method.invoke(o);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * 调用get方法
     *
     * @param o         属性所在对象
     * @param m         取值方法
     * @param fieldName 属性名称
     */
    public static Object invoke(Object o, Method m, String fieldName) {
        // Works like invokeGet but takes a getter already resolved, such as one from fromMethod or
        // a FormatMap, so there is no lookup per call. A null m gives null without an exception.
        if (o instanceof Map || Map.class.isAssignableFrom(o.getClass())) {
            return ((Map<?, ?>) o).get(fieldName);
        } else {
            if (m != null) {
                try {
                    return m.invoke(o);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * 根据虚拟属性获取键值字符串
     *
     * @param obj 实例对象
     * @param vf  虚拟属性
     */
    public static String getKeystr(Object obj, VirtualField vf) {
        // Concatenates the source values in froms order, with no separator and with null as empty.
        // For example, a="x" and b=null give "x", and "1"+"23" and "12"+"3" give the same key.
        String key = "";
        for (String k : vf.froms) {
            Object v = invokeGet(obj, k);
            if (v == null) {
                v = "";
            }
            key += String.valueOf(v);
        }
        return key;
    }

    /**
     * 获取虚拟属性的键值对数据
     *
     * @param obj 实例对象
     * @param vf  虚拟属性
     */
    public static Map<String, Object> getKeyval(Object obj, VirtualField vf) {
        Map<String, Object> kv = new HashMap<>();
        // HashMap keeps null values. Duplicate names in froms collapse into one entry.
        for (String k : vf.froms) {
            kv.put(k, invokeGet(obj, k));
        }
        return kv;
    }

    /**
     * 设置对象属性的值
     *
     * @param obj   对象属性值
     * @param vf    虚拟属性
     * @param value 赋值
     */
    public static void setValue(Object obj, VirtualField vf, Object value) {
        if (obj instanceof Map || Map.class.isAssignableFrom(obj.getClass())) {
            ((Map<String, Object>) obj).put(vf.getName(), value);
            // Without a format, the raw value stays as stored.
            if (vf.foramtMap.isEmpty()) {
                return;
            }
            int size = vf.foramtMap.size();
            FormatMap m;
            StringBuffer vs = new StringBuffer(32);
            int len = 0;
            // Literals are always appended. Placeholders read the map itself, including the value
            // just put, so a format can use the virtual field's own value. Null or "" values are
            // skipped and not counted.
            for (int i = 0; i < size; i++) {
                m = vf.foramtMap.get(i);
                if (m.getValue() == null) {
                    Object tv = ((Map<String, Object>) obj).get(m.getName());
                    if (tv == null || "".equals(tv)) {
                        continue;
                    } else {
                        vs.append(tv);
                        len++;
                    }
                } else {
                    vs.append(m.getValue());
                }
            }

            // len counts only non-empty placeholders. When it is 0 and fmtEmpty is false, the
            // literal-only text is discarded. For example, "#{a}-#{b}" with both empty keeps the
            // raw value, or "" when nullEmpty is set.
            if (len <= 0 && !vf.getFmtEmpty()) {
                if (vf.getNullEmpty()) {
                    ((Map<String, Object>) obj).put(vf.getName(), "");
                }
                return;
            }
            ((Map<String, Object>) obj).put(vf.getName(), vs.toString());
        } else {
            try {
                // The raw value is set first so that format getters can read it. A null setter
                // throws here, the exception is caught below, and nothing is written.
                vf.getSetMethod().invoke(obj, getClassTypeValue(vf.getTypeClass(), value));
                if (vf.foramtMap.isEmpty()) {
                    return;
                }
                int size = vf.foramtMap.size();
                FormatMap m;
                StringBuffer vs = new StringBuffer(32);
                int len = 0;
                for (int i = 0; i < size; i++) {
                    m = vf.foramtMap.get(i);
                    if (m.getValue() == null) {
                        // A null getter from parseFormat throws here, which abandons formatting.
                        // The raw value set above is kept.
                        Object tv = m.getMethod().invoke(obj);
                        if (tv == null || "".equals(tv)) {
                            continue;
                        } else {
                            vs.append(tv);
                            len++;
                        }
                    } else {
                        vs.append(m.getValue());
                    }
                }
                if (len <= 0 && !vf.getFmtEmpty()) {
                    if (vf.getNullEmpty()) {
                        // A null value is converted to the type's default, such as "" for String
                        // or 0 for int.
                        vf.getSetMethod().invoke(obj, getClassTypeValue(vf.getTypeClass(), null));
                    }
                } else {
                    vf.getSetMethod().invoke(obj, getClassTypeValue(vf.getTypeClass(), vs.toString()));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 替换sql中的#{key}
     *
     * @param sql  源sql
     * @param vals 替换的值
     */
    public static String parseSql(String sql, Object vals) {
        // Unlike parseFormat, whitespace is not allowed, so "#{ id }" stays in the text.
        Pattern p = Pattern.compile("\\#\\{\\w+\\}");
        Matcher m = p.matcher(sql);
        StringBuffer sb = new StringBuffer();
        // Maps are read by key. Any other object goes through invokeGet, which resolves a getter
        // per placeholder.
        if (vals instanceof Map) {
            while (m.find()) {
                String param = m.group();
                Object value = ((Map<?, ?>) vals).get(param.substring(2, param.length() - 1).trim());
                // quoteReplacement stops '$' and '\' in values from being read as group
                // references. A null value removes the placeholder.
                m.appendReplacement(sb, value == null ? "" : Matcher.quoteReplacement(value.toString()));
            }
        } else {
            while (m.find()) {
                String param = m.group();
                Object value = invokeGet(vals, param.substring(2, param.length() - 1).trim());
                m.appendReplacement(sb, value == null ? "" : Matcher.quoteReplacement(value.toString()));
            }
        }
        // Copies the text after the last placeholder, or the whole sql if no placeholder matched.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * 按属性类型转换值，空值取默认值
     */
    private static Object getClassTypeValue(Class<?> typeClass, Object value) {
        // Only null is replaced by a default. Non-null values pass through unconverted for the
        // types up to boolean.
        if (typeClass == String.class) {
            if (null == value) {
                return "";
            } else {
                return value;
            }
        } else if (typeClass == short.class) {
            if (null == value) {
                return 0;
            } else {
                return value;
            }
        } else if (typeClass == byte.class) {
            if (null == value) {
                return 0;
            } else {
                return value;
            }
        } else if (typeClass == double.class) {
            if (null == value) {
                return 0;
            } else {
                return value;
            }
        } else if (typeClass == long.class) {
            if (null == value) {
                return 0;
            } else {
                return value;
            }
        } else if (typeClass == int.class || value instanceof Integer) {
            if (null == value) {
                return 0;
            } else {
                return value;
            }
        } else if (typeClass == boolean.class) {
            if (null == value) {
                // A null boolean defaults to true, not false.
                return true;
            } else {
                return value;
            }
        } else if (typeClass == BigDecimal.class) {
            if (null == value) {
                return new BigDecimal(0);
            } else {
                // Builds from the string form, so 12.5 becomes new BigDecimal("12.5"). Non-numeric
                // text throws NumberFormatException.
                return new BigDecimal(value + "");
            }

        } else {
            // Other types are cast. A null value casts to null, and a mismatched type throws
            // ClassCastException.
            return typeClass.cast(value);
        }
    }

    /**
     * 配置虚拟字段属性
     * 
     * @param vf
     * @param props
     */
    public static void configVField(VirtualField vf, Map<String, String> props) {
        // Only fields declared on the runtime class are visited, not inherited ones. Each field
        // whose name is a key in props is set through "set"+Name with the field's type.
        Field[] flds = vf.getClass().getDeclaredFields();
        for (Field fld : flds) {
            String sname = fld.getName();
            String val = props.get(sname);
            if (val != null) {
                String name = sname.substring(0, 1).toUpperCase() + sname.substring(1);
                String mn = "set" + name;
                try {
                    Class<?> clz = vf.getClass();
                    Class<?>[] parameterTypes = new Class[1];
                    parameterTypes[0] = fld.getType();
                    Method method = clz.getMethod(mn, parameterTypes);
                    // props values are Strings and are passed through getClassTypeValue before the
                    // setter is invoked.
                    method.invoke(vf, getClassTypeValue(fld.getType(), val));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure on any property clears the setter and type class that getSetMethod
                    // resolved on vf.
                    vf.setSetMethod(null);
                    vf.setTypeClass(null);
                }
            }
        }
    }

    /**
     * 获取类名称，去掉尾部Bean
     * 
     * @param clz
     */
    public static String fetchName(Class<?> clz) {
        // Takes the simple name, lowercases it and drops a trailing "bean", so com.x.UserBean
        // gives "user" and a nested Outer$ItemBean gives "outer$item".
        String name = clz.getName();
        name = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
        return (name.endsWith("bean")) ? name.substring(0, name.length() - 4) : name;
    }
}
