package com.calnotor.ocp.entity.filter;

import java.util.List;

/**
 * 实体属性填充服务类
 */
public interface IEntityFilterService {

    /**
     * 过滤实体，对应Bean类名称为全小写
     * 
     * @param bean
     */
    public void filter(Object bean);

    /**
     * 过滤实体，对应Bean类名称为全小写
     * 
     * @param beans
     */
    public void filter(List beans);

    /**
     * 以名称进行过滤
     * 
     * @param name
     * @param beans
     */
    public void filter(String name, List beans);

    /**
     * 以名称进行过滤
     * 
     * @param name
     * @param bean
     */
    public void filter(String name, Object bean);

    /**
     * 以类进行过滤
     * 
     * @param beans
     * @param clz
     */
    public void filter(List beans, Class<?> clz);

    /**
     * 以类进行过滤
     * 
     * @param bean
     * @param clz
     */
    public void filter(Object bean, Class<?> clz);

    /**
     * 以虚拟字段进行过滤
     * 
     * @param name
     * @param beans
     * @param vflds
     */
    public void filter(String name, List beans, List<VirtualField> vflds);

    /**
     * 以虚拟字段进行过滤
     * 
     * @param name
     * @param bean
     * @param vflds
     */
    public void filter(String name, Object bean, List<VirtualField> vflds);

    /**
     * 以范围进行过滤
     * 
     * @param bean
     * @param scope
     */
    public void filter(Object bean, String scope);

    /**
     * 以范围进行过滤，对应Bean类名称为全小写
     * 
     * @param beans
     * @param scope
     */
    public void filter(List beans, String scope);

    /**
     * 以范围进行过滤
     * 
     * @param name
     * @param beans
     * @param scope
     */
    public void filter(String name, List beans, String scope);

    /**
     * 以范围进行过滤
     * 
     * @param name
     * @param bean
     * @param scope
     */
    public void filter(String name, Object bean, String scope);

    /**
     * 以类和范围进行过滤
     * 
     * @param beans
     * @param clz
     * @param scope
     */
    public void filter(List beans, Class<?> clz, String scope);

    /**
     * 以类和范围进行过滤
     * 
     * @param bean
     * @param clz
     * @param scope
     */
    public void filter(Object bean, Class<?> clz, String scope);

    /**
     * 以虚拟字段和范围进行过滤
     * 
     * @param name
     * @param beans
     * @param vflds
     * @param scope
     */
    public void filter(String name, List beans, List<VirtualField> vflds, String scope);

    /**
     * 以虚拟字段和范围进行过滤
     * 
     * @param name
     * @param bean
     * @param vflds
     * @param scope
     */
    public void filter(String name, Object bean, List<VirtualField> vflds, String scope);

    /**
     * 重新装入虚拟字段配置关系
     */
    public void init();
}
