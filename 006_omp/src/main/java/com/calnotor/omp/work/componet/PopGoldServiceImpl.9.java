package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventDetailRepeatBean;
import com.calnotor.omp.work.entity.event.PopGoldHeadBean;
import com.calnotor.omp.work.service.PopGoldService;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.goldpro")
public class PopGoldServiceImpl extends BillCommonServiceImpl<PopGoldHeadBean> implements PopGoldService 
{
	@Transactional(propagation = Propagation.REQUIRED)
	public Map<String, Object> Verifyeffect6002212(JSONObject item,JSONObject para,String billmoudleid,String billno,Long ent_id) {
		Map<String, Object> impdet = new HashMap<String,Object>();
		
		// Only the first seven characters of the module id are kept; a shorter id throws
		// StringIndexOutOfBoundsException.
		impdet.put("billmoudleid", billmoudleid.substring(0, 7));
		impdet.put("billno", billno);
		impdet.put("ent_id",ent_id);
		impdet.put("rowno", item.getInteger("rowno"));
		// mfid, barcode, item_code and item_name are trimmed and must be present; a missing one
		// throws NullPointerException instead of producing a retcode.
		impdet.put("mfid", item.getString("mfid").trim());
		impdet.put("mfid_name", "[" + item.getString("mfid").trim() + "]" + item.getString("mfid_name"));
		impdet.put("gbbarcode", item.getString("barcode").trim());
		impdet.put("gbid", item.getString("item_code").trim());
		impdet.put("gbname", item.getString("item_name").trim());
		impdet.put("oldjj", item.getDouble("purchase_price"));
		impdet.put("oldprice", item.getDouble("sale_price"));
		impdet.put("wmid", item.getString("trading_term"));
		impdet.put("status", item.getString("status"));
		impdet.put("goodstype", item.getString("mattype"));
		impdet.put("catcode", item.getString("cat_code"));
		impdet.put("catcode_name", "[" + item.getString("cat_code") + "]" + item.getString("cat_name"));
		impdet.put("ppcode", item.getString("brand_code"));
		impdet.put("ppcode_name", "[" + item.getString("brand_code") + "]" + item.getString("brand_name"));
		impdet.put("popjoinmodel", "Y");
		impdet.put("unit", item.getString("unit"));
		impdet.put("spec", item.getString("spec"));
		impdet.put("logisticsmode", item.getString("dist_mode"));
		// fdmode is required in para; when it is "1" a new purchase price becomes mandatory and
		// must parse as a number.
		String fdmode = para.get("fdmode").toString();
        if (fdmode.equals("1"))
       {
            if (item.get("newjj") == null || item.get("newjj").equals(""))
            {
            	// Validation failures return the partly filled map with retcode "-1" rather than
            	// throwing, so the caller must check retcode before using the row.
            	impdet.put("retcode","-1");
           	    impdet.put("retmsg","请输入新进价");
           	    return  impdet;
            }
            impdet.put("newjj", Double.parseDouble(item.get("newjj").toString()));
      }
        // Y/N flags are stored as "1"/"2"; any other non-empty value leaves the key absent from
        // the map.
        if(item.get("qtdcost")!=null && !item.get("qtdcost").equals(""))
        {
        	if(item.getString("qtdcost").equals("Y"))
        		impdet.put("qtdcost", "1");
        	else if(item.getString("qtdcost").equals("N"))
        		impdet.put("qtdcost", "2");
        }
           
         if(item.get("islimitmkt")!=null && !item.get("islimitmkt").equals(""))
         {
        	  if(item.getString("islimitmkt").equals("Y"))
        		  impdet.put("islimitmkt", "1");
        	  else if(item.getString("islimitmkt").equals("N"))
        		  impdet.put("islimitmkt", "2");
         }
          
         if(item.get("isretgoods")!=null && !item.get("isretgoods").equals(""))
         {
        	  if(item.getString("isretgoods").equals("Y"))
        		  impdet.put("isretgoods", "1");
        	  else if(item.getString("isretgoods").equals("N"))
        		  impdet.put("isretgoods", "2");
          }
            
        if(item.get("isgift")!=null && !item.get("isgift").equals(""))
        {
        	   if(item.getString("isgift").equals("Y"))
        		   impdet.put("isgift", "1");
        	    else if(item.getString("isgift").equals("N"))
        		   impdet.put("isgift", "2");
         }
        
	    if(item.get("isxchd")!=null && !item.get("isxchd").equals(""))
	    {
	           if(item.getString("isxchd").equals("Y"))
	        	   impdet.put("isxchd", "1");
	    		else if(item.getString("isxchd").equals("N"))
	    			impdet.put("isxchd", "2");
	     }
	 
	   		// isbc resolution: with no ispopbc the result is an empty string; ispopbc "2" always
	   		// wins; otherwise a given isbc wins over ispopbc. Example: ispopbc "1", isbc "3" gives
	   		// "3"; ispopbc "2", isbc "3" gives "2".
	   		if(item.get("ispopbc")!=null && !item.get("ispopbc").equals(""))
	   		{
	             if(item.get("isbc")!=null && !item.get("isbc").equals(""))
	             {
	            	 if(item.getString("ispopbc").equals("2"))
	            		 impdet.put("isbc", item.getString("ispopbc"));
	            	 else
	            		 impdet.put("isbc", item.getString("isbc"));
	             }
	             else
	            	 impdet.put("isbc", item.getString("ispopbc"));
	         }
	         else
	        	 impdet.put("isbc", "");
	   		
	   		if(item.getString("vendor_id")!=null && !item.getString("vendor_id").equals(""))
	        {
	        	impdet.put("supid", item.getString("vendor_id"));
		    	impdet.put("supid_name", item.getString("vendor_name"));
	        }
	        // The deduction supplier falls back to the vendor when kksupid is blank, so kksupid is
	        // set whenever either one is given.
	        if(item.get("kksupid")!=null && !item.get("kksupid").equals(""))
	        {
		    	impdet.put("kksupid", item.getString("kksupid"));
		    	impdet.put("kksupid_name", "["+item.getString("kksupid")+"]"+item.getString("kksupid_name"));
	        }
		    else if(item.getString("vendor_id")!=null && !item.getString("vendor_id").equals(""))
		    {
		    	impdet.put("kksupid", item.getString("vendor_id"));
		    	impdet.put("kksupid_name", "["+item.getString("vendor_id")+"]"+item.getString("vendor_name"));
		    }
	        // A blank promotion price is stored as 0 so the key is always present.
	        if(item.get("popjj")!=null && !item.get("popjj").equals(""))
	        	impdet.put("popjj", item.get("popjj"));
	        else
	        	impdet.put("popjj", 0);
	        
	        // Only rows with a positive buyygl must carry the DM and promotion fields; the first
	        // missing one ends the check. A non-numeric buyygl throws here.
	        if(item.get("buyygl")!=null && !item.get("buyygl").equals("") && item.getDouble("buyygl")>0)
	        {
	            if(item.get("dmshow")==null || item.get("dmshow").equals(""))
	            {
	            	impdet.put("retcode","-1");
	           	impdet.put("retmsg","请输入DM表现形式");
	           	return  impdet;
	            }
	            else
	            	impdet.put("dmshow", item.get("dmshow"));
	               
	            if(item.get("xcstyle")==null || item.get("xcstyle").equals(""))
	            {
	            	impdet.put("retcode","-1");
	           	impdet.put("retmsg","请输入宣传方式");
	               return  impdet;
	           }
	           else
	       	impdet.put("xcstyle", item.get("xcstyle"));
	               
	           if(item.get("issdm")==null || item.get("issdm").equals(""))
	           {
	           	impdet.put("retcode","-1");
	           	impdet.put("retmsg","请输入是否上DM");
	               return  impdet;
	           }
	           else
	       	impdet.put("issdm", item.get("issdm"));
	               
	           if(item.get("adshowstyle")==null || item.get("adshowstyle").equals(""))
	           {
	           	impdet.put("retcode","-1");
	           	impdet.put("retmsg","请输入建议陈列方式");
	               return  impdet;
	           }
	           else
	       	impdet.put("adshowstyle", item.get("adshowstyle"));
	               
	           if(item.get("propolicy")==null || item.get("propolicy").equals(""))
	           {
	           	impdet.put("retcode","-1");
	           	impdet.put("retmsg","请输入促销政策");
	               return  impdet;
	           }
	           else
	       	impdet.put("propolicy", item.get("propolicy"));
	               
	           if(item.get("ygfirstdate")==null || item.get("ygfirstdate").equals(""))
	           {
	           	impdet.put("retcode","-1");
	           	impdet.put("retmsg","请输入预估第一批到货日期");
	               return  impdet;
	           }
	           else
	       	impdet.put("ygfirstdate", item.get("ygfirstdate"));
	               
	           if(item.get("ygprosdate")==null || item.get("ygprosdate").equals(""))
	           {
	           	impdet.put("retcode","-1");
	           	impdet.put("retmsg","请输入估促销开始日期");
	               return  impdet;
	           }
	           else
	       	impdet.put("ygprosdate", item.get("ygprosdate"));
	               
	           if(item.get("ygproedate")==null || item.get("ygproedate").equals(""))
	           {
	           	impdet.put("retcode","-1");
	           	impdet.put("retmsg","请输入预估促销结束日期");
	               return  impdet;
	           }
	           else
	       	impdet.put("ygproedate", item.get("ygproedate"));
	      }
    // On success no retcode is put in the map.
    return impdet;
	}
	
    @Override
    public ServiceResponse getdefaultsymbol(ServiceSession session,JSONObject jsonparam) throws Exception 
    {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }

        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        if (StringUtils.isEmpty(jsonparam.get("billmoduleid"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} 为空", new Object[] {"", "billmoduleid"});
        }
        
        SqlSessionTemplate db = ((FMybatisTemplate ) this.getStorageOperations(FMybatisTemplate.class)).getSqlSessionTemplate();
        Map<String,Object> newmap = new HashMap<String,Object>();
        // 单据模块号以参数方式传入查询
        String newsql = "Select popsymbol from billmain where billid=?";
        JdbcTemplate jdbc = new JdbcTemplate(db.getSqlSessionFactory().getConfiguration().getEnvironment().getDataSource());
        // The module id is passed as a bind parameter, not joined into the SQL text.
        List<Map<String,Object>> rows = jdbc.queryForList(newsql, String.valueOf(jsonparam.get("billmoduleid")));
        // Only the first matching billmain row is used; with no row or a null popsymbol the reply
        // carries an empty string, never a failure.
        Map<String,Object> map = (rows == null || rows.isEmpty()) ? null : rows.get(0);
        JSONObject json = new JSONObject();
        if(map!=null && map.get("popsymbol")!=null)
        	json.put("popsymbol",map.get("popsymbol"));
        else
        	json.put("popsymbol","");
         return ServiceResponse.buildSuccess(json);
    }
   

   public ServiceResponse getdl(ServiceSession session,JSONObject jsonparam) throws Exception 
   {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }

        ServiceResponse response = null;
        JSONObject jsonpara = new JSONObject();
        jsonpara.put("mcclass", 1);
        // The category search always asks for mcclass 1; the reply data is passed back as it came.
        response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", jsonpara.toJSONString());
        JSONObject jobj = new JSONObject();
        jobj = (JSONObject) response.getData();
       
        return ServiceResponse.buildSuccess(jobj);
	}
    
    public String getmktsBySaleregion(ServiceSession session,String saleregion) 
    {
		JSONObject jsonpara = new JSONObject();
		jsonpara.put("saleregion",saleregion);
		// Only organizations flagged lastflag "Y" are asked for.
		jsonpara.put("lastflag", "Y");
		StringBuffer sb = new StringBuffer();
		try 
		{
			ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session,"ocm.mdm.org.search", jsonpara.toJSONString());
			JSONObject json = (JSONObject)response.getData();
			if(json!=null && json.containsKey("organization"))
			{
				JSONArray array  = json.getJSONArray("organization");
				if(array!=null && array.size()>0)
				{
					for(int i=0;i<array.size();i++)
					{
						JSONObject org = array.getJSONObject(i);
						sb.append(org.get("code")).append(",");
					}
				}
			}
		} catch (Exception e) {
			// A failed remote call is only printed; the method then returns whatever codes were
			// collected, which may be an empty string.
			e.printStackTrace();
		}
		if(sb.length()>0)
		{
			// Drops the trailing comma, so three codes give "a,b,c"; with no codes nothing is
			// removed.
			sb.delete(sb.length() - 1, sb.length());
		}
    	return sb.toString();
	}
    
    
    //精度转换参数
		public double doubleConvert(double f, String precision) 
		{
 		int dec = 0;
 		int flag = 0;
	        double rtnvalue = 0.0;
 
 		// Precision codes: "0" returns f unchanged; "1" to "4" map to the decimal count and flag
 		// passed to PrecisionUtils ("1" is 1/1, "2" is 1/0, "3" is 0/1, "4" is 0/0); "5" and "6"
 		// step up by one unit of one decimal or of the integer when f is not already at that
 		// precision. Any other code returns 0.0.
 		if (precision.equals("0")) 
				rtnvalue = f;  // 不进行四舍五入
 		else if (precision.equals("1") || precision.equals("2") || precision.equals("3") || precision.equals("4")) 
 		{ 
 			if (precision.equals("1"))
 			{
 				dec = 1; 
 				flag = 1;
 			} 
 			else if (precision.equals("2"))
 			{
 				dec = 1; 
 				flag = 0;
 			} 
 			else if (precision.equals("3"))
 			{
 				dec = 0; flag = 1;
 			} 
 			else if (precision.equals("4"))
 			{
 				dec = 0; 
 				flag = 0;
 			} 
 			rtnvalue = PrecisionUtils.doubleConvert(f, dec, flag);
 		} 
 		else if (precision.equals("5")) 
 		{ 
 			// f is compared with its own converted value; only a value that changes gets the added
 			// 0.1 before converting again, so a value already at one decimal is returned as is.
 			if (f != PrecisionUtils.doubleConvert(f, 1, 0))
 				rtnvalue =PrecisionUtils.doubleConvert(f + 0.1, 1,0);
 			else
 				rtnvalue = f;
 		} 
 		else if (precision.equals("6")) 
 		{ 
 			// Same as code "5", but at whole units: a value that changes gets 1 added before
 			// converting.
 			if (f != PrecisionUtils.doubleConvert(f, 0, 0))
 				rtnvalue =PrecisionUtils.doubleConvert(f + 1, 0, 0);
 			else
 				rtnvalue = f;
 		}
 		return rtnvalue;
		}
   
    @Transactional(propagation=Propagation.REQUIRED) public void genPopDetailRepeat(JSONArray array)  throws Exception
	  	{
	  		// A null or empty array leaves the stored repeat rows untouched instead of clearing
	  		// them.
	  		if(array != null && array.size() > 0)
	  		{
		        FStorageOperations storage = null;
		        try 
		        {
		            storage = this.getStorageOperations();
		            // The old repeat rows are found by ent_id and sourcebillno taken from the
		            // first element only; every element is assumed to belong to the same
		            // enterprise and source bill.
		            Criteria criteria  = Criteria.where("ent_id").is(array.getJSONObject(0).get("ent_id")).and("sourcebillno").is(array.getJSONObject(0).get("sourcebillno"));
		            Query query        = new Query(criteria);
		            // Delete before insert, inside one transaction, so the repeat set for a source
		            // bill is replaced as a whole rather than appended to.
		            storage.delete(query, PopEventDetailRepeatBean.class);
		            storage.insert(array, AbstractEntityBean.fetchAnnotationTableName(PopEventDetailRepeatBean.class));
		        } 
		        finally
		        {
		            // The storage handle is released even when the delete or insert throws, and
		            // the exception then rolls back the transaction.
		            if (storage != null) 
		                storage.destroy();
		        }
	  		}
	  	}
    
    @SuppressWarnings("unused")
	@Transactional(propagation = Propagation.REQUIRED)
    @Override
    public ServiceResponse delpopdetail(ServiceSession session, JSONObject jsonparam) throws Exception {
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }

        if (StringUtils.isEmpty(jsonparam)) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        if (StringUtils.isEmpty(jsonparam.get("billno"))) {
            return ServiceResponse.buildFailure(session, "50000", "{0} {1} 为空", new Object[] {"", "billno"});
        }
        
        FStorageOperations storage = null;
        try 
        {
            storage = this.getStorageOperations();
            // The "array" value is one comma-separated string of row numbers; each piece stays a
            // String, so the match on rowno works only if rowno is stored as text in the same
            // form.
            Object[] inlist = jsonparam.get("array").toString().split(",");
            Criteria criteria  = Criteria.where("ent_id").is(session.getEnt_id()).and("sourcebillno").is(jsonparam.get("billno")).and("rowno").in(inlist);
            Query query        = new Query(criteria);
            // Sorting by popsetmode makes the deletes below run grouped by mode, in ascending text
            // order of the mode value.
            query.with(new Sort(new String[]{"popsetmode"}));
            List<PopEventDetailRepeatBean> detlist =   storage.select(query, PopEventDetailRepeatBean.class);
            //首先得到相同重复商品所有的popsetmode值
            
            for(PopEventDetailRepeatBean repeat : detlist)
            {
                Criteria criteria_del     = Criteria.where("ent_id").is(session.getEnt_id());
                criteria_del.and("billno").is(jsonparam.get("billno"));//不能为空
                // Each mode listed here picks one field of the repeat row to match on, on top of
                // ent_id and billno. A mode not listed adds no extra field, so that delete matches
                // every detail row of the bill that passes the origin check below.
                if(repeat.getPopsetmode().equals("0000000001") || repeat.getPopsetmode().equals("0010000000") || repeat.getPopsetmode().equals("0000000101") || repeat.getPopsetmode().equals("0010000100"))
                    criteria_del.and("gbid").is(repeat.getGbid());
                else if(repeat.getPopsetmode().equals("0000100000") || repeat.getPopsetmode().equals("0000100100"))
                    criteria_del.and("supid").is(repeat.getSupid());
                else if(repeat.getPopsetmode().equals("0000001000") || repeat.getPopsetmode().equals("0000001100"))   
                    criteria_del.and("ppcode").is(repeat.getPpcode());
                else if(repeat.getPopsetmode().equals("0000010000") || repeat.getPopsetmode().equals("0000010100"))
                    criteria_del.and("catcode").is(repeat.getCatcode());
                else if(repeat.getPopsetmode().equals("0"))
                {
                	criteria_del.and("mfid").is(repeat.getMfid());
                    criteria_del.and("catcode").is(repeat.getCatcode());
                    criteria_del.and("ppcode").is(repeat.getPpcode());
                }
                // 第8位标志为1时，限定产地为本行产地或ALL
                if(repeat.getPopsetmode().substring(7, 8).equals("1") && !repeat.getMfid().equalsIgnoreCase("all"))
                    criteria_del.andOperator(Criteria.where("mfid").is(repeat.getMfid()).orOperator(Criteria.where("mfid").is("ALL")));      
                Query querydel = new Query(criteria_del);
                // One delete runs per selected repeat row, so rows that share the same key are
                // deleted more than once; later passes simply match nothing.
                storage.delete(querydel, PopEventDetailBean.class);
            }
        } 
        finally
        {
            if (storage != null) {
                storage.destroy();
            }
        }
        return ServiceResponse.buildSuccess("");
    }
 
    @Transactional(propagation=Propagation.REQUIRED) public ServiceResponse importcommonlog(ServiceSession session, JSONObject jsonparam) throws Exception
  	{     
	  		JSONObject returnjson = new JSONObject();
	  		if(StringUtils.isEmpty(jsonparam))
	  		{
	  			  // An empty request is answered as success with flag "0", not as a failure.
	  			  returnjson.put("flag", "0");
    	    		  returnjson.put("msg", "没有插入数据!"); 
    	    		  return ServiceResponse.buildSuccess(returnjson);
	  		}
	  		boolean flag = false;
	  		// The log row is stamped with the caller's enterprise and the current time, and these
	  		// overwrite any such keys sent in.
	  		jsonparam.put("ent_id", session.getEnt_id());
	  		jsonparam.put("operatingdate", new Date());
	        FStorageOperations storage = null;
	        try 
	        {
	            storage = this.getStorageOperations();
	            storage.insert(jsonparam, "commonlog");
	            flag = true;
	        } 
	        finally
	        {
	            if (storage != null) 
	                storage.destroy();
	        }
	        // flag can only be false here if insert threw, and then this point is never reached,
	        // so a normal return always reports flag "2".
	        if(flag)
	        {
	        		returnjson.put("flag", "2");
	      		returnjson.put("msg", "插入日志成功!");
	        }
	        else
	        {
	        		returnjson.put("flag", "1");
	        	    	returnjson.put("msg", "插入日志失败!"); 	        		
	        }
	        return ServiceResponse.buildSuccess(returnjson);  		
  	}
    
}
