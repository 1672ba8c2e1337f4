/*
 * Builds the virtual field list of a Java class from its fields that carry the Virtual annotation,
 * walking from the class up through each superclass. Each annotated field becomes a VirtualField,
 * which a matching config entry may replace, and then gets its reflective methods and key list
 * resolved. Only fields whose froms list ends up non-empty are kept and given a setter and a
 * source. buildBase must run before buildVituals, because scope matching reads the entity name.
 */
package com.calnotor.ocp.entity.filter.builder;

import com.calnotor.ocp.entity.filter.EntityFilterUtils;
import com.calnotor.ocp.entity.filter.VirtualField;
import com.calnotor.omd.storage.Virtual;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 基于注解的自定义JAVA Bean 虚拟字段构造器
 * 
 * 
 */
public class AnnoBeanBuilder extends PropBeanBuilder {

    public AnnoBeanBuilder(String name, Object bean, Map<String, Map<String, String>> configs) {
        this.buildBase(name);
        this.buildVituals(bean, configs);
    }

    public AnnoBeanBuilder(String name, Class<?> clz, Map<String, Map<String, String>> configs) {
        this.buildBase(name);
        this.buildVituals(clz, configs);
    }

    public AnnoBeanBuilder() {

    }

    public void buildBase(String name) {
        entity.setName(name);
    }

    public void buildVituals(Class<?> clz, Map<String, Map<String, String>> configs) {
        List<VirtualField> vbs = new ArrayList<>();
        // Names of fields already kept; a subclass field hides a superclass field of the same
        // name, because the subclass is visited first.
        Map<String, String> cn = new HashMap<>();
        Class<?> beanClz = clz;

        while (clz != null) {
            Field[] flds = clz.getDeclaredFields();
            for (Field fld : flds) {
                Virtual v = fld.getAnnotation(Virtual.class);
                if (v == null) {
                    continue;
                }
                String name = fld.getName();
                if (!cn.containsKey(name)) {
                    VirtualField vf = new VirtualField(name, v);
                    // configs is read without a null check here, so it must not be null.
                    Map<String, String> props = configs.get(vf.getName());
                    if (props != null && !props.isEmpty()) {
                        // scope
                        String scope = props.get("scope");
                        // splitChar
                        String splitChar = props.get("splitChar");
                        if (splitChar == null || "".equals(splitChar)) {
                            // The default separator is a regex matching a comma or a pipe, so a
                            // scope of "user|order" matches an entity named order.
                            splitChar = ",|\\|";
                        }

                        boolean isSucc = false;
                        if (scope != null && !"".equals(scope)) {
                            String[] scs = scope.split(splitChar);
                            for (int i = 0; i < scs.length; i++) {
                                if (entity.getName().equals(scs[i].trim())) {
                                    isSucc = true;
                                }
                            }
                        } else {
                            isSucc = true;
                        }
                        if (isSucc == true) {
                            // A config entry whose scope matches, or that has no scope, replaces
                            // the annotation-based field entirely.
                            vf = new VirtualField(props);
                        }
                    }
                    // Methods are looked up on the class currently being walked, which may be a
                    // superclass of the bean.
                    EntityFilterUtils.getFromMethod(vf, clz);
                    EntityFilterUtils.getFormatMethod(vf, clz);
                    EntityFilterUtils.keyList(vf, vf.getKeyval());
                    // A field with no froms is dropped and not recorded in cn, so a superclass
                    // field of the same name can still be tried.
                    if (!vf.froms.isEmpty()) {
                        EntityFilterUtils.getSetMethod(vf, clz);
                        createSource(vf);
                        vbs.add(vf);
                        cn.put(fld.getName(), fld.getName());
                    }
                }
            }
            clz = clz.getSuperclass();
        }
        entity.setVirtuals(vbs);
        entity.setClz(beanClz);
    }

    public void buildVituals(Object bean, Map<String, Map<String, String>> configs) {
        Class<?> clz = bean.getClass();
        this.buildVituals(clz, configs);
    }

}
