package com.calnotor.omp.work.componet;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.omp.work.entity.event.PopGoldHeadBean;
import com.calnotor.omp.work.service.PopGoldService;
import java.util.HashMap;
import java.util.Map;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring bean name that callers look this service up by. Each Verifyeffect method returns a detail
 * map; a failed row carries retcode "-1" and retmsg, and callers must check retcode because the
 * map stops filling at the first failure.
 */
@Component("omp.work.goldpro")
public class PopGoldServiceImpl extends BillCommonServiceImpl<PopGoldHeadBean> implements PopGoldService {

    //checks an import row and builds its detail map (popsetmodel 2); sets retcode/retmsg on failure
    @Transactional(propagation = Propagation.REQUIRED)
    public Map<String,Object> Verifyeffect6002203_2(JSONObject item ,JSONObject para,String billmoudleid,String billno,Long ent_id) {

        Map<String,Object>impdet=new HashMap<String,Object>();
        
        impdet.put("rowno",item.getInteger("rowno"));
        impdet.put("billno",billno);
        impdet.put("ent_id", ent_id);
        // Keeps only the first seven characters, so "6002203_2" is stored as "6002203". An id
        // shorter than seven characters throws instead of producing a map.
        impdet.put("billmoudleid",billmoudleid.substring(0,7));        
        if (item.getString("mfid")!= null&&!item.getString("mfid").equals("")){

            impdet.put("mfid",item.getString("mfid").trim());
            // The display name is the trimmed code in brackets followed by the raw name, e.g.
            // "[M01]" + "Store A". If mfid_name is absent, the text "null" is appended.
            impdet.put("mfid_name","["+item.getString("mfid").trim()+"]"+item.getString("mfid_name"));  
        }
        else {
            // Empty strings, not missing keys, so later steps always find mfid, ppcode and catcode
            // in the map.
            impdet.put("mfid","");
            impdet.put("mfid_name","");              
        }
        if (item.getString("ppcode")!= null&&!item.getString("ppcode").equals("")){

            impdet.put("ppcode",item.getString("ppcode").trim());
            impdet.put("ppcode_name","["+item.getString("ppcode").trim()+"]"+item.getString("ppcode_name"));  
        }
        else {
            impdet.put("ppcode","");
            impdet.put("ppcode_name","");                
        }
        if (item.getString("catcode")!= null&&!item.getString("catcode").equals("")){

            impdet.put("catcode",item.getString("catcode").trim());
            impdet.put("catcode_name","["+item.getString("catcode").trim()+"]"+item.getString("catcode_name"));  
        }
        else {
            impdet.put("catcode","");
            impdet.put("catcode_name","");                
        }
        impdet.put("popsetmodel","2");
        // A blank or absent join model defaults to "N". Any other value is copied unchanged.
        impdet.put("popjoinmodel",(item.get("popjoinmodel")!=null&&!item.get("popjoinmodel").equals(""))?item.get("popjoinmodel"):"N");
        // Module 6002214_2 skips every price and limit field below. Its map holds only the
        // identity, scope and join fields set above.
        if (!billmoudleid.equals("6002214_2")){
            if (item.get("popjj")!= null&&!item.get("popjj").equals("")){
                impdet.put("popjj",Double.parseDouble(item.get("popjj").toString()));
            }
            else{
                // A missing value is stored as Integer 0, while a present one is a Double. Readers
                // of the map should treat these values as Number.
                impdet.put("popjj",0);
            } 
            impdet.put("ispopkk","");
            if (item.get("popzkfd")!= null&&!item.get("popzkfd").equals("")){
                impdet.put("popzkfd",item.getDouble("popzkfd"));
            }
            else{
                // With no value in the row, the batch-level value from para is used. If para also
                // lacks it, the value is null and the check below rejects the row.
                impdet.put("popzkfd",para.getDouble("popzkfd"));
            }
            if (item.get("orderlimit")!= null&&!item.get("orderlimit").equals("")){
                impdet.put("orderlimit",Double.parseDouble(item.get("orderlimit").toString()));
            }
            else{
                impdet.put("orderlimit",0);
            } 
            if (item.get("custdaylimit")!= null&&!item.get("custdaylimit").equals("")){
                impdet.put("custdaylimit",Double.parseDouble(item.get("custdaylimit").toString()));
            }
            else{
                impdet.put("custdaylimit",0);
            } 
            if (item.get("custtotlimit")!= null&&!item.get("custtotlimit").equals("")){
                impdet.put("custtotlimit",Double.parseDouble(item.get("custtotlimit").toString()));
            }
            else{
                impdet.put("custtotlimit",0);
            }
            if (item.get("topicdaylimit")!= null&&!item.get("topicdaylimit").equals("")){
                impdet.put("topicdaylimit",Double.parseDouble(item.get("topicdaylimit").toString()));
            }
            else{
                impdet.put("topicdaylimit",0);
            } 
            if (item.get("topictotlimit")!= null&&!item.get("topictotlimit").equals("")){
                impdet.put("topictotlimit",Double.parseDouble(item.get("topictotlimit").toString()));
            }
            else{
                impdet.put("topictotlimit",0);
            }
            
            // Bounds are inclusive, so 0 and 1 are accepted. A non-numeric value throws
            // NumberFormatException rather than setting retcode.
            if ( !StringUtils.isEmpty(item.get("popzkmk"))){
            	if(Double.parseDouble(item.get("popzkmk").toString()) > 1.00 || 
            			Double.parseDouble(item.get("popzkmk").toString()) < 0){
            		
            		impdet.put("retcode", "-1");
            		impdet.put("retmsg", "折扣门槛不在0-1范围内");
            		// This return comes before popzkfd is validated, so a row with both fields
            		// wrong reports only this message.
            		return impdet;
            	}
                impdet.put("popzkmk",Double.parseDouble(item.get("popzkmk").toString()));
            }
            else{
                impdet.put("popzkmk",0);
            }            
            // popzkfd is never "" here; this catches the null left when neither the row nor para
            // supplied it.
            if (impdet.get("popzkfd")== null||impdet.get("popzkfd").equals("")){
                impdet.put("retcode","-1");
                impdet.put("retmsg","请输入供应商折扣承担");
                return impdet;
            }  
            double popzkfd=Double.parseDouble(impdet.get("popzkfd").toString());
            // 0 and 1 are both accepted. 1.5 or -0.1 fail the row.
            if (popzkfd<0||popzkfd>1){
                impdet.put("retcode","-1");
                impdet.put("retmsg","供应商折扣承担只能0-1之间");
                return impdet;
            }             
            // Only modules 6002203_2 and 6002206_2 require a discount form. Other modules skip it,
            // so their map has no prcmode, disrate, disamt or disprice.
            if (billmoudleid.equals("6002203_2")||billmoudleid.equals("6002206_2")){
                if (item.getString("prcmode")== null||item.getString("prcmode").equals("")){
                    impdet.put("retcode","-1");
                    impdet.put("retmsg","请输入折扣形式");
                    return impdet;
                }
                impdet.put("prcmode",item.getString("prcmode"));
                // Form "2" is a discount rate and form "3" is a fixed amount off. The unused pair
                // is zeroed so exactly one discount value is non-zero.
                if (impdet.get("prcmode").toString().equals("2")){
                    if (item.get("disrate")== null||item.get("disrate").equals("")){
                        impdet.put("retcode","-1");
                        impdet.put("retmsg","请输入折扣率");
                        return impdet;
                    }    
                    if (Double.parseDouble(item.get("disrate").toString())>1||Double.parseDouble(item.get("disrate").toString())<0){
                        impdet.put("retcode","-1");
                        impdet.put("retmsg","折扣率只能在0-1之间");
                        return impdet;    
                    }     
                    impdet.put("disamt",0);
                    impdet.put("disprice",0);
                    impdet.put("disrate",Double.parseDouble(item.get("disrate").toString()));                     
                }
                else{
                    if (impdet.get("prcmode").toString().equals("3")){
                        if (item.get("disamt")== null||item.get("disamt").equals("")){
                            impdet.put("retcode","-1");
                            impdet.put("retmsg","请输入减价金额");
                            return impdet;
                        } 
                        // Only negatives fail. An amount of 0 is accepted, and there is no upper
                        // bound.
                        if (Double.parseDouble(item.get("disamt").toString())<0){
                            impdet.put("retcode","-1");
                            impdet.put("retmsg","减价金额不能小于0");
                            return impdet;    
                        }      
                        impdet.put("disrate",0);
                        impdet.put("disamt",Double.parseDouble(item.get("disamt").toString()));
                        impdet.put("disprice",0);  
                    }
                    else{
                        impdet.put("retcode","-1");
                        impdet.put("retmsg","折扣方式不正确");
                        return impdet;
                    }
                }
            }            
        }
        // Success is marked by the absence of retcode, not by a separate flag.
        return impdet;
    }
   
  //checks an import row and builds its detail map (popsetmodel 3, supplier from code/name)
    @Transactional(propagation = Propagation.REQUIRED)
    public Map<String,Object> Verifyeffect6002203_3(JSONObject item ,JSONObject para,String billmoudleid,String billno,Long ent_id) {

        Map<String,Object>impdet=new HashMap<String,Object>();
        
        impdet.put("rowno",item.getInteger("rowno"));
        impdet.put("billno",billno);
        impdet.put("ent_id", ent_id);
        // Same seven-character truncation as in the popsetmodel 2 variant, e.g. "6002203_3"
        // becomes "6002203".
        impdet.put("billmoudleid",billmoudleid.substring(0,7));  
        if (item.getString("mfid")!= null&&!item.getString("mfid").equals("")){
            impdet.put("mfid",item.getString("mfid").trim());
            impdet.put("mfid_name","["+item.getString("mfid").trim()+"]"+item.getString("mfid_name"));  
        }
        else {
            impdet.put("mfid","");
            impdet.put("mfid_name","");              
        }
        // The supplier comes straight from the row's code and name with no trim or bracketed
        // prefix, unlike the mfid fields. Either may be null.
        impdet.put("supid",item.getString("code"));
        impdet.put("supid_name",item.getString("name")); 
        impdet.put("popsetmodel","3");
        impdet.put("popjoinmodel",(item.get("popjoinmodel")!=null&&!item.get("popjoinmodel").equals(""))?item.get("popjoinmodel"):"N");
        // Module 6002214_3 skips the price and limit checks, mirroring 6002214_2 above.
        if (!billmoudleid.equals("6002214_3")){
            if (item.get("popjj")!= null&&!item.get("popjj").equals("")){
                impdet.put("popjj",Double.parseDouble(item.get("popjj").toString()));
            }
            else{
                impdet.put("popjj",0);
            } 
            impdet.put("ispopkk","");
            if (item.get("popzkfd")!= null&&!item.get("popzkfd").equals("")){
                impdet.put("popzkfd",item.getDouble("popzkfd"));
            }
            else{
                impdet.put("popzkfd",para.getDouble("popzkfd"));
            }
            if (item.get("orderlimit")!= null&&!item.get("orderlimit").equals("")){
                impdet.put("orderlimit",Double.parseDouble(item.get("orderlimit").toString()));
            }
            else{
                impdet.put("orderlimit",0);
            } 
            if (item.get("custdaylimit")!= null&&!item.get("custdaylimit").equals("")){
                impdet.put("custdaylimit",Double.parseDouble(item.get("custdaylimit").toString()));
            }
            else{
                impdet.put("custdaylimit",0);
            } 
            if (item.get("custtotlimit")!= null&&!item.get("custtotlimit").equals("")){
                impdet.put("custtotlimit",Double.parseDouble(item.get("custtotlimit").toString()));
            }
            else{
                impdet.put("custtotlimit",0);
            }
            if (item.get("topicdaylimit")!= null&&!item.get("topicdaylimit").equals("")){
                impdet.put("topicdaylimit",Double.parseDouble(item.get("topicdaylimit").toString()));
            }
            else{
                impdet.put("topicdaylimit",0);
            } 
            if (item.get("topictotlimit")!= null&&!item.get("topictotlimit").equals("")){
                impdet.put("topictotlimit",Double.parseDouble(item.get("topictotlimit").toString()));
            }
            else{
                impdet.put("topictotlimit",0);
            }
            
            // Same inclusive 0 to 1 rule and early return as in the popsetmodel 2 variant.
            if ( !StringUtils.isEmpty(item.get("popzkmk"))){
                if(Double.parseDouble(item.get("popzkmk").toString()) > 1.00 || 
                			Double.parseDouble(item.get("popzkmk").toString()) < 0){
                		
                		impdet.put("retcode", "-1");
                		impdet.put("retmsg", "折扣门槛不在0-1范围内");
                		return impdet;
                }
                impdet.put("popzkmk",Double.parseDouble(item.get("popzkmk").toString()));
            }
            else{
                impdet.put("popzkmk",0);
            }            
            if (impdet.get("popzkfd")== null||impdet.get("popzkfd").equals("")){
                impdet.put("retcode","-1");
                impdet.put("retmsg","请输入供应商折扣承担");
                return impdet;
            }  
            double popzkfd=Double.parseDouble(impdet.get("popzkfd").toString());
            if (popzkfd<0||popzkfd>1){
                impdet.put("retcode","-1");
                impdet.put("retmsg","供应商折扣承担只能0-1之间");
                return impdet;
            }             
            // The discount form is only required for modules 6002203_3 and 6002206_3.
            if (billmoudleid.equals("6002203_3")||billmoudleid.equals("6002206_3")){
                if (item.getString("prcmode")== null||item.getString("prcmode").equals("")){
                    impdet.put("retcode","-1");
                    impdet.put("retmsg","请输入折扣形式");
                    return impdet;
                }
                impdet.put("prcmode",item.getString("prcmode"));
                if (impdet.get("prcmode").toString().equals("2")){
                    if (item.get("disrate")== null||item.get("disrate").equals("")){
                        impdet.put("retcode","-1");
                        impdet.put("retmsg","请输入折扣率");
                        return impdet;
                    }    
                    if (Double.parseDouble(item.get("disrate").toString())>1||Double.parseDouble(item.get("disrate").toString())<0){
                        impdet.put("retcode","-1");
                        impdet.put("retmsg","折扣率只能在0-1之间");
                        return impdet;    
                    }     
                    impdet.put("disamt",0);
                    impdet.put("disprice",0);
                    impdet.put("disrate",Double.parseDouble(item.get("disrate").toString()));                     
                }
                else{
                    if (impdet.get("prcmode").toString().equals("3")){
                        if (item.get("disamt")== null||item.get("disamt").equals("")){
                            impdet.put("retcode","-1");
                            impdet.put("retmsg","请输入减价金额");
                            return impdet;
                        } 
                        if (Double.parseDouble(item.get("disamt").toString())<0){
                            impdet.put("retcode","-1");
                            impdet.put("retmsg","减价金额不能小于0");
                            return impdet;    
                        }      
                        impdet.put("disrate",0);
                        impdet.put("disamt",Double.parseDouble(item.get("disamt").toString()));
                        impdet.put("disprice",0);  
                    }
                    else{
                        impdet.put("retcode","-1");
                        impdet.put("retmsg","折扣方式不正确");
                        return impdet;
                    }
                }
            }            
        }
        return impdet;
    }  

  //checks a goods row with a new purchase price and builds its detail map (popsetmodel 1)
    @Transactional(propagation = Propagation.REQUIRED)
    public Map<String,Object> Verifyeffect6002210(JSONObject item ,JSONObject para,String billmoudleid,String billno,Long ent_id) {
        Map<String,Object>impdet=new HashMap<String,Object>();
		// Never set to true in this method, so a missing kksupid always falls through to the
		// vendor_id branch.
		boolean multeorg  = false;
	       
		// Throws NullPointerException if mfid is absent. The comparison ignores case, so "all" and
		// "All" are rejected too.
		if(item.getString("mfid").toUpperCase().equals("ALL")) {
	       	impdet.put("retcode","-1");
	       	impdet.put("retmsg","门店不允许为ALL");
	           return impdet;
	     }
	       		     
	    // The barcode, item, category and brand fields below are trimmed without null checks. The
	    // row must carry all of them, or a NullPointerException ends the call.
	    impdet.put("billmoudleid",billmoudleid.substring(0,7));
	    impdet.put("rowno",item.getInteger("rowno"));
	    impdet.put("billno",billno);
	    impdet.put("ent_id", ent_id);
	    impdet.put("mfid",item.getString("mfid").trim());
	    impdet.put("mfid_name","["+item.getString("mfid").trim()+"]"+item.getString("mfid_name"));
	    impdet.put("gbbarcode", item.getString("barcode").trim());
	    impdet.put("gbid", item.getString("item_code").trim());
	    impdet.put("gbname", item.getString("item_name").trim());
	    impdet.put("oldjj", item.getDouble("purchase_price"));
	    impdet.put("oldprice", item.getDouble("sale_price"));
	    impdet.put("wmid", item.getString("trading_term"));
	    impdet.put("status", item.getString("status"));
	    impdet.put("goodstype", item.getString("mattype"));
	    impdet.put("catcode", item.getString("cat_code").trim());
	    impdet.put("catcode_name","["+item.getString("cat_code").trim()+"]"+item.getString("cat_name"));
	    impdet.put("ppcode", item.getString("brand_code").trim());
	    impdet.put("ppcode_name","["+item.getString("brand_code").trim()+"]"+item.getString("brand_name"));
	    impdet.put("popsetmodel","1");
	    impdet.put("popjoinmodel","Y");
	    impdet.put("purchase", item.getDouble("purchase_price"));
	    impdet.put("normal_price", item.getDouble("n_purchase_price"));
	    impdet.put("original_price", item.getDouble("sale_price"));
	    impdet.put("company", item.getString("unit"));
	    impdet.put("sales", item.getString("spec"));
	    
	    // Throws if para has no modifytype. It is read before now_purchase is checked, so that
	    // failure comes first.
	    String modifytype = para.get("modifytype").toString();
	    
		if ((item.get("now_purchase")!= null&&!item.get("now_purchase").equals(""))){
			// 0 is allowed as a new purchase price; only negatives fail.
			if(Double.parseDouble(item.get("now_purchase").toString())< 0){
	    		impdet.put("retcode","-1");
		        impdet.put("retmsg","新进价不能小于0");
		    	return impdet;
			}	    	
			impdet.put("now_purchase",Double.parseDouble(item.get("now_purchase").toString()));
            //modifytype 3 and 4 allow the new purchase price to exceed the old one
            if((!modifytype.equals("3") && !modifytype.equals("4")) && Double.parseDouble(impdet.get("now_purchase").toString())>Double.parseDouble(impdet.get("purchase").toString())){
                impdet.put("retcode","-1");
                impdet.put("retmsg","商品新进价不允许大于原进价");
                return impdet;                        
            } 
            // Is_makeup is only filled when ispopbc is present. An explicit is_makeup then
            // overrides the ispopbc value.
            if ((item.get("ispopbc")!= null&&!item.get("ispopbc").equals(""))){
                if ((item.get("is_makeup")!= null&&!item.get("is_makeup").equals(""))){
                    // "Y" maps to "1" and "N" maps to "2", after trimming and ignoring case. Any
                    // other text leaves is_makeup unset.
                    if (item.get("is_makeup").toString().trim().toUpperCase().equals("Y")){ 
                        impdet.put("is_makeup","1");
                    }
                    else{
                        if (item.get("is_makeup").toString().trim().toUpperCase().equals("N")){ 
                            impdet.put("is_makeup","2");
                        }
                    }                     
                }
                else{
                    impdet.put("is_makeup",item.getString("ispopbc"));               
                }
            }
            else{
                impdet.put("is_makeup","");  
            }
            // The deduction supplier takes priority over the row's own vendor. If both are blank,
            // supid is left unset.
            if ((item.get("kksupid")!= null&&!item.get("kksupid").equals(""))){
                impdet.put("supid",item.getString("kksupid"));
                impdet.put("supid_name","["+item.getString("kksupid")+"]"+item.getString("kksupid_name")); 
            }
            else{
                if (multeorg)
                {
                    impdet.put("supid","");
                    impdet.put("supid_name","");   
                }
                else
                {
                	if ((item.getString("vendor_id")!= null&&!item.getString("vendor_id").equals(""))){
                       impdet.put("supid",item.getString("vendor_id"));
                	   impdet.put("supid_name","["+item.getString("vendor_id")+"]"+item.getString("vendor_name"));
                	   
                	}               
                } 
            }
            if (item.get("popjj")!= null&&!item.get("popjj").equals("")){
                // Stored as given, without parsing to Double as in the other variants. Its type
                // depends on the incoming JSON.
                impdet.put("popjj",item.get("popjj"));
            }
            else{
                impdet.put("popjj",0);
            }            
		}
	        
		else{
		    // The new purchase price is mandatory for this module. All descriptive fields above
		    // are already in the map when this failure returns.
		    impdet.put("retcode","-1");
		    impdet.put("retmsg","请输入新进价");
		    return impdet;
		}
		
	    return impdet;
	    
    }

}
