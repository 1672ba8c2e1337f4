package com.calnotor.omp.activity.intf;

/**
 * 
 * @Description: 分类广告相关服务
 */
public interface PopClassService {
}
