/*
 * A request DTO holding a trace id and a list of activities. The list is typed List<? extends
 * DuodianBaseInfoDto>, so one list holds a single subtype, and elements cannot be added through
 * the getter.
 */
package com.calnotor.omp.eventbus.rewrite.dto.duodian;

import java.util.List;

/**
 * 多点 request: the activities of one kind to create.
 */
public class DuodianRequestDto {

	String traceId;
	List<? extends DuodianBaseInfoDto> list;

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public List<? extends DuodianBaseInfoDto> getList() {
		return list;
	}

	public void setList(List<? extends DuodianBaseInfoDto> list) {
		this.list = list;
	}
}
