/*
 * Extends BaseServiceIntf with a single lookup that returns a ManaparaBean.
 */
package com.calnotor.omp.work.service;

import com.calnotor.ocp.common.component.BaseServiceIntf;
import com.calnotor.omp.work.entity.dict.ManaparaBean;

public interface ManaparaService extends BaseServiceIntf {

    /**
     * Declares no checked exception, so an implementation cannot throw checked exceptions from it
     * and callers need no try block.
     */
    public ManaparaBean fgetmanapara(String Client, long group_id);
}
