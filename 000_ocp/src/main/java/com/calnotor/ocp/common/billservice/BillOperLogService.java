package com.calnotor.ocp.common.billservice;

/** Records what was done to a bill, by whom (user code and "[code]name"). */
public interface BillOperLogService {

	/** Done by the bill's last modifier. */
	void log(String action, String memo, BillAbstractHeadBean bill);

	void log(String oper, String operName, String action, String memo, BillAbstractHeadBean bill);

	/**
	 * Builds and inserts one log row; the other two overloads end here.
	 */
	void log(long ent_id, String oper, String operName, String billmoduleid, String billno, String action, String memo);
}
