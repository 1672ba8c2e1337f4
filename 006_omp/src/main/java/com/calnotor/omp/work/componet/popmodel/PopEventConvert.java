/*
 * Holds doConvertModel, which takes an enterprise id, a bill number and a force flag; its body is
 * empty.
 */
package com.calnotor.omp.work.componet.popmodel;

import com.calnotor.ocp.common.component.BasicComponent;

/**
 * 个性化单据转换
 * 核心功能: 将个性化单据转换为第二模型或者频道模型
 *
 */
public class PopEventConvert extends BasicComponent {

    public void doConvertModel(long ent_id,String billno,boolean force) {
        
    }
}
