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
import com.calnotor.omp.work.entity.common.BillMktBean;
import com.calnotor.omp.work.entity.dict.ManaparaBean;
import com.calnotor.omp.work.entity.event.PopEventDetailBean;
import com.calnotor.omp.work.entity.event.PopEventDetailRepeatBean;
import com.calnotor.omp.work.entity.event.PopEventHeadBean;
import com.calnotor.omp.work.service.PopEventService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("omp.work.event")
public class PopEventServiceImpl extends BillCommonServiceImpl<PopEventHeadBean> implements PopEventService ,Runnable
{
	
	@Transactional(propagation = Propagation.REQUIRED)
    public Map<String,Object> Verifyeffect6002212(JSONObject item,JSONObject para,String billmoudleid,String billno,Long ent_id) {
		
		 Map<String,Object> impdet=new HashMap<String,Object>();
		 // billmoudleid must be at least 7 characters, otherwise substring throws.
		 impdet.put("billmoudleid",billmoudleid.substring(0,7));
		 impdet.put("billno",billno);
		 impdet.put("ent_id",ent_id);
		 impdet.put("rowno",item.getInteger("rowno"));
		 // mfid, barcode, item_code and item_name must be present, since trim() is called on them
		 // directly.
		 impdet.put("mfid",item.getString("mfid").trim());
		 impdet.put("mfid_name","["+item.getString("mfid").trim()+"]"+item.getString("mfid_name"));
		 impdet.put("gbbarcode",item.getString("barcode").trim());
		 impdet.put("gbid",item.getString("item_code").trim());
		 impdet.put("gbname",item.getString("item_name").trim());
		 impdet.put("oldjj",item.getDouble("purchase_price"));
		 impdet.put("oldprice",item.getDouble("sale_price"));		 
		 impdet.put("wmid",item.getString("trading_term"));
		 impdet.put("status",item.getString("status"));
		 impdet.put("goodstype",item.getString("mattype"));
		 impdet.put("catcode",item.getString("cat_code"));	
		 impdet.put("catcode_name","["+item.getString("cat_code")+"]"+item.getString("cat_name"));	
		 impdet.put("ppcode",item.getString("brand_code"));	
		 impdet.put("ppcode_name","["+item.getString("brand_code")+"]"+item.getString("brand_name"));	 
		 impdet.put("popjoinmodel","Y");
		 impdet.put("unit",item.getString("unit"));	
		 impdet.put("spec",item.getString("spec"));	 
		 impdet.put("logisticsmode",item.getString("dist_mode"));	
		 
		 // fdmode must be present in para, otherwise toString() throws. Under mode "1" a new
		 // purchase price is required and parsed as a double.
		 String fdmode=para.get("fdmode").toString();
		 if(fdmode.equals("1"))
		 {
			 if(item.get("newjj")!=null && !item.get("newjj").equals(""))
			 {
				 impdet.put("newjj",Double.parseDouble(item.get("newjj").toString()));	
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
	             impdet.put("retmsg", "请输入新进价");
	             return impdet;
			 }
		 }
		 
		 // Y/N flags are stored as "1"/"2"; any other non-empty value leaves the key unset.
		 if(item.get("qtdcost")!=null && !item.get("qtdcost").equals(""))
		 {
			 if(item.getString("qtdcost").equals("Y"))
			 {
				 impdet.put("qtdcost","1");
			 }
			 else if(item.getString("qtdcost").equals("N"))
			 {
				 impdet.put("qtdcost","2");
			 }
		 }
		 
		 if(item.get("islimitmkt")!=null && !item.get("islimitmkt").equals(""))
		 {
			 if(item.getString("islimitmkt").equals("Y"))
			 {
				 impdet.put("islimitmkt","1");
			 }
			 else if(item.getString("islimitmkt").equals("N"))
			 {
				 impdet.put("islimitmkt","2");
			 }
		 }
		 
		 if(item.get("isretgoods")!=null && !item.get("isretgoods").equals(""))
		 {
			 if(item.getString("isretgoods").equals("Y"))
			 {
				 impdet.put("isretgoods","1");
			 }
			 else if(item.getString("isretgoods").equals("N"))
			 {
				 impdet.put("isretgoods","2");
			 }
		 }
		 
		 if(item.get("isgift")!=null && !item.get("isgift").equals(""))
		 {
			 if(item.getString("isgift").equals("Y"))
			 {
				 impdet.put("isgift","1");
			 }
			 else if(item.getString("isgift").equals("N"))
			 {
				 impdet.put("isgift","2");
			 }
		 }
		 
		 if(item.get("isxchd")!=null && !item.get("isxchd").equals(""))
		 {
			 if(item.getString("isxchd").equals("Y"))
			 {
				 impdet.put("isxchd","1");
			 }
			 else if(item.getString("isxchd").equals("N"))
			 {
				 impdet.put("isxchd","2");
			 }
		 }
		 
		 // When ispopbc is empty, isbc is stored as empty regardless of the item's own isbc.
		 if(item.get("ispopbc")!=null && !item.get("ispopbc").equals(""))
		 {
			 if(item.get("isbc")!=null && !item.get("isbc").equals(""))
			 {
				 //ispopbc 为 2 时取 ispopbc，否则取 isbc
				 if(item.getString("ispopbc").equals("2"))
				 {
					 impdet.put("isbc",item.getString("ispopbc"));
				 }
				 else
				 {
					 impdet.put("isbc",item.getString("isbc"));
				 }
			 }
			 else
			 {
				 impdet.put("isbc",item.getString("ispopbc"));
			 }
		 }
		 else
		 {
			 impdet.put("isbc","");
		 }
		 
		 if(item.getString("vendor_id")!=null && !item.getString("vendor_id").equals(""))
		 {
			 impdet.put("supid",item.getString("vendor_id"));
			 impdet.put("supid_name",item.getString("vendor_name"));
		 }
		 
		  
		 // The deduction supplier defaults to the vendor when kksupid is not given.
		 if(item.get("kksupid")!=null && !item.get("kksupid").equals(""))
		 {
			 impdet.put("kksupid",item.getString("kksupid"));
			 impdet.put("kksupid_name","["+item.getString("kksupid")+"]"+item.getString("kksupid_name"));
		 }
		 else if(item.getString("vendor_id")!=null && !item.getString("vendor_id").equals(""))
		 {
			 impdet.put("kksupid",item.getString("vendor_id"));
			 impdet.put("kksupid_name","["+item.getString("vendor_id")+"]"+item.getString("vendor_name"));
		 }
		 
		
		 if(item.get("popjj")!=null && !item.get("popjj").equals(""))
		 {							
			 impdet.put("popjj",item.get("popjj"));		 					
		 }
		 else
		 {
			 impdet.put("popjj",0);
		 }
		 
		 // When buyygl is positive all DM and promotion planning fields become mandatory; the
		 // first missing one returns retcode -1 with its message. Fields already put into the map
		 // stay in the returned result.
		 if(item.get("buyygl")!=null && !item.get("buyygl").equals("") && item.getDouble("buyygl")>0)
		 {
			 if(item.get("dmshow")!=null && !item.get("dmshow").equals(""))
			 {
				 impdet.put("dmshow",item.get("dmshow"));
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
		         impdet.put("retmsg", "请输入DM表现形式");
		         return impdet;
			 }
			 
			 if(item.get("xcstyle")!=null && !item.get("xcstyle").equals(""))
			 {
				 impdet.put("xcstyle",item.get("xcstyle"));
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
		         impdet.put("retmsg", "请输入宣传方式");
		         return impdet;
			 }
			 
			 if(item.get("issdm")!=null && !item.get("issdm").equals(""))
			 {
				 impdet.put("issdm",item.get("issdm"));
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
		         impdet.put("retmsg", "请输入是否上DM");
		         return impdet;
			 }
			 
			 if(item.get("adshowstyle")!=null && !item.get("adshowstyle").equals(""))
			 {
				 impdet.put("adshowstyle",item.get("adshowstyle"));
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
		         impdet.put("retmsg", "请输入建议陈列方式");
		         return impdet;
			 }
			 
			 if(item.get("propolicy")!=null && !item.get("propolicy").equals(""))
			 {
				 impdet.put("propolicy",item.get("propolicy"));
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
		         impdet.put("retmsg", "请输入促销政策");
		         return impdet;
			 }
			 
			 if(item.get("ygfirstdate")!=null && !item.get("ygfirstdate").equals(""))
			 {
				 impdet.put("ygfirstdate",item.get("ygfirstdate"));
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
		         impdet.put("retmsg", "请输入预估第一批到货日期");
		         return impdet;
			 }
			 
			 if(item.get("ygprosdate")!=null && !item.get("ygprosdate").equals(""))
			 {
				 impdet.put("ygprosdate",item.get("ygprosdate"));
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
		         impdet.put("retmsg", "请输入估促销开始日期");
		         return impdet;
			 }
			 
			 if(item.get("ygproedate")!=null && !item.get("ygproedate").equals(""))
			 {
				 impdet.put("ygproedate",item.get("ygproedate"));
			 }
			 else
			 {
				 impdet.put("retcode", "-1");
		         impdet.put("retmsg", "请输入预估促销结束日期");
		         return impdet;
			 }
		 }
		
		 return impdet;
    }


    public ServiceResponse getCheckList(ServiceSession session, JSONObject jsonparam) throws Exception
    {
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "50003");
		
		if (StringUtils.isEmpty(jsonparam.get("billno")))
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} 为空", new Object[] { "","billno" });
		
		JSONArray checkList = getCheckData(jsonparam.getString("billno"), session);
		
		JSONObject json = new JSONObject();
		
        // flag "1" means at least one item is priced below the promotion price and exdata lists
        // them.
        if (checkList.size() <= 0) {
            json.put("flag", "0");
        } else {
            json.put("flag", "1");
            json.put("exdata",checkList);
        }

        return ServiceResponse.buildSuccess(json);
    }
	
	public JSONArray getCheckData(String billno, ServiceSession session) throws Exception
	{
		JSONArray checkList = new JSONArray();
		
		JSONObject json = new JSONObject();
		
		json.put("billno", billno);
		PopEventHeadBean bh = (PopEventHeadBean) doSearchOne(json, PopEventHeadBean.class);
		
		if(bh ==null)
			return checkList;
		
		StringBuffer total= new StringBuffer();
		
		json.clear();
		
		json.put("billno", billno);
		// total is shared by both searches, so its final content comes from the detail search.
		List<BillMktBean> mktlist = doSearch(json, BillMktBean.class,total);
		
		
		// Only detail rows with set mode 1 and price mode 1 are checked.
		json.put("popsetmodel", "1");
		json.put("prcmode", "1");
		List<PopEventDetailBean> bd = doSearch(json, PopEventDetailBean.class,total);
		
		for(int i = 0 ; i < bd.size() ; i++ )
		{
			PopEventDetailBean bd_row = bd.get(i);
			ServiceResponse response = null;
			JSONObject jsongoods = new JSONObject();
			
        	jsongoods.put("fields","org_code,item_code,item_name,sale_price");
        	jsongoods.put("barcode",bd_row.getGbbarcode());
        	jsongoods.put("jygs", bh.getCorpid());
        	JSONObject json_oldprice = new JSONObject();
			// Asks for items whose current sale price is lower than the row's promotion price.
			json_oldprice.put("$lt",bd_row.getDisprice());
			jsongoods.put("sale_price",json_oldprice );
        	
        	if(bh.getCategory() != null && !bh.getCategory().equals(""))
        		jsongoods.put("majorid",bh.getCategory());
        	
        	String methods = "";
    		
        	// Head store "00" with row store "ALL" means every store of the bill, queried through
        	// the by-org search with the store list.
        	if(bh.getMktid().equals("00") && bd_row.getMktid().equals("ALL"))
        	{
        		String[] mktid=new String[mktlist.size()];
	            for(int j=0;j<mktlist.size();j++)
	            {
	            	mktid[j]=mktlist.get(j).getMktid();	            			            	
	            }
	            jsongoods.put("org_code", mktid);
	            methods = "ocm.mdm.goods.searchbyorg";
        	}
        	else
        	{
        		if(!bh.getMktid().equals("00"))
	    			jsongoods.put("org_code",bh.getMktid());
	    		
	    		// A specific row store overrides the head store for this query.
	    		if(!bd_row.getMktid().equals("ALL"))
	    			jsongoods.put("org_code",bd_row.getMktid());
	    		methods = "ocm.mdm.goods.searchbyall";
        	}
        	
    		response = RestClientUtils.getRestUtils().sendRequest(session, methods,jsongoods.toJSONString());
    		JSONObject jobj = (JSONObject)response.getData();
    		// Rows with no matching goods are skipped; the response is assumed to carry
    		// total_results.
    		if(Double.parseDouble(jobj.get("total_results").toString())<1)
    			continue;
    		JSONArray goodsdata = (JSONArray) jobj.get("item_business");
    		
    		for(int k =0;k < goodsdata.size() ;k++ )
    		{
    			JSONObject json_goods = goodsdata.getJSONObject(k);
    			// Each returned item is tagged with the promotion price and row number it was
    			// checked against.
    			json_goods.put("disprice", bd_row.getDisprice());
    			json_goods.put("rowno", bd_row.getRowno());
    			checkList.add(json_goods);
    		}
		}
		
		return checkList;
	}
	
	@Override
	public ServiceResponse getdefaultsymbol(ServiceSession session,JSONObject jsonparam) throws Exception
	{
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");
		
		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session,"50003");
		if (StringUtils.isEmpty(jsonparam.get("billmoduleid")))
			return ServiceResponse.buildFailure(session,"50000","{0} {1} 为空",new Object[] { "","billmoduleid" });
		
		SqlSessionTemplate db = ((FMybatisTemplate) getStorageOperations(FMybatisTemplate.class)).getSqlSessionTemplate();
		Map<String, Object> map = new HashMap<String, Object>();
				
		//以绑定参数方式查询
		String newsql="Select popsymbol from billmain where billid=?";
		JdbcTemplate jdbc = new JdbcTemplate(db.getConfiguration().getEnvironment().getDataSource());
		List<Map<String, Object>> rows = jdbc.queryForList(newsql, jsonparam.get("billmoduleid").toString());
		// Only the first row is used; no row or a null value yields an empty popsymbol.
		map = (rows == null || rows.isEmpty()) ? null : rows.get(0);
		JSONObject json = new JSONObject();
		
		if (map!=null && map.get("popsymbol")!=null)
			json.put("popsymbol", map.get("popsymbol"));
		else
			json.put("popsymbol", "");
		
		return ServiceResponse.buildSuccess(json);
	}
	
	public ServiceResponse getdl(ServiceSession session,JSONObject jsonparam) throws Exception
	{
		if (session == null)
			return ServiceResponse.buildFailure(session,"50001");
		
		ServiceResponse response = null;
		JSONObject json = new JSONObject();
		// Adds mcclass 2 to the caller's parameters, so the caller's object is changed.
		jsonparam.put("mcclass", 2);
		response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.manacat.search", jsonparam.toJSONString());
		JSONObject jobj = new JSONObject();
		jobj = (JSONObject) response.getData();
		
		return ServiceResponse.buildSuccess(jobj);
	}
	
	public String getmktsBySaleregion(ServiceSession session,String saleregion)
	{
		JSONObject jsonpara = new JSONObject();
		jsonpara.put("saleregion", saleregion);
		jsonpara.put("lastflag", "Y");
		StringBuffer sb = new StringBuffer();
		try {
			ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, "ocm.mdm.org.search", jsonpara.toJSONString());
			JSONObject json = (JSONObject)response.getData();
			// A failed or empty lookup returns an empty string; exceptions are printed and the
			// codes gathered so far are still returned.
			if(json ==null || !json.containsKey("organization"))
				return "";
			
			JSONArray array = json.getJSONArray("organization");
			if(array== null || array.size() <= 0)
				return "";
			
			for(int i=0; i<array.size() ; i++)
			{
				JSONObject org = array.getJSONObject(i);
				sb.append(org.get("code")).append(",");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Drops the trailing comma, e.g. "01,02," becomes "01,02".
		if(sb.length()>0)
			sb.delete(sb.length()-1, sb.length());
		
		return sb.toString();
	}
	
	public String getmanapara(long ent_id,String mpid)
	{
		ManaparaServiceImpl manaparasrv = new ManaparaServiceImpl();
    	ManaparaBean manapara = manaparasrv.fgetmanapara(mpid, ent_id);
    	// A missing parameter yields an empty string, not null.
    	if(manapara==null)
    		return "";
    	return manapara.getMpvalue();
	}
	
	public double doubleConvert(double f,String precision)
	{
		int dec = 0;
		int flag = 0;
		double rtnvalue = 0;
		
		if(precision.equals("0"))
			rtnvalue = f;
		else if(precision.equals("1") || precision.equals("2") || precision.equals("3") || precision.equals("4"))
		{
			if(precision.equals("1"))
			{
				dec=1;
				flag=1;
			}
			else if(precision.equals("2"))
			{
				dec=1;
				flag=0;
			}
			else if(precision.equals("3"))
			{
				dec=0;
				flag=1;
			}
			else if(precision.equals("4"))
			{
				dec=0;
				flag=0;
			}
			rtnvalue = PrecisionUtils.doubleConvert(f, dec, flag);
		}
		else if(precision.equals("5"))
		{
			// Mode 5 rounds up to one decimal: if f already has one decimal it is kept, otherwise
			// 0.1 is added before truncating, e.g. 3.21 becomes 3.31 then 3.3... assuming flag 0
			// truncates, giving 3.3 for 3.21+0.1.
			if(f != PrecisionUtils.doubleConvert(f, 1, 0))
				rtnvalue = PrecisionUtils.doubleConvert(f + 0.1, 1, 0);
			else
				rtnvalue = f;
		}
		else if(precision.equals("6"))
		{
			// Mode 6 rounds up to an integer the same way, e.g. 4.2 plus 1 is 5.2, truncated to 5;
			// 4.0 stays 4.
			if(f != PrecisionUtils.doubleConvert(f, 0, 0))
				rtnvalue = PrecisionUtils.doubleConvert(f + 1, 0, 0);
			else
				rtnvalue = f;
		}
		// Precision values outside "0" to "6" return 0, not f.
		return rtnvalue;
	}
	
	
	@Transactional(propagation = Propagation.REQUIRED)
	public void genPopDetailRepeat(JSONArray array) throws Exception
	{
		// An empty or null array does nothing, so old repeat rows are kept in that case.
		if(array == null || array.size() <= 0)
			return;
		FStorageOperations storage = null;
		try {
			storage = getStorageOperations();
			// Tenant and source bill are taken from the first element only; all elements are
			// assumed to share them. Old rows are deleted before insert so the set is replaced,
			// not appended.
			Criteria criteria=Criteria.where("ent_id").is(array.getJSONObject(0).get("ent_id"))
           		.and("sourcebillno").is(array.getJSONObject(0).get("sourcebillno"));
           Query query = new Query(criteria);
           storage.delete(query, PopEventDetailRepeatBean.class);
			storage.insert(array, AbstractEntityBean.fetchAnnotationTableName(PopEventDetailRepeatBean.class));
		} finally {
			if (storage != null)
				storage.destroy();
		}
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse delpopdetail(ServiceSession session,JSONObject jsonparam) throws Exception
	{
		if(session == null)
		{
			return ServiceResponse.buildFailure(session, "50001");	
		}
		else if(StringUtils.isEmpty(jsonparam))
		{
			return ServiceResponse.buildFailure(session, "50003");
		}
		else if(StringUtils.isEmpty(jsonparam.get("billno")))
		{
			return ServiceResponse.buildFailure(session, "50000", "{0} {1} 为空", new Object[] { "","billno" });
		}
		
		FStorageOperations storage =null;
		
		try {
			
			storage = this.getStorageOperations();
			// The "array" value is a comma-separated list of row numbers; it must be present,
			// otherwise toString() throws. Values stay strings, so rowno matching depends on how
			// the stored field is typed.
			String[] inlist=jsonparam.get("array").toString().split(",");
			Criteria criteria=Criteria.where("ent_id").is(session.getEnt_id())
           		.and("sourcebillno").is(jsonparam.get("billno"))
           		.and("rowno").in(inlist);
           Query query = new Query(criteria);
           // Rows are processed in popsetmode order so deletes run in a stable sequence.
           query.with(new Sort(Sort.Direction.ASC, "popsetmode"));
           
           this.getLogger().info(query.toString());
           
           // Reads the repeat rows of the source bill and turns each into a delete on the detail
           // table of the target bill.
           List<PopEventDetailRepeatBean> detlist = storage.select(query, PopEventDetailRepeatBean.class);
           for(PopEventDetailRepeatBean repeat :detlist)
           {
        	   Criteria criteria_del=Criteria.where("ent_id").is(session.getEnt_id());
        	   criteria_del.and("billno").is(jsonparam.get("billno"));
        	   
        	   // For these item-level modes the delete is keyed on gbid unconditionally, even when
        	   // gbid is empty.
        	   if(repeat.getPopsetmode().equals("0000000001") || repeat.getPopsetmode().equals("0010000000") || 
        			   repeat.getPopsetmode().equals("1000000000")|| repeat.getPopsetmode().equals("0000000101") || 
        			   repeat.getPopsetmode().equals("0010000100") || repeat.getPopsetmode().equals("1100000000"))
        	   {
        		   criteria_del.and("gbid").is(repeat.getGbid());
        	   }
        	   else if(!StringUtils.isEmpty(repeat.getGbid()))
           		{
        		   	criteria_del.and("gbid").is(repeat.getGbid());
           		}
           		else if(repeat.getPopsetmode().equals("0000100000") ||repeat.getPopsetmode().equals("0000100100") )
           		{
           			criteria_del.and("supid").is(repeat.getSupid());
           		}
           		else if(repeat.getPopsetmode().equals("0000001000") ||repeat.getPopsetmode().equals("0000001100") )
           		{
           			criteria_del.and("ppcode").is(repeat.getPpcode());
           		}
           		else if(repeat.getPopsetmode().equals("0000010000") ||repeat.getPopsetmode().equals("0000010100") )
           		{
           			criteria_del.and("catcode").is(repeat.getCatcode());
           		}
           		else if(repeat.getPopsetmode().equals("0"))
           		{
           			criteria_del.and("mfid").is(repeat.getMfid());
           			criteria_del.and("catcode").is(repeat.getCatcode());
           			criteria_del.and("ppcode").is(repeat.getPpcode());
           		}
        	   
        	   // Characters 7..7 of popsetmode select the supplier-group scope; substring(7, 8)
        	   // throws when the mode is shorter than 8 characters, so the "0" mode reaching this
        	   // line fails here.
        	   if(repeat.getPopsetmode().substring(7, 8).equals("1") 
           				&& !repeat.getMfid().equalsIgnoreCase("all"))
           		{
           			// Narrows the delete to rows whose mfid equals this row's mfid; the nested
           			// orOperator sits on the same Criteria, so the combined condition is built by
           			// Spring Data from both clauses.
           			criteria_del.andOperator(
           					Criteria.where("mfid").is(repeat.getMfid()).orOperator(
           							Criteria.where("mfid").is("ALL")
           							)
           					);
           		}
            	
        		Query querydel = new Query(criteria_del);
        		this.getLogger().info(querydel.toString());
        		storage.delete(querydel, PopEventDetailBean.class);
           }
		
		} finally {
			if (storage != null)
			{
				storage.destroy();
			}
		}
		
		return ServiceResponse.buildSuccess("");
		
	}
	
}
