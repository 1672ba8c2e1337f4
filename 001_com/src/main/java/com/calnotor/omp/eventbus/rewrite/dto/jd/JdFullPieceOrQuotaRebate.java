/*
 * Adds the list of stations to the rebate fields, so the parent's two ladder lists travel in the
 * same object.
 */
package com.calnotor.omp.eventbus.rewrite.dto.jd;

import java.io.Serializable;
import java.util.List;

/**
 * 京东到家多买多折/满额立减活动, with the stations it runs in.
 */
public class JdFullPieceOrQuotaRebate extends JdBaseArgsFullRebateDto implements Serializable {

	/**
	 * Nothing here checks this list, and a null list is omitted from the posted JSON.
	 */
	List<OpenPlatActivityStation> outActivityStationList;

	private static final long serialVersionUID = 1L;

	public List<OpenPlatActivityStation> getOutActivityStationList() {
		return outActivityStationList;
	}

	public void setOutActivityStationList(List<OpenPlatActivityStation> outActivityStationList) {
		this.outActivityStationList = outActivityStationList;
	}
}
