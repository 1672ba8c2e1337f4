/*
 * Service for the joint-purchase gross restore bill. Besides the inherited bill handling, it hooks
 * audit and cancel, imports detail rows from Excel and fetches promotion information. On audit,
 * the bill's rows from select_grossrestore get a fresh key and the database time and are inserted
 * into grossrestorelist. On cancel, a billno/ent_id record goes into grossrestorecancel.
 * importexcel reads and merges the uploaded sheets, drops rows without gbbarcode and repeated
 * ones, checks restore type, value and share rates, and fills in item and vendor details from
 * master data. It then replaces the bill's detail rows through importInsertDetail. geteventinfo is
 * a separate read that builds one promotion bill with its topic name, markets and channels.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.billservice.BillAbstractHeadBean;
import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.ExcelUtils;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.work.entity.topic.GrossRestoreDetailBean;
import com.calnotor.omp.work.entity.topic.GrossRestoreHeadBean;
import com.calnotor.omp.work.service.GrossRestoreService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 联采毛利还原单
 *
 */

@Component("omp.work.grossresotre")

public class GrossRestoreServiceImpl extends BillCommonServiceImpl<GrossRestoreHeadBean> implements GrossRestoreService {
 
	@Override
	 @Transactional(propagation = Propagation.REQUIRED)
	 protected Set<String> beforeBillAudit(BillAbstractHeadBean bill) throws Exception {
		
		Map<String, Object> para= new HashMap<>();
		para.put("billno", bill.getBillno());
		para.put("ent_id", bill.getEnt_id());
		
		Map<String, Object> utcmap = ((FMybatisTemplate)this.getStorageOperations()).getSqlSessionTemplate().selectOne("mybatis.sql.select_UNIX_TIMESTAMP");
		// The database clock is read once, so every copied row gets the same ph_timestamp.
		// parseLong throws if utctime is not an integer string.
		long utctime = Long.parseLong(utcmap.get("utctime").toString());
		
		List<Map<String, Object>> list=((FMybatisTemplate)this.getStorageOperations()).getSqlSessionTemplate().selectList("select_grossrestore",para);
		for(Map<String, Object> row:list){
			// Each row gets its own unique ph_key before the batch insert.
			row.put("ph_key", UniqueID.getUniqueID());
			row.put("ph_timestamp", utctime);
			
		}
		this.getStorageOperations().insert(list, "grossrestorelist");
        return null;
    }
 
	 @Transactional(propagation = Propagation.REQUIRED)
	 protected Set<String> beforeBillCancel(BillAbstractHeadBean bill) throws Exception {
		
		Map<String, Object> para= new HashMap<>();
		para.put("billno", bill.getBillno());
		para.put("ent_id", bill.getEnt_id());
		
		para.put("ph_timestamp", new Date());
		
		getStorageOperations().insert(para, "grossrestorecancel");
		
        return null;
    }
	
	/**
	 * param is an optional JSON string holding fields, maxrow and billno; list holds one or more
	 * uploaded files, which are merged into one row array.
	 */
	public Object importexcel(ServiceSession session, String param, List<FileImportObject> list) throws Exception {

		// 获取开始时间
		long starttime = System.currentTimeMillis();
		
		this.getLogger().info("import start: " + starttime);
		
		String fields = null;
		// Stays -1 unless param supplies maxrow; the value is passed unchanged to the Excel
		// readers.
		long maxrow = -1;
		String billno = null;
		
		if (!StringUtils.isEmpty(param)) {
			 // 获取解析参数
			JSONObject json = JSON.parseObject(param);
			// 是否指定读取列
			if (!StringUtils.isEmpty(json.get("fields"))) {
				fields = json.getString("fields");
			}
			// 读取最大行数限制
			if (!StringUtils.isEmpty(json.get("maxrow"))) {
				// parseLong throws NumberFormatException for a non-integer maxrow.
				maxrow = Long.parseLong(json.get("maxrow").toString());
			}
			// 是否新导入单据
			if (!StringUtils.isEmpty(json.get("billno"))) {
				// If billno is absent, every imported row gets a null billno and the response's
				// reload value is null.
				billno = json.getString("billno");
			}
		}
		
		// 导入数据
		JSONArray array = null;

		// 判断是否有导入上传了多个文件,一次性读入
		for (FileImportObject fio : list) {

			JSONArray ary = null;

			// 读取所有数据
			if (fio.getFilename().toLowerCase().endsWith(".xlsx")) {
				ary = ExcelUtils.XLSXtoJSONArray(fio.getStream(), fields, maxrow);
			} else {
				ary = ExcelUtils.XLStoJSONArray(fio.getStream(), fields, maxrow);
			}

			
			 // 合并多个excel
			if (array != null) {
				array.addAll(ary);
			} else {
				array = ary;
			}
		}
		
		// 获取结束时间
		long xlstime = System.currentTimeMillis() - starttime;
		
		this.getLogger().info("import end  : " + starttime + " excel: " + (xlstime) + " ms");
		
		// 当前行数据
		JSONObject outjson;

		// 处理excel
		int rowno = 0;

		// 根据商品编码获取商品条码，并加入到导入数据中
		if (array != null)
		{
			for (int i = 0; i < array.size(); i++) {
				
				// rowno counts every row read, including rows later removed, so error messages
				// give the row's position in the merged input. For example, with rows A, blank and
				// B, a fault in B is reported as row 3.
				rowno ++;
				
				// 判断是否含有条码
				outjson = array.getJSONObject(i);
				Object obj = outjson.get("gbbarcode");
				
				 // 跳过没有商品编码的行
				if (StringUtils.isEmpty(obj)) {
					// After removing a row, the next row shifts into index i; decrementing i makes
					// the loop visit it instead of skipping it.
					array.remove(i);
					i--;
					continue;
				} else {
					
					// Numeric Excel cells come back as Double, so 123.0 becomes "123"; without
					// this, the string compare in the duplicate check and the later master-data
					// matching would see "123.0".
					if (obj instanceof Double) {
						
						double val = Double.valueOf(((Double) obj));
						outjson.put("gbbarcode", String.valueOf((long) val));
					}
					
					// Blank values become null, so empty cells are stored as nulls rather than
					// empty strings.
					for (String s : outjson.keySet()) {
						if (StringUtils.isEmpty(outjson.get(s))) {
							outjson.put(s, null);
						}
					}

					// 检查本批次是否有重复商品编码，如果有,跳过多余的行
					boolean exist = false;
					// Only rows kept so far, at indexes 0 to i-1, are compared, so the first row
					// with a given code wins and later repeats are dropped.
					for (int j = 0; j < i; j++) {
						JSONObject jsn = array.getJSONObject(j);
						if (outjson.getString("gbbarcode").equals(jsn.getString("gbbarcode"))) {
							exist = true;
							break;
						}
					}
					
					if (exist) {
						array.remove(i);
						i--;
						continue;
					}
					else {
						obj = outjson.get("storemode");
						if (StringUtils.isEmpty(obj)) {
							throw new ServiceException("10000", "第{0}行未填写还原类型", new Object[] { rowno });
						}
						else {

							// storemode is turned from 1.0 into "1" because the rate check below
							// compares it with the string "1".
							if (obj instanceof Double) {
								
								double val = Double.valueOf(((Double) obj));
								outjson.put("storemode", String.valueOf((int) val));
							}
							

							// Numeric vendor codes are turned into integer strings so they can
							// match the code returned from vendor master data.
							obj = outjson.get("supid_name");
							if (obj instanceof Double) {
								
								double val = Double.valueOf(((Double) obj));
								outjson.put("supid_name", String.valueOf((int) val));
							}

							if (StringUtils.isEmpty(outjson.get("storevalue"))) {
								
								throw new ServiceException("10000", "第{0}行未填写还原值", new Object[] { rowno });
							}
							else {
								// A missing share rate counts as 0 in the sums below.
								double ft1 = StringUtils.isEmpty(outjson.get("sharerate1")) ? 0 : outjson.getDouble("sharerate1");
								double ft2 = StringUtils.isEmpty(outjson.get("sharerate2")) ? 0 : outjson.getDouble("sharerate2");;
								double ft3 = StringUtils.isEmpty(outjson.get("sharerate3")) ? 0 : outjson.getDouble("sharerate3");;

								if (StringUtils.isEmpty(ft1)&&StringUtils.isEmpty(ft2)&&StringUtils.isEmpty(ft3)) {//承担比例全空时，加条错误提示返回
									throw new ServiceException("10000", "第{0}行必须填写一个承担比例", new Object[] { rowno });
								}else {
									// sum is used only in error messages; the check itself uses
									// decsum.
									double sum = ft1+ft2+ft3;//各承担比例累加
									BigDecimal decsum = BigDecimal.valueOf(ft1).add(BigDecimal.valueOf(ft2)).add(BigDecimal.valueOf(ft3));
									double storevalue = outjson.getDouble("storevalue");//还原值
									String storemode = outjson.getString("storemode");//还原方式

									//还原方式1 提示：各承担合计（sum）必须等于还原值（storevalue）
									if (storemode.equals("1")) {
										 // Decimal comparison: rates such as 0.1+0.2+0.7 are
										 // summed as decimals, so binary rounding error does
										 // not reject them.
										 if(decsum.compareTo(BigDecimal.valueOf(storevalue)) != 0) {
											 // In restore mode 1 the rates must add up to the
											 // restore value: 30, 20 and 50 pass for a value of
											 // 100, while 30 and 20 fail.
											 throw new ServiceException("10000", "第{0}行还原方式[{1}]的各承担合计[{2}]必须等于还原值[{3}]", new Object[] {rowno, storemode,sum,storevalue});
										 }
									}else {//其他还原方式提示：各承担合计（sum）必须等于1
										// In any other mode the rates must add up to exactly 1:
										// 0.5, 0.5 and 0 pass, while 0.5 and 0.4 fail. compareTo
										// ignores scale, so 1.0 equals 1.
										if(decsum.compareTo(BigDecimal.ONE) != 0) {
											 throw new ServiceException("10000", "第{0}行还原方式[{1}]的各承担合计[{2}]必须等于1", new Object[] {rowno, storemode,sum});
										}
											
									}
								}
								
								
								
							}
						}
						
					}
				}

				
				
				
				
			}

			// 查询参数
			String flds = "barcode,item_code,item_name,brand_code,brand_name,source_cat_code,source_cat_name,purchase_price,reference_price";
			// The later matching compares each result's item_code with the row's gbbarcode, so at
			// this point that column is treated as an item code.
			JSONArray itemarray = MasterDataServiceImpl.getInstance().batchQueryGoods(session, array, "gbbarcode", "item_code", flds);
			
			//查询供应商编码
			flds = "code,name";
			// Vendor results are matched on code against the row's supid_name value.
			JSONArray suparray = MasterDataServiceImpl.getInstance().batchQueryVendor(session, array, "supid_name", "code", flds);
			
			
			//逐行赋值
			int rowcount = array.size();
			
				// 批量获取唯一标识
				List<Long> ids = UniqueID.getUniqueIDArray(rowcount);
				
				// All rows share one timestamp; ph_key values come from the batch of ids in row
				// order.
				Date dt = new Date();
				
				//逐行读取检查批量查询结果
				for (int i = 0; i < rowcount; i++) {
					
					outjson = array.getJSONObject(i);
					outjson.put("ent_id", session.getEnt_id());
					outjson.put("ph_timestamp", dt);
					outjson.put("ph_key", ids.get(i));
					outjson.put("billno",  billno);
					// rowno is renumbered 1..n over the kept rows, unlike the error-message
					// counter, which counted skipped rows too.
					outjson.put("rowno",  i+1);

					outjson.remove("flag");

					//from 商品
					for(int j=0;j<itemarray.size();j++)
					{
						JSONObject itemjson = itemarray.getJSONObject(j);
						
						// On a match, gbbarcode is replaced by the real barcode and gbid holds the
						// item code. A row with no match keeps its imported value and gets no
						// gbid, category or brand fields.
						if(itemjson.getString("item_code").equalsIgnoreCase(outjson.getString("gbbarcode")))
						{
							//商品条码
							outjson.put("gbbarcode", itemjson.getString("barcode"));
							
							//商品编号
							outjson.put("gbid", itemjson.get("item_code"));
							//商品名称
							outjson.put("gbname", itemjson.get("item_name"));
							//小类编号
							outjson.put("catcode", itemjson.get("source_cat_code"));
							//小类名称
							outjson.put("catcode_name", "["+itemjson.get("source_cat_code")+"]"+itemjson.get("source_cat_name"));
							
							//品牌编号
							outjson.put("ppcode", itemjson.get("brand_code"));
							//品牌名称
							outjson.put("ppcode_name", "["+itemjson.get("brand_code")+"]"+itemjson.get("brand_name"));
							
							// Stops at the first matching item.
							break;
						}
					}
					
					for(int j=0;j<suparray.size();j++)
					{
						JSONObject supjson = suparray.getJSONObject(j);
						
						
						// A row with no vendor match keeps its raw supid_name and gets no supid.
						if(supjson.getString("code").equalsIgnoreCase(outjson.getString("supid_name")))
						{
							//供应商编号
							outjson.put("supid", supjson.get("code"));
							//供应商名称
							outjson.put("supid_name","["+supjson.get("code")+"]" +  supjson.get("name"));
							
							break;
						}
						
						
					}

				}
		}

			
				
		// importInsertDetail is called through the Spring bean rather than on this, since a direct
		// self-call would bypass Spring's transactional proxy.
		GrossRestoreServiceImpl service = SpringBeanFactory.getBean("omp.work.grossresotre", GrossRestoreServiceImpl.class);
		service.importInsertDetail(array);
		
		//获取结束时间
		long endtime = System.currentTimeMillis() - starttime;
		this.getLogger().info("import end  : " + starttime + " elapsed: " + endtime + " ms");
		
		// 统计耗时
		StringBuffer sb = new StringBuffer();
		// Master-data time is the total minus the Excel read time. For example, 5000 ms in total
		// with 1200 ms for Excel gives 3.8 s here and 5 s in total.
		sb.append("主档耗时: " + PrecisionUtils.doubleConvert((endtime - xlstime) / 1000d, 3) + " s  ");
		sb.append("总耗时: " + PrecisionUtils.doubleConvert(endtime / 1000d, 3) + " s");

		// 返回信息给接口
		JSONObject json = new JSONObject();
		// The bill number is sent back so the caller can reload that bill.
		json.put("reload", billno);
		json.put("elapsed", sb.toString());

		return json;
	}
	


	


	/**
	 * ruletype and billno are required; billstatus is optional and is ignored for one rule type.
	 */
	public ServiceResponse geteventinfo(ServiceSession session, JSONObject jsonparam) throws Exception {
		String ruletype  = jsonparam.getString("ruletype");//活动类型
		String billno =jsonparam.getString("billno");//活动编号
		String billstatus = jsonparam.getString("billstatus");//单据禁用状态
		if(StringUtils.isEmpty(ruletype))throw new ServiceException("10000", "请先填写活动类型!", new Object[0]);
		if(StringUtils.isEmpty(billno))throw new ServiceException("10000", "请先填写单号!", new Object[0]);
		SqlSessionTemplate sst=this.getStorageOperations(FMybatisTemplate.class).getSqlSessionTemplate();
		Map<String,Object> p=new HashMap<String,Object>();
		p.put("ent_id", session.getEnt_id());
		p.put("typeid", ruletype);
		p.put("billno", billno);
		// For ruletype 90137, no billstatus filter is sent to the query.
		if(!ruletype.equals("90137")) {p.put("billstatus", billstatus);}
		List<Map<String,Object>> rtn=sst.selectList("select_popbillno",p);
		if(rtn.size()<1){
			// Only the first row found is used below; an empty result throws.
			throw new ServiceException("10000", "没有查询到类型为[{0}]活动单号为[{1}]的数据!",new Object[]{ruletype,billno});
		}
		Map<String,Object> outdata=rtn.get(0);
		// A topic of "0" is labelled long-term valid without a query; any other topic's name is
		// read through select_topinfo.
		if(outdata.get("topic").equals("0")){
			outdata.put("topcname", "长期有效");
		}else{
			// p is reused for the market and channel queries, so they also receive topic whenever
			// it is not "0".
			p.put("topic", outdata.get("topic"));
			String topcname=sst.selectOne("select_topinfo",p);
			outdata.put("topcname", topcname);
		}
		List<Map<String,Object>> mktlist=sst.selectList("select_popbillmkt",p);
		List<Map<String,Object>> chlist=sst.selectList("select_popbillchannel",p);
		outdata.put("mkt", mktlist);
		outdata.put("ch", chlist);
		return ServiceResponse.buildSuccess(outdata);
	}	
	
    @Transactional(propagation = Propagation.REQUIRED)
    public void importInsertDetail(JSONArray array) throws Exception {
    	
    	if(array!=null&&array.size()>0) {
    		FStorageOperations storage = null;
    		try {
    			storage = this.getStorageOperations();
				Criteria criteria = Criteria.where("ent_id").is( array.getJSONObject(0).get("ent_id"))
						.and("billno").is(array.getJSONObject(0).get("billno"));
				Query query = new Query(criteria);
				storage.delete(query, GrossRestoreDetailBean.class);
				
				storage.insert(array,AbstractEntityBean.fetchAnnotationTableName(GrossRestoreDetailBean.class));
				
			} finally {
				// The storage handle is released even if the delete or the insert throws.
				if (storage != null)
					storage.destroy();
			}
    	}
    }
    
}
