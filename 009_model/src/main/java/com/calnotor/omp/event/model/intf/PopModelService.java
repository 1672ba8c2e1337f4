/*
 * Declares two groups of operations. Thirteen methods each take a ServiceSession and a JSONObject
 * and return a ServiceResponse, the same shape as the other service interfaces here. Five do…Core
 * methods instead take an EvtMainBean and a PopDefineBean directly and return a long, with no
 * session or JSON wrapper. The caller must supply both beans.
 */
package com.calnotor.omp.event.model.intf;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.omp.event.model.entity.EvtMainBean;
import com.calnotor.omp.event.model.entity.PopDefineBean;

public interface PopModelService {

	public ServiceResponse createmodel(ServiceSession session, JSONObject param) throws Exception;
	
	public ServiceResponse normaldisc(ServiceSession session, JSONObject param) throws Exception;

	public ServiceResponse priceoff(ServiceSession session, JSONObject param) throws Exception;
	
	public ServiceResponse conddisc(ServiceSession session, JSONObject param) throws Exception;

	public ServiceResponse combpopgift(ServiceSession session, JSONObject param) throws Exception;
	
	public ServiceResponse paygain(ServiceSession session, JSONObject param) throws Exception;

	public ServiceResponse offset(ServiceSession session, JSONObject param) throws Exception;
	
	public ServiceResponse accnt(ServiceSession session, JSONObject param) throws Exception;


	public ServiceResponse exceptpay(ServiceSession session, JSONObject param) throws Exception;

	/**
	 * The cancel and delay operations each come in two forms, a plain one and a …single one, and
	 * both forms take the same arguments.
	 */
	public ServiceResponse cancelmodel(ServiceSession session, JSONObject param) throws Exception;
	
	public ServiceResponse cancelmodelsingle(ServiceSession session, JSONObject param) throws Exception;

	public ServiceResponse delaymodel (ServiceSession session,JSONObject param ) throws Exception;
	public ServiceResponse delaymodelsingle (ServiceSession session,JSONObject param ) throws Exception;

	
	/**
	 * Five of the JSON-facing names have a matching …Core method here: normaldisc, priceoff,
	 * combpopgift, conddisc and accnt. Paygain, offset and exceptpay have none.
	 */
	public long doNormalDiscCore (EvtMainBean mainBean, PopDefineBean definebean) throws Exception;
	public long doPriceOffCore (EvtMainBean mainBean, PopDefineBean definebean) throws Exception;
	public long doCombPopGiftsCore (EvtMainBean mainBean, PopDefineBean definebean) throws Exception;
	public long doCondDiscCore (EvtMainBean mainBean, PopDefineBean definebean) throws Exception;
	public long doAccntGainUseCore (EvtMainBean mainBean, PopDefineBean definebean) throws Exception;

}
