package com.calnotor.omp.event.init;

import com.calnotor.ocp.common.component.BasicComponent;

/**
 * 初始化功能
 *
 */
public class IniteventClient extends BasicComponent {
}
