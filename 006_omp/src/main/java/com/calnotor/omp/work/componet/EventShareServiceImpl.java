/*
 * Registers the event-share bill service under "omp.work.eventshare"; all its behaviour comes from
 * BillCommonServiceImpl, specialised to EventShareHeadBean.
 */
package com.calnotor.omp.work.componet;

import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.omp.work.entity.topic.EventShareHeadBean;
import com.calnotor.omp.work.service.EventShareService;

import org.springframework.stereotype.Component;

@Component("omp.work.eventshare")
public class EventShareServiceImpl extends BillCommonServiceImpl<EventShareHeadBean> implements EventShareService {

}
