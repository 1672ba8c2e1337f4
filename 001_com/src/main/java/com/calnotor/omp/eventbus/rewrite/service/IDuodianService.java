/*
 * Declares how a Duodian promotion DTO is built from an EventDto. A base DTO of a caller-chosen
 * subclass is created first, its store scope is then filled for one scope item, and afterwards the
 * publish bill number is recorded for a task.
 */
package com.calnotor.omp.eventbus.rewrite.service;

import com.calnotor.omp.event.model.entity.EvtScopeItemBean;
import com.calnotor.omp.eventbus.rewrite.dto.EventDto;
import com.calnotor.omp.eventbus.rewrite.dto.duodian.DuodianBaseInfoDto;
import com.calnotor.taskflow.entity.Task;

public interface IDuodianService {

    <T> T createDuodianBaseInfoDto(EventDto data,Class<? extends DuodianBaseInfoDto> cls) throws Exception;

    <T> T setChannel(EvtScopeItemBean item,EventDto data,DuodianBaseInfoDto t) throws Exception;

    void insPublishBillno(Task task, String publishBillno);
}
