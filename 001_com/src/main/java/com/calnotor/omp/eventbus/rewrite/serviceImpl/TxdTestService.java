/*
 * Stores one Taobao request and its response for an event as a TxdTestBean. Before saving, it
 * pulls the sku_code and activity_id values out of the request text with regexes, then adds a
 * UniqueID key and a timestamp. The bean is inserted through the FMybatisTemplate named
 * "StorageOperation_ompevent", and the event id, request and result are then logged. Insert
 * failures are only printed, never thrown.
 */
package com.calnotor.omp.eventbus.rewrite.serviceImpl;

import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.event.model.entity.TxdTestBean;
import com.calnotor.omp.eventbus.rewrite.service.ITxdTestService;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 记录测试请求与返回
 */
@Service
public class TxdTestService implements ITxdTestService {


    Logger logger = LoggerFactory.getLogger(TxdTestService.class);

    public FMybatisTemplate getFMybatisTemplate(String sopName) {
        // The template is looked up by bean name on each call.
        return SpringBeanFactory.getBean(sopName, FMybatisTemplate.class);
    }

    public void saveTxdTestBean(TxdTestBean t) {
        // Any failure, including the bean lookup, is printed and swallowed, so callers cannot tell
        // whether the row was written.
        try {
            FMybatisTemplate fmyt = getFMybatisTemplate("StorageOperation_ompevent");
            //记录请求报文及返回信息
            fmyt.insert(t);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveTxdTestBean(String request, String result, long evt_id) {
        TxdTestBean txdTestBean = new TxdTestBean();
        txdTestBean.setRequest_content(request);
        txdTestBean.setResult_content(result);
        txdTestBean.setEvt_id(evt_id);
        long phKey = UniqueID.getUniqueID();
        txdTestBean.setPh_key(phKey);
        try {
            //请求包内容
            if (request.contains("sku_code")) {
                // The greedy prefix makes the regex take the word after the last sku_code:
                // {"sku_code":"A123","x":1} yields A123. If the whole string does not match,
                // replaceAll returns the request unchanged.
                txdTestBean.setGood_code(request.replaceAll("(.+sku_code\\W+?)(\\w+)(.+$)", "$2"));
            }
            // An unmatched request comes back whole, so a value over 100 characters is treated as
            // a failed extraction. A short unmatched request is stored as is.
            if (txdTestBean.getGood_code() != null && txdTestBean.getGood_code().length() > 100) {
                txdTestBean.setGood_code("正则获取商品号失败");
            }
            if (request.contains("activity_id")) {
                txdTestBean.setActivity_id(request.replaceAll("(.+activity_id\\W+?)(\\w+)(.+$)", "$2"));
            }
            if (txdTestBean.getActivity_id() != null && txdTestBean.getActivity_id().length() > 100) {
                txdTestBean.setActivity_id("正则获取活动号失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The timestamp is set after extraction, just before the insert.
        txdTestBean.setPh_timestamp(new Date());

        this.saveTxdTestBean(txdTestBean);

        logger.info("调用淘鲜达eid=" + evt_id);
        logger.info(request);
        logger.info(result);
    }
}
