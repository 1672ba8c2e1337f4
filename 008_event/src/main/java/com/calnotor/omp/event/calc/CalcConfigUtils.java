/*
 * Builds and caches one CalcConfig per enterprise id from enterprise configuration values, and
 * keeps string parameters for each thread. After construction, initCalcConfigFields records every
 * resolvable, non-@Transient declared field of CalcConfig with its simple type name. getCalcConfig
 * then looks up each recorded field name as a config key for the enterprise, converts the string
 * according to the field type and sets it through the bean setter. flush reloads the proxy's
 * enterprise configuration and empties the cache, so the next getCalcConfig call rebuilds from
 * fresh values.
 */
package com.calnotor.omp.event.calc;

import com.calnotor.ocp.common.component.BaseService;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.proxy.EnterpriseProxy;
import com.calnotor.ocp.common.util.BeanField;
import com.calnotor.ocp.common.util.MapUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omp.event.entity.calc.CalcConfig;

import jakarta.annotation.PostConstruct;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.data.annotation.Transient;
import org.springframework.stereotype.Component;

@Component(CalcConfigUtils.BEAN_NAME)
public class CalcConfigUtils extends BaseService {

    static final String BEAN_NAME = "CalcConfigUtils";
    /**
     * Filled after construction and only read by getCalcConfig; while it is empty, built configs
     * carry only the defaults from CalcConfig.getInstance().
     */
    private Set<BeanField> CALCCONFIG_FIELDS = new HashSet<>();
    /**
     * Keyed by enterprise id; read without a lock, written only inside the synchronized block, and
     * emptied by flush.
     */
    private ConcurrentHashMap<Long, CalcConfig> CALCONFIG_MAP = new ConcurrentHashMap<>();
    /**
     * Each thread sees its own map, created lazily by setThreadPara; nothing here removes entries,
     * so values stay on a thread until overwritten.
     */
    private ThreadLocal<Map<String,String>> threadPara = new ThreadLocal<>() ;
    /**
     * Returns null instead of throwing when the bean is not registered, so callers must check for
     * null.
     */
    public static CalcConfigUtils getInstance() {
        if (!SpringBeanFactory.containsBean(BEAN_NAME)) {
            return null;
        }
        return SpringBeanFactory.getBean(BEAN_NAME, CalcConfigUtils.class);
    }


    /**
     * Any exception from the proxy is swallowed and defValue is returned, so in practice the
     * declared exception does not escape from the proxy call.
     */
    public String getEnterpriseConfig(long ent_id, String key, boolean checkNull, String defValue) throws Exception{
        try {
            return EnterpriseProxy.getInstance().getEnterpriseConfig(ent_id, key, checkNull, defValue);
        } catch (Exception ex) {
            return defValue;
        }
    }
    /**
     * Only "1" or "true" in any case is true; null, "Y" or "0" give false, while "TRUE" gives
     * true.
     */
    private static boolean parseBoolean(String value) {
        if ("1".equals(value) || "true".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    @PostConstruct
    public void initCalcConfigFields() {
        StringBuffer sb = new StringBuffer();
        // Field names come back comma-separated in sb and are split into a list below.
        AbstractEntityBean.fetchAllDeclaredField(CalcConfig.class, sb);
        List<String> flds = Arrays.asList(sb.toString().split(","));
        Set<BeanField> beanFields = new HashSet<>();
        for (String col : flds) {
            Field fld = AbstractEntityBean.fetchDeclaredField(CalcConfig.class, col);
            // Unresolvable names and Spring Data @Transient fields are skipped, so they are never
            // read from enterprise config.
            if (fld == null || fld.getAnnotation(Transient.class) != null) {
                continue;
            }
            BeanField bf = new BeanField();
            bf.setColName(col);
            bf.setField(fld);
            bf.setColType(fld.getType().getSimpleName());
            beanFields.add(bf);
        }
        // The set is swapped in whole only after it is built, so readers never see a half-filled
        // set.
        CALCCONFIG_FIELDS = beanFields;
    }

    public void flush() throws Exception{
        // The proxy configuration is reloaded before the cache is cleared, so rebuilt configs read
        // the new values.
        EnterpriseProxy.getInstance().initEnterpriseConfig();
        CALCONFIG_MAP.clear();
    }
    public CalcConfig getCalcConfig(long ent_id) throws Exception {
        // Lock-free fast path; the second check inside the lock stops two threads from building
        // the same enterprise's config.
        if (CALCONFIG_MAP.containsKey(ent_id)) {
            return CALCONFIG_MAP.get(ent_id);
        }

        synchronized (this) {
            if (CALCONFIG_MAP.containsKey(ent_id)) {
                return CALCONFIG_MAP.get(ent_id);
            }

            CalcConfig calc = CalcConfig.getInstance();
            for (BeanField col : CALCCONFIG_FIELDS) {
                // "NOTDEFINE" is a sentinel meaning the key is absent; such fields keep the
                // defaults from CalcConfig.getInstance(). A lookup failure throws and nothing is cached.
                String value = EnterpriseProxy.getInstance().getEnterpriseConfig(ent_id, col.getColName(), false, "NOTDEFINE");
                if ("NOTDEFINE".equalsIgnoreCase(value)) {
                    continue;
                }
                // The column name is used as the property name, so a field without matching
                // accessors throws IntrospectionException and nothing is cached.
                PropertyDescriptor pd = new PropertyDescriptor(col.getColName(), calc.getClass());
                Method setMethod = pd.getWriteMethod();
                String fieldType = col.getColType();
                // "Integer"/"int" match exactly, while Long, Double and Boolean match
                // case-insensitively and so also cover long, double and boolean. Other types keep
                // their default. A value like "abc" for an Integer throws NumberFormatException.
                if ("String".equals(fieldType)) {
                    setMethod.invoke(calc, value);
                } else if ("Integer".equals(fieldType) || "int".equals(fieldType)) {
                    Integer intval = Integer.parseInt(value);
                    setMethod.invoke(calc, intval);
                } else if ("Long".equalsIgnoreCase(fieldType)) {
                    Long temp = Long.parseLong(value);
                    setMethod.invoke(calc, temp);
                } else if ("Double".equalsIgnoreCase(fieldType)) {
                    Double temp = Double.parseDouble(value);
                    setMethod.invoke(calc, temp);
                } else if ("Boolean".equalsIgnoreCase(fieldType)) {
                    Boolean temp = parseBoolean(value);
                    setMethod.invoke(calc, temp);
                }
            }
            // Set after the loop, so it overrides any ent_id value the loop may have written.
            calc.setEnt_id(ent_id);
            CALCONFIG_MAP.put(ent_id, calc);
            return calc;
        }
    }

    // 线程参数
    public void setThreadPara(String key, String val){
        if(threadPara == null){
            threadPara = new ThreadLocal<>();
        }
        if(threadPara.get() == null){
            threadPara.set( new HashMap<String,String>());
        }
        threadPara.get().put(key, val);
    }

    /**
     * Returns defval on threads that never called setThreadPara or when the key is missing.
     */
    public String getThreadPara(String key, String defval){
        if(threadPara == null){
            return defval;
        }
        if(threadPara.get() == null){
            return defval;
        }
        return MapUtils.getString(threadPara.get(),key, defval);
    }
}
