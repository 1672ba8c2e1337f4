package com.calnotor.omp.eventbus.publish;

/**
 * Removes what was published for an activity, head and body rows and its publish_billno records.
 */
public interface ActivityDelete {
	
	/**
	 * 删除活动发布的相关表头表体数据，包括billno表中的数据
	 * @param ent_id
	 * @param billno
	 */
	void delete(long ent_id, String billno);
	
	/**
	 * 按chbillno删除活动发布的相关表头表体数据，包括billno表中的数据
	 * @param ent_id
	 * @param billno
	 * @param chbillno
	 */
	void deleteByChBillno(long ent_id, String billno, String chbillno);
}
