package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.entity.event.TktbGoodsfqDetailBean;
import com.calnotor.omp.work.entity.event.TktbGoodsfqHeadBean;
import com.calnotor.omp.work.service.PopEventService;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService, Runnable{

	/**
	 * Validates import rows against the bill identified by billno and inserts each accepted row as
	 * a tktbgoodsfqdetail record. Rejected rows go to errarray with an errmsg, accepted ones to
	 * successList; a failing row never stops the loop.
	 */
	public void checkCommon_GoodsImport4(ServiceSession session, JSONArray array, String billno, String billmoduleid,
			JSONArray errarray, JSONArray successList, JSONObject impconfig) throws Exception {
		int row = 0;
		JSONObject json = new JSONObject();
		json.put("billno", billno);
		TktbGoodsfqHeadBean bh = (TktbGoodsfqHeadBean) doSearchOne(json, TktbGoodsfqHeadBean.class);
		String corpid = bh.getCorpid();
		getStorageOperations();
		Criteria querycriteria =new Criteria();
		Query query = new Query();
		JSONArray newimglist = new JSONArray();

		// One key is reserved per input row, so ids.get(i) below lines up with row i even when
		// earlier rows are rejected.
		List<Long> ids = UniqueID.getUniqueIDArray(array.size());
		FMybatisTemplate storage1 = null;
			storage1 = (FMybatisTemplate) getStorageOperations();
		
		String tbfhtype =  bh.getTbfhtype();
		for (int i = 0; i < array.size(); i++) {
    	JSONObject item = new JSONObject(array.getJSONObject(i));
    	// Until rowno is read, the row is reported by its sheet position: data starts at row 2, so
    	// index 0 is row 2.
    	row = i + 2;
    	try {
		  if(item.get("rowno")==null || item.getString("rowno").trim().equalsIgnoreCase("")) {
			item.put("errmsg", "导入行号不能为空或有空内容的行！");
			errarray.add(item);
			continue;
		  }else {
			   row = item.getInteger("rowno");	
		  }

		  // A missing tbfdbarcode makes trim() throw; the catch below then records the exception
		  // message for that row.
		  if ( StringUtils.isEmpty( item.getString("tbfdbarcode").trim() )) {
		        item.put("errmsg", "第[" + row + "]行商品条码不能为空");
		        errarray.add(item);
		        continue;
		      }
		  // For bill type 6 every row must carry ftje, which is parsed as the row's amount further
		  // down.
		  if (("6".equals(tbfhtype)) && ( StringUtils.isEmpty( item.getString("ftje").trim() ) )) {
		        item.put("errmsg", "第[" + row + "]行分摊金额不能为空");
		        errarray.add(item);
		        continue;
		      }
    		String isrepeat = "N";
    		int repeatrow = 0;
    		String code="";
      List<TktbGoodsfqDetailBean> pdlist  = bh.getTktbgoodsfqdetail();
      for (int j = 0; j <pdlist.size(); j++) {
        TktbGoodsfqDetailBean one = pdlist.get(j);
    	// When the existing line has no barcode, both sides compare against "", so only a blank
    	// input barcode can match it.
    	if (item.getString("tbfdbarcode").trim().equalsIgnoreCase(one.getTbfdbarcode()==null? "" :one.getTbfdgdid())
    			|| item.getString("tbfdbarcode").trim().equalsIgnoreCase(one.getTbfdbarcode()==null? "" :one.getTbfdbarcode())){
          	   repeatrow = one.getTbfdrowno();
          	   code = one.getTbfdgdid();
          	   isrepeat = "Y"; 
          	   break;
             }
      }
      if(isrepeat.equalsIgnoreCase("Y")) {
        item.put("errmsg", "商品条码" + (item.get("supid")==null ?"" :"、供应商" )+ "与单据导入行号["+ repeatrow +"]行一致！");
        errarray.add(item);
            continue;
      }
    		// Only later rows are scanned, so of two rows sharing a barcode the earlier one is
    		// rejected and the last one can still be imported.
    		for(int j=i + 1; j<array.size(); j++) {
    			JSONObject item0 = new JSONObject(array.getJSONObject(j));
    			int row0 = j + 2;
    			
    			if(Objects.equals(item.get("tbfdbarcode"), item0.get("tbfdbarcode"))) {
    			   isrepeat = "Y";
    			   repeatrow = row0;
    			   break;
    			}
    		}
      if(isrepeat.equalsIgnoreCase("Y")) {
        item.put("errmsg", "商品条码"+ item.get("tbfdbarcode")+"与第["+ repeatrow +"]行一致！");
        errarray.add(item);
            continue;
      }
        JSONObject jsonpara = new JSONObject();
        ServiceResponse response = null;
        JSONObject jobj = new JSONObject();
        TktbGoodsfqDetailBean bgoods = new TktbGoodsfqDetailBean();
        String singermkt = "";
        // Blank, "00", "%" and "ALL" mean no single market, so the goods lookup is not narrowed by
        // org_code.
        if ( !bh.getTbfhmkt().trim().equals("")  && !bh.getTbfhmkt().trim().equals("00") && !bh.getTbfhmkt().trim().equals("%") && !bh.getTbfhmkt().trim().toUpperCase().equals("ALL")) {
          singermkt = bh.getTbfhmkt();
        }
        jsonpara.clear();
        jsonpara.put("barcode",item.getString("tbfdbarcode").trim());
        if( !singermkt.equals("")) {
          jsonpara.put("org_code",singermkt);
        }
        jsonpara.put("jygs",corpid);
        jsonpara.put("status","Y");
        response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyall",
            jsonpara.toJSONString());
        jobj = (JSONObject) response.getData();
        JSONObject goodsdata = new JSONObject();
        // fall back to a search without the status filter
        if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
          jsonpara.remove("status");
          response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.goods.searchbyall",
              jsonpara.toJSONString());
          jobj = (JSONObject) response.getData();
          if (Double.parseDouble(jobj.get("total_results").toString()) < 1) {
            item.put("errmsg", "商品[" + item.getString("tbfdbarcode") + "]不存在！");
            errarray.add(item);
            continue;
          }
          // Only the first matching goods entry is used when the barcode returns several.
          goodsdata =((JSONArray) jobj.get("item_business")).getJSONObject(0);
        } else {
            goodsdata =((JSONArray) jobj.get("item_business")).getJSONObject(0);
        }
 
        // The bill line takes the barcode returned by the goods service rather than the text typed
        // in the row.
        bgoods.setTbfdgdid(goodsdata.get("item_code").toString());
        bgoods.setTbfdbarcode(goodsdata.get("barcode").toString());
        bgoods.setTbfdname(goodsdata.get("item_name").toString());
        bgoods.setTbfdjyfs(goodsdata.get("trading_term")==null? "" : goodsdata.get("trading_term").toString());
        bgoods.setStatus(StringUtils.isEmpty(goodsdata.get("status"))? "" : goodsdata.getString("status"));
        bgoods.setTbfdcatid(goodsdata.get("cat_code").toString());
        bgoods.setTbfdcatname("[" + goodsdata.get("cat_code").toString() + "]" + goodsdata.get("cat_name").toString());
        bgoods.setTbfdppname("[" + goodsdata.get("brand_code").toString() + "]" + goodsdata.get("brand_name").toString());
        bgoods.setTbfdrowno(item.getInteger("rowno"));
        
        bgoods.setPh_key(ids.get(i));
        bgoods.setPh_timestamp(new Date());
        bgoods.setEnt_id(session.getEnt_id());
        bgoods.setBillno(billno);
        bgoods.setTbfdtype(bh.getTbfhtype());
        bgoods.setTbfdrate(bh.getTbfhrate());
        // Type 6 rows always use the header rate; other types use the row's tbfhrate when present
        // and the header rate otherwise.
        if("6".equals(tbfhtype)) {
        	bgoods.setFtje(Double.parseDouble(item.getString("ftje")));
        	bgoods.setTbfdrate(bh.getTbfhrate());
        } else {
          if(StringUtils.isEmpty(item.getString("tbfhrate"))) {
        	  bgoods.setTbfdrate(bh.getTbfhrate());
          }else {
        	  bgoods.setTbfdrate(Double.parseDouble(item.getString("tbfhrate")));
          }
        
        }
        // Each accepted row is inserted at once, so rows stored before a later failure stay
        // stored.
        storage1.insert(bgoods,"tktbgoodsfqdetail");
        
        
      successList.add(item);
    	} catch(Exception e) {
    	  e.printStackTrace();
    	  item.put("errmsg", e.getMessage());
        	  errarray.add(item);
    	  continue;
    	}
     
    }
    
	}

}
