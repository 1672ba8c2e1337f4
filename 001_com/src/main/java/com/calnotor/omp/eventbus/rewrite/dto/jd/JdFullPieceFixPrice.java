/*
 * Adds the list of stations to the pick-N-for-M fields and makes the request Serializable.
 */
package com.calnotor.omp.eventbus.rewrite.dto.jd;

import java.io.Serializable;
import java.util.List;

/**
 * 京东到家任选N件M元活动, with the stations it runs in.
 */
public class JdFullPieceFixPrice extends JdBaseArgsMnDto implements Serializable {

	/**
	 * This may be null or empty, since nothing here checks it; fastjson omits a null list from the
	 * body.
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
