package com.calnotor.omp.eventbus.rewrite.service;

public interface ITxdTestService {

    /**
     *
     * @param entId 企业id
     * @param billno 标识串
     * @param seqno 序号
     */
    void saveTxdTestBean(String entId,String billno, long seqno);
}
