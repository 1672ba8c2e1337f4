/*
 * Rebuilds stored tag ancestry ("rely") records from remote dictionary services. synctagrely picks
 * the enterprises to process, either from doSearch or from one fallback built out of
 * default_ent_id and the three configured comma lists, and walks each enterprise's levels, whose
 * URIs and result keys are matched by position. getAllDictLevel pulls every page of one level, and
 * doSyncTagRely turns each leaf entry into a comma chain of its own code and its ancestors' codes,
 * inserting or updating one EvtScopeTagBean per leaf. quartSyncTagRely is the scheduled entry
 * point, and it returns at once while the static flag is set. The session's ent_id is overwritten
 * per enterprise and then read when storage keys are built.
 */
package com.calnotor.omp.event.model.component;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.DataUtils;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omp.event.model.entity.EvtScopeTagBean;
import com.calnotor.omp.event.model.entity.SysEnterpriseBean;
import com.calnotor.omp.event.model.intf.TagRelyService;
import com.xxl.job.core.log.XxlJobLogger;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * @ 标签维度属性关系
 */
public class TagRelyServiceImpl extends PopModelServiceBase implements TagRelyService {

	// 默认集团号
	long default_ent_id;

	// 定时作业开关
	static boolean isQuartzRun;

	// 要同步的维度(逗号分割)
	List<String> matchLevel = null;

	// 维度接口地址(逗号分割)
	List<String> dicturi = null;

	// 返回数据的key值(逗号分割)
	List<String> dictkey = null;

	/**
	 * Looks up the Spring bean named "TagRely", so callers get the container-managed instance with
	 * its configured fields.
	 */
	public static TagRelyServiceImpl getInstance() {

		return SpringBeanFactory.getBean("TagRely", TagRelyServiceImpl.class);
	}

	public long getDefault_ent_id() {
		return default_ent_id;
	}

	public void setDefault_ent_id(long default_ent_id) {
		this.default_ent_id = default_ent_id;
	}

	public List<String> getMatchLevel() {
		return matchLevel;
	}

	public void setMatchLevel(List<String> matchLevel) {
		this.matchLevel = matchLevel;
	}

	public List<String> getDicturi() {
		return dicturi;
	}

	public void setDicturi(List<String> dicturi) {
		this.dicturi = dicturi;
	}

	public List<String> getDictkey() {
		return dictkey;
	}

	public void setDictkey(List<String> dictkey) {
		this.dictkey = dictkey;
	}
	
	/**
	 * Lets configuration supply the level list as one comma string, with each piece trimmed, so
	 * "brand, store" gives ["brand","store"].
	 */
	public void setMatchLevel(String matchLevel){
		this.matchLevel=StringToList(matchLevel);
	}
	public void setDicturi(String dicturi){
		this.dicturi=StringToList(dicturi);
	}
	public void setDictkey(String dictkey){
		this.dictkey=StringToList(dictkey);
	}
	
	/**
	 * Null and the empty string give null, a Number is true only when its int value is 1, and a
	 * String must be exactly "true", "false", "1" or "0"; anything else throws JSONException, so 2
	 * gives false but "TRUE" throws.
	 */
	public Boolean getBoolean(Object value){
		if(value == null){
            return null;
        }
		       
        if(value instanceof Boolean){
            return (Boolean) value;
        }

        if(value instanceof Number){
            return ((Number) value).intValue() == 1;
        }

        if(value instanceof String){
            String str = (String) value;
            if(str.length() == 0){
                return null;
            }
            if("true".equals(str)){
                return Boolean.TRUE;
            }

            if("false".equals(str)){
                return Boolean.FALSE;
            }

            if("1".equals(str)){
                return Boolean.TRUE;
            }

            if("0".equals(str)){
                return Boolean.FALSE;
            }
        }

        throw new JSONException("can not cast to int, value : " + value);
	}

	/**
	 * Empty inner pieces stay in place, so "a,,c" gives ["a","","c"], while String.split drops
	 * trailing empties, so "a,b," gives ["a","b"].
	 */
	private List<String> StringToList(String str){
		List<String> result =new ArrayList<String>();
		
		String [] strs=str.split(",");
		for(String ss:strs) {
			result.add(ss.trim());
		}
		
		return result;
	}
	
	/**
	 * Inverse of StringToList, except that an empty list returns null. Because an empty
	 * accumulated result is replaced rather than extended, leading empty entries drop out, so
	 * ["","b"] gives "b".
	 */
	private String ListToString(List<String> list){
		String result=null;
		
		for(String ss:list) {
			if(StringUtils.isEmpty(result)) {
				result=ss;
			}else {
				result=result.concat(",").concat(ss);
			}
		}
		
		return result;
	}

	/**
	 * Collects every entry of one level by posting jsonparam page after page to uri and appending
	 * the array found under dictKey. It writes page_no and page_size into the caller's jsonparam,
	 * and they stay set afterwards.
	 */
	public JSONArray getAllDictLevel(ServiceSession session, JSONObject jsonparam, String uri, String dictKey) throws Exception {
		JSONArray array = new JSONArray();
			
			
		// 分页获取所有维度信息
		int page_no = 1, page_size = 300;
		// The loop ends on a missing body or key, on an empty page, or once the collected count
		// reaches total_results. With a total of 650 and 300 per page, it reads pages of 300, 300
		// and 50 and stops after the third because 650 >= 650. Without total_results, only an
		// empty or missing page ends it.
		while (true) {
			jsonparam.put("page_no", page_no);
			jsonparam.put("page_size", page_size);

			ServiceResponse response = RestClientUtils.getRestUtils().sendRequest(session, uri, jsonparam.toJSONString());
			JSONObject json = (JSONObject) response.getData();
			if (json == null || !json.containsKey(dictKey))
				break;

			
			JSONArray ary = json.getJSONArray(dictKey);
			if (ary == null || ary.size() <= 0)
				break;

			page_no++;
			array.addAll(ary);
			
			// 没有总数时继续取下一页
			if (!json.containsKey("total_results"))
				continue;

			int total = Integer.parseInt(json.get("total_results").toString());
			if (array.size() >= total) 
				break;
			
		}
		return array;
	}

	/*
	 *同步标签属性 
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ServiceResponse synctagrely(ServiceSession session, JSONObject jsonparam) throws Exception {
		
		if (session == null)
			return ServiceResponse.buildFailure(session, "50001");

		// StringUtils.isEmpty(Object) is true only for null or an empty String, so an empty
		// JSONObject, like the one quartSyncTagRely passes, gets through. The list check below
		// likewise catches only null.
		if (StringUtils.isEmpty(jsonparam))
			return ServiceResponse.buildFailure(session, "50003");
		// starttime is taken once per call, so each level's "elapsed" value is measured from here
		// and grows across levels.
		long starttime = System.currentTimeMillis();
		// where条件
		StringBuffer buff = null;

		// 取要生成的集团
		List<SysEnterpriseBean> ents = new ArrayList<SysEnterpriseBean>();
		try {
			// A failed lookup is logged and leaves ents empty, which sends the run into the
			// default-enterprise branch below.
			ents = doSearch(jsonparam, SysEnterpriseBean.class, buff);
			if (StringUtils.isEmpty(ents))
				ents = new ArrayList<SysEnterpriseBean>();

		} catch (Exception ex) {
			// 如果查询配置表失败, 按默认集团生成
			ex.printStackTrace();
			
			XxlJobLogger.log("查找多企业配置失败 {} ，按默认企业生成! " + ex.getMessage());
		}
		// The fallback enterprise joins the configured lists back into comma strings, so it goes
		// through the same splitting as enterprises read from storage.
		if (ents.size() <= 0) {
			SysEnterpriseBean ent = new SysEnterpriseBean();
			ent.setEnt_id(this.default_ent_id);
			ent.setMatchlevel(this.ListToString(this.getMatchLevel()));
			ent.setDicturi(this.ListToString(this.getDicturi()));
			ent.setDictkey(this.ListToString(this.getDictkey()));
			ents.add(ent);
		}

		long start_time = System.currentTimeMillis();
		this.getLogger().info("ents:" + String.valueOf(ents.size()));
		
		// 逐一集团处理
		JSONObject json = new JSONObject();
		
		for (SysEnterpriseBean ent : ents) {
			
			XxlJobLogger.log("开始生成，企业 {} ", ent.getEnt_id());
			
			// The session ent_id is switched before each enterprise is synced, and doSyncTagRely
			// reads it as the first part of every tag key.
			session.setEnt_id(ent.getEnt_id());
			if(StringUtils.isEmpty(ent.getMatchlevel())){
				continue;
			}
			// 要生成的维度及其接口地址、返回数据的key值
			List<String> ml_list=this.StringToList(ent.getMatchlevel());
			// The three lists are paired by index, so uri_list and key_list need at least as many
			// entries as ml_list, or get(i) throws IndexOutOfBoundsException.
			List<String> uri_list=this.StringToList(ent.getDicturi());
			List<String> key_list=this.StringToList(ent.getDictkey());
			
			for(int i=0;i<ml_list.size();i++) {
				this.getLogger().info(String.format("QuartzSync:%s-%s begin", String.valueOf(ent.getEnt_id()),ml_list.get(i).toString()));
				
				XxlJobLogger.log("开始生成，企业 {} ，维度 {} ", ent.getEnt_id(),ml_list.get(i));
				
				// A level is skipped when its URI entry is empty or RestClientUtils resolves it to
				// no service address.
				if(StringUtils.isEmpty(uri_list.get(i)) || StringUtils.isEmpty(RestClientUtils.getRestUtils().queryServiceURI(uri_list.get(i)))){
					
					continue;
				}
				
				 // Requests the fields doSyncTagRely reads: code, parent_id, is_parent and jygs,
				 // the corporation number.
				 jsonparam.put("fields", "code,name,parent_id,is_parent,jygs");
				
				
  			JSONArray array=this.getAllDictLevel(session, jsonparam, uri_list.get(i).toString(), key_list.get(i).toString());
				

				this.getLogger().info(String.format("QuartzSync:%s-%s:%d", String.valueOf(ent.getEnt_id()),key_list.get(i).toString(), array.size()));
				
				XxlJobLogger.log("开始生成，企业 {}, 维度 {}, 行数 {} ", ent.getEnt_id(),ml_list.get(i),array.size());
				
				JSONObject jsonlev = new JSONObject();
				jsonlev.put("total", array != null ? array.size() : 0);
				// The level name is lowercased before it becomes the ckey part of each tag key, so
				// "Brand" and "brand" map to the same records.
				jsonlev.put("update", this.doSyncTagRely(session, array, ml_list.get(i).toLowerCase()));
				jsonlev.put("elapsed", (System.currentTimeMillis() - starttime) + " ms");
				this.getLogger().info(String.format("QuartzSync:%s:%s", key_list.get(i).toString(), jsonlev.toJSONString()));
				
				// Results are keyed as enterprise id and level joined by a dash, e.g. "1-brand",
				// and a repeated level overwrites its earlier entry.
				XxlJobLogger.log("开始生成，企业 {}, 维度 {}, 结果 {} ", ent.getEnt_id(),ml_list.get(i),jsonlev.toString());
				// 本轮同步结果
				json.put(String.valueOf(ent.getEnt_id()).concat("-").concat(ml_list.get(i).toString()), jsonlev);
				
				
		}
		}
		XxlJobLogger.log("本次执行完毕, 耗时 {}", System.currentTimeMillis() - start_time);
		return ServiceResponse.buildSuccess(json);
	}


	/**
	 * Runs synctagrely for a default-enterprise session with empty parameters. If isQuartzRun is
	 * already set, the call returns at once, and the finally block clears the flag even when the
	 * sync throws.
	 */
	public void quartSyncTagRely() throws Exception {

	
		if (isQuartzRun)
			return;
		try {
			isQuartzRun = true;
			// 创建集团缺省的服务会话
			ServiceSession session = new ServiceSession();
			session.setEnt_id(this.default_ent_id);
			// 执行
			JSONObject jsonparam = new JSONObject();
			ServiceResponse resp = this.synctagrely(session, jsonparam);
			// 打印日志
			this.getLogger().info("QuartzSync:".concat(((JSONObject) resp.getData()).toString()));
		
			
		} finally {
			isQuartzRun = false;
		}
	}

	/**
	 * Writes one record per leaf whose chain reaches at least one parent, and returns the count of
	 * inserts plus changed updates; unchanged records are not counted, and a null array returns 0.
	 */
	public  int doSyncTagRely(ServiceSession session, JSONArray array, String ckey) throws Exception {
		// 检查数据
		if (array == null)
			return 0;

		// 开始同步
		int count = 0;
		// storage is opened inside the try so that the finally block can release it with destroy
		// even when an entry fails.
		FStorageOperations storage = null;
		try {
			// 获取存储介质
			storage = this.getStorageOperations();

			// 应用程序utc时间
			long utctime = this.getTimestamp(storage);

			// 每个数据格式为：{code,is_parent,parent_id}
			for (int i = 0; i < array.size(); i++) {
				JSONObject json = array.getJSONObject(i);
				// Entries without is_parent are skipped. Entries with is_parent true are not
				// written and serve only as lookup targets for the chain walk.
				if(!json.containsKey("is_parent")) {
					continue;
				}
				if (getBoolean(json.get("is_parent"))) // 只处理末级
					continue;

				String code = json.getString("code");
				StringBuffer sb = new StringBuffer(code + ",");// 组件rely属性
				// The first parent comes from parent_code, falling back to parent_id and then to
				// "0", which counts as the root.
				String parent =DataUtils.getJsonData(json,"parent_code",false,DataUtils.getJsonData(json,"parent_id",false,"0"));
				String corp_id=json.getString("jygs");//企业号
				while (!StringUtils.isEmpty(parent) && !"0".equals(parent)) {
					// 逐级向上取最顶级 在一个集合中取
					boolean exist = false;
					// Each hop scans the whole array for a case-insensitive code match within the
					// same jygs, so codes under different corporations do not mix.
					for (int j = 0; j < array.size(); j++) {
						JSONObject jsn = array.getJSONObject(j);
						if (parent.equalsIgnoreCase(jsn.getString("code")) && corp_id.equalsIgnoreCase(jsn.getString("jygs"))) {
							sb.append(jsn.getString("code") + ",");
							exist = true;
							// Moves up one level through the found entry's parent_code or
							// parent_id. An empty or "0" parent, or one missing from the array,
							// ends the walk.
							parent =  parent=DataUtils.getJsonData(jsn,"parent_code",false,DataUtils.getJsonData(jsn,"parent_id",true,""));
							break;
						}
					}
					if (!exist)
						break;
				}

				// 删除最后' , '
				sb.setLength(sb.length() - 1);
				// For a leaf C whose parent is B, whose parent is A, whose parent is 0, this gives
				// "C,B,A".
				String level = sb.toString();
				
				// Skips leaves whose parent is the root or is missing from the array, because
				// their chain would be only the code itself.
				if(code.equalsIgnoreCase(level)) { //自己头上没有顶级标签
					continue;
				}
				
				// With session ent 1, jygs "x", ckey "brand" and code "C", the key is
				// "1.x.brand.%.C"; records created here always get org_code "%".
				String key = session.getEnt_id() +"."+corp_id+"."+ckey + ".%." + code;
				Criteria criteria = Criteria.where("tag_key").is(key);
				Query query = new Query(criteria);
				EvtScopeTagBean tag = storage.selectOne(query, EvtScopeTagBean.class);
				if (tag == null) {
					tag = new EvtScopeTagBean();
					tag.setCorp_id(corp_id);
					tag.setTag_key(key);
					tag.setCkey(ckey);
					tag.setOrg_code("%");
					tag.setTag_code(code);
					tag.setTag_rely(level);
					tag.setNoid(0);
					tag.setTmdd(utctime);

					// 最后更新会员和日期
					tag.initInsertMember(session);
					storage.insert(tag);
					count++;
				} else {
					// Updates only when the chain text differs, ignoring case, and then writes
					// just tag_rely and tmdd.
					if (!level.equalsIgnoreCase(tag.getTag_rely())) {
						// update
						Update upt = new Update();
						upt.set("tag_rely", level);
						upt.set("tmdd", utctime);
						// 最后更新会员和日期
						tag.initInsertMember(session);
						storage.update(query, upt, EvtScopeTagBean.class);
						count++;
					}
				}
			}
		} finally {
			// 关闭访问
			if (storage != null)
				storage.destroy();
		}

		return count;

	}
}
