package com.calnotor.omp.activity.intf;

/**
 * 
 * @Description: 排位管理
 */
public interface PopPositionService {

}
