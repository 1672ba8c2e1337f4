package com.calnotor.ocp.entity.filter;

import java.util.List;
import java.util.Map;

/**
 * 实体源接口
 * 
 * 
 */
public interface IEntitySource {

    /**
     * 初始化
     */
    public void init();

    /**
     * 获取虚拟字段的值
     * 
     * @param vflds 虚拟字段
     * @param kv    数据源键值对
     */
    public Map<String, Object> fetch(VirtualField vflds, Map<String, Object> kv);

    /**
     * 批量获取虚拟字段的值
     * 
     * @param vflds 多个虚拟字段
     * @param kv    多个数据源键值对
     */
    public Map<String, Object> batch(VirtualField vflds, List<Map<String, Object>> kv);
}
