/*
 * Declares deletion of an enterprise's activity items, either by promotion id and goods code or by
 * channel bill number and code.
 */
package com.calnotor.omp.eventbus.rewrite.service;

public interface IActivityItemDelete {

    void deleteItem(long entId, String promotionId, String goodsCode);

    void deleteItemByChBillno(long entId, String chBillno, String code);
}
