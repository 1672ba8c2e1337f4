package com.calnotor.omp.work.entity.common;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Row of the view view_combcancle: the combination codes that can still be cancelled, with the
 * columns of their combination head.
 */
@Document(collection = "view_combcancle")
public class ViewCombcancleBean extends CombGoodsHeadBean {
	/**
	 * Declares no fields of its own; every mapped column comes from CombGoodsHeadBean.
	 */
	private static final long serialVersionUID = 1L;
}
