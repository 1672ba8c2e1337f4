/*
 * Saves posts and their range relations from one JSON request, then writes an operation-log entry
 * that describes the change. savePostInfo is the entry point. It calls operatePosts before the
 * four relation methods, because inserting or updating a post fills in the postid of the
 * postsmuid, postsmuidmf, postsmuidfw and postscomf sub-objects that those methods use as their
 * key. For updates it takes a snapshot with getpostData before and after the writes and diffs the
 * two with getcomparesult. savePostInfoCatch turns each row of a batch into its own savePostInfo
 * insert request, and getPostcode asks a stored procedure for a generated code.
 */
package com.calnotor.omp.sys;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.work.componet.OperationLogServiceImpl;
import com.calnotor.omp.work.componet.OperlogParaserviceImpl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component("portal.mana.job")
public class JobConfigServiceImpl extends BasicComponent{
	SimpleDateFormat sdfymd = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * When a muid row's mfrange equals this value, operatePostsMuid also clears that post's mf
	 * rows for the same muid.
	 */
	private static String constant_mfrange_1="1";
	
	@Transactional(propagation =Propagation.REQUIRED)
	public ServiceResponse savePostInfo(ServiceSession session, JSONObject jsonparam) throws Exception {
		FMybatisTemplate storage = null;
		try {
			 storage=(FMybatisTemplate) getStorageOperations();
			 JSONObject json_uptbef = new JSONObject();
			 JSONObject json_uptaft= new JSONObject();
			 // The before snapshot must be read before any write, otherwise the later diff would
			 // compare the new state with itself.
			 if(!StringUtils.isEmpty(jsonparam.get("flag"))&&jsonparam.getString("flag").equalsIgnoreCase("U")){
				 json_uptbef=getpostData(session, jsonparam);
			 }
			 // posts is handled first because operatePosts writes the post id into the relation
			 // sub-objects that the four calls below read.
			 if(jsonparam.get("posts")!=null){
				 operatePosts(session, jsonparam,storage);
			 }
			 if(jsonparam.get("postsmuid")!=null){
				 operatePostsMuid(session,jsonparam.getJSONObject("postsmuid"),storage);
			 }
			 if(jsonparam.get("postsmuidmf")!=null){
				 operatePostsMuidMf(session,jsonparam.getJSONObject("postsmuidmf"),storage);
			 }
			 if(jsonparam.get("postsmuidfw")!=null){
				 operatePostsMuidFw(session,jsonparam.getJSONObject("postsmuidfw"),storage);
			 }
			 if(jsonparam.get("postscomf")!=null){
				 operatePostsComp(session,jsonparam.getJSONObject("postscomf"),storage);
			 }
			 JSONObject json_uptcontent=new JSONObject();
			 if(!StringUtils.isEmpty(jsonparam.get("flag"))&&jsonparam.getString("flag").equalsIgnoreCase("U")){
				 json_uptaft=getpostData(session, jsonparam);
				 // The comparison text returned under result is moved to memo and the result key
				 // is dropped, so the log entry carries it as its memo.
				 json_uptcontent=getcomparesult(json_uptbef, json_uptaft, "99010402");
				 json_uptcontent.put("memo", json_uptcontent.getString("result"));
				 json_uptcontent.remove("result");
				 json_uptcontent.put("billstatus", "U");
			 }else if(!StringUtils.isEmpty(jsonparam.get("flag"))&&jsonparam.getString("flag").equalsIgnoreCase("I")){
				 json_uptcontent.put("billstatus", "I");
				 json_uptcontent.put("memo", "新增岗位:["+((JSONObject)jsonparam.getJSONArray("posts").get(0)).getString("postcode")+"]"+((JSONObject)jsonparam.getJSONArray("posts").get(0)).getString("postname"));
			 }else if(!StringUtils.isEmpty(jsonparam.get("flag"))&&jsonparam.getString("flag").equalsIgnoreCase("D")){
				 json_uptcontent.put("billstatus", "D");
				 json_uptcontent.put("memo", "删除岗位:["+((JSONObject)jsonparam.getJSONArray("posts").get(0)).getString("postcode")+"]"+((JSONObject)jsonparam.getJSONArray("posts").get(0)).getString("postname"));
			 }
			 // billno is taken from the top-level postcode, not from the posts array.
			 json_uptcontent.put("billno", jsonparam.getString("postcode"));
			 json_uptcontent.put("billmoduleid", "99010402");
			 // The log entry is written only after all data changes have been applied.
			 OperationLogServiceImpl operstionlog = new OperationLogServiceImpl();
			 operstionlog.writesingle(session, json_uptcontent);
			 Map<String, Object> retmap = new HashMap<String, Object>();
			 retmap.put("flag", "1");
			 return ServiceResponse.buildSuccess(retmap);

		}finally {
			if(storage != null) {
				storage.destroy();
			}
		}    
	}
	//岗位信息
	@Transactional(propagation =Propagation.REQUIRED)
	private void operatePosts(ServiceSession session, JSONObject jsonparam,FMybatisTemplate storage)throws Exception{
		// Each element's flag selects insert (I), update (U) or delete (D), with an exact,
		// case-sensitive match. Any other value is ignored, and an element with no flag throws a
		// NullPointerException on equals.
		JSONArray post = jsonparam.getJSONArray("posts");
		for (int i = 0; i < post.size(); i++) {
			JSONObject json = (JSONObject) post.get(i);
			if(json.get("flag").equals("I")) {
				Map<String, Object> map = new HashMap<String, Object>();
				// The generated POSTID is the key of the new row and is also the id copied into
				// the relation sub-objects below.
				map.put("POSTID", UniqueID.getUniqueID());
				map.put("POSTCODE", json.getString("postcode"));
				map.put("ENTID", session.getEnt_id());
				// On insert, optional fields that are null or empty are left out of the map
				// instead of being written as empty values.
				if(!StringUtils.isEmpty(json.getString("postname"))){map.put("POSTNAME", json.getString("postname"));}
				if(!StringUtils.isEmpty(json.getString("postscode"))){map.put("POSTSCODE", json.getString("postscode"));}
				if(!StringUtils.isEmpty(json.getString("postdesc"))){map.put("POSTDESC", json.getString("postdesc"));}
				if(!StringUtils.isEmpty(json.getString("orgid"))){map.put("ORGID", json.getString("orgid"));}
				if(!StringUtils.isEmpty(json.getString("deptid"))){map.put("DEPTID", json.getString("deptid"));}
				if(!StringUtils.isEmpty(json.getString("roleid"))){map.put("ROLEID", json.getString("roleid"));}
				if(!StringUtils.isEmpty(json.getString("approvalamt"))){map.put("APPROVALAMT", json.getString("approvalamt"));}
				if(!StringUtils.isEmpty(json.getString("amtuom"))){map.put("AMTUOM", json.getString("amtuom"));}
				if(!StringUtils.isEmpty(json.getString("status"))){map.put("STATUS", json.getString("status"));}
				if(!StringUtils.isEmpty(json.getString("note"))){map.put("NOTE", json.getString("note"));}
				if(!StringUtils.isEmpty(json.getString("sortno"))){map.put("SORTNO", json.getString("sortno"));}
				if(!StringUtils.isEmpty(json.getString("langtype"))){map.put("LANGTYPE", json.getString("langtype"));}
				map.put("CREATETIME", new Date());
				map.put("MODIFYTIME", new Date());
				if(!StringUtils.isEmpty(json.getString("murange"))){map.put("MURANGE", json.getString("murange"));}
				if(!StringUtils.isEmpty(json.getString("mfrange"))){map.put("MFRANGE", json.getString("mfrange"));}
				if(!StringUtils.isEmpty(json.getString("catrange"))){map.put("CATRANGE", json.getString("catrange"));}
				storage.insert(map, "portal.posts");
				//新岗位的postid回填到各关系数据中
				if(jsonparam.getJSONObject("postsmuid")!=null){
					if(jsonparam.getJSONObject("postsmuid").get("postid")==null||jsonparam.getJSONObject("postsmuid").getString("postid").equals(""))
					jsonparam.getJSONObject("postsmuid").put("postid", Long.parseLong(map.get("POSTID").toString()));
				}
				if(jsonparam.getJSONObject("postsmuidmf")!=null){
					if(jsonparam.getJSONObject("postsmuidmf").get("postid")==null||jsonparam.getJSONObject("postsmuidmf").getString("postid").equals(""))
					jsonparam.getJSONObject("postsmuidmf").put("postid", Long.parseLong(map.get("POSTID").toString()));
				}
				if(jsonparam.getJSONObject("postsmuidfw")!=null){
					if(jsonparam.getJSONObject("postsmuidfw").get("postid")==null||jsonparam.getJSONObject("postsmuidfw").getString("postid").equals(""))
					jsonparam.getJSONObject("postsmuidfw").put("postid", Long.parseLong(map.get("POSTID").toString()));
				}
				if(jsonparam.getJSONObject("postscomf")!=null){
					if(jsonparam.getJSONObject("postscomf").get("postid")==null||jsonparam.getJSONObject("postscomf").getString("postid").equals(""))
					jsonparam.getJSONObject("postscomf").put("postid", Long.parseLong(map.get("POSTID").toString()));
				}
			}
			else if(json.get("flag").equals("U")) {
				// Rows are matched by postid. Unlike the insert branch, a field is set whenever
				// its key is present, so an empty string does overwrite the stored value.
				Criteria criteria = Criteria.where("postid").is(json.getString("postid"));
				Query query = new Query(criteria);
				Update uptdate =new Update();
				if(json.get("postname")!=null){uptdate.set("POSTNAME",json.getString("postname"));}
				if(json.get("postscode")!=null){uptdate.set("POSTSCODE",json.getString("postscode"));}
				if(json.get("postdesc")!=null){uptdate.set("POSTDESC",json.getString("postdesc"));}
				if(json.get("orgid")!=null){uptdate.set("ORGID", json.getString("orgid"));}
				if(json.get("deptid")!=null){uptdate.set("DEPTID",json.getString("deptid"));}
				if(json.get("roleid")!=null){uptdate.set("ROLEID",json.getString("roleid"));}
				if(json.get("approvalamt")!=null){uptdate.set("APPROVALAMT", json.getString("approvalamt"));}
				if(json.get("amtuom")!=null){uptdate.set("AMTUOM", json.getString("amtuom"));}
				if(json.get("status")!=null){uptdate.set("STATUS",json.getString("status"));}
				if(json.get("note")!=null){uptdate.set("NOTE",json.getString("note"));}
				if(json.get("sortno")!=null){uptdate.set("SORTNO",json.getString("sortno"));}
				if(json.get("langtype")!=null){uptdate.set("LANGTYPE",json.getString("langtype"));}
				// MODIFYTIME is refreshed on every update, even when no other field is sent.
				uptdate.set("MODIFYTIME",new Date());
				if(json.get("murange")!=null){uptdate.set("MURANGE",json.getString("murange"));}
				if(json.get("mfrange")!=null){uptdate.set("MFRANGE",json.getString("mfrange"));}
				if(json.get("catrange")!=null){uptdate.set("CATRANGE",json.getString("catrange"));}

				storage.update(query, uptdate, "portal.posts");
				
				// murange 1 clears the post's muid range rows and catrange 1 clears its fw rows. A
				// postsmuid or postsmuidfw payload handled later in savePostInfo can then write
				// the new set.
				if("1".equals(json.getString("murange"))){
					// muid range rows go through deletePortalData, which opens its own
					// PortalStorageOperation storage, while fw rows use the storage passed in.
					deletePortalData(query, "orgsearchrangebymuid");
				}
				if("1".equals(json.getString("catrange"))){
					storage.delete(query, "orgsearchrangebyfw");
				}
				// The same backfill as in the insert branch, but with the post's existing postid
				// from the request element.
				if(jsonparam.getJSONObject("postsmuid")!=null){
					if(jsonparam.getJSONObject("postsmuid").get("postid")==null||jsonparam.getJSONObject("postsmuid").getString("postid").equals(""))
					jsonparam.getJSONObject("postsmuid").put("postid", Long.parseLong(json.getString("postid")));
				}
				if(jsonparam.getJSONObject("postsmuidmf")!=null){
					if(jsonparam.getJSONObject("postsmuidmf").get("postid")==null||jsonparam.getJSONObject("postsmuidmf").getString("postid").equals(""))
					jsonparam.getJSONObject("postsmuidmf").put("postid", Long.parseLong(json.getString("postid")));
				}
				if(jsonparam.getJSONObject("postsmuidfw")!=null){
					if(jsonparam.getJSONObject("postsmuidfw").get("postid")==null||jsonparam.getJSONObject("postsmuidfw").getString("postid").equals(""))
					jsonparam.getJSONObject("postsmuidfw").put("postid", Long.parseLong(json.getString("postid")));
				}
				if(jsonparam.getJSONObject("postscomf")!=null){
					if(jsonparam.getJSONObject("postscomf").get("postid")==null||jsonparam.getJSONObject("postscomf").getString("postid").equals(""))
					jsonparam.getJSONObject("postscomf").put("postid", Long.parseLong(json.getString("postid")));
				}
			}
			else if(json.get("flag").equals("D")) {
				// Delete removes the post row and, by the same postid, its rows in postsres and in
				// the muid, mf and fw range tables.
				Criteria criteria = Criteria.where("postid").is(json.getString("postid"));
				Query query = new Query(criteria);
				storage.delete(query, "portal.posts");
				storage.delete(query, "portal.postsres");
				deletePortalData(query, "orgsearchrangebymuid");
				storage.delete(query, "orgsearchrangebymf");
				storage.delete(query, "orgsearchrangebyfw");
			}
		}
	}
	//岗位管辖组织关系
	@Transactional(propagation =Propagation.REQUIRED)
	private void operatePostsMuid(ServiceSession session, JSONObject jsonparam,FMybatisTemplate storage)throws Exception{
		// Replaces the post's muid range. All existing rows for the postid are deleted first, then
		// only entries flagged U with ischeck Y are written again, so an entry the user unchecked
		// is simply not reinserted.
		JSONArray postsmuid = jsonparam.getJSONArray("data");

		Criteria criteria = Criteria.where("postid").is(jsonparam.getString("postid"));
		Query query = new Query(criteria);
		// This runs before the loop, so an empty data array still clears every muid row of the
		// post.
		deletePortalData(query, "orgsearchrangebymuid");
		for (int i = 0; i < postsmuid.size(); i++) {
			JSONObject json = (JSONObject) postsmuid.get(i);
			Map<String, Object> map = new HashMap<String, Object>();
			if(json.get("flag").equals("U")&&"Y".equals(json.getString("ischeck"))){
				map.put("postid", jsonparam.getString("postid"));
				map.put("muid", json.getString("muid"));
				map.put("mfrange", json.getString("mfrange"));
				map.put("ischeck", json.getString("ischeck"));
				map.put("mucode", json.getString("mucode"));
				insertPortalData(map,"orgsearchrangebymuid");
				// For example, postid 10 and muid 7 with mfrange 1 delete the orgsearchrangebymf
				// rows that have both of those values.
				if(constant_mfrange_1.equals(json.getString("mfrange"))){
					Criteria criteria2 = Criteria.where("postid").is(jsonparam.getString("postid")).and("muid").is(json.getString("muid"));
					Query query2 = new Query(criteria2);
					storage.delete(query2, "orgsearchrangebymf");
				}
			}

		}
	}
	//组织管辖映射关系
	@Transactional(propagation =Propagation.REQUIRED)
    private void operatePostsMuidMf(ServiceSession session, JSONObject jsonparam,FMybatisTemplate storage)throws Exception{
		JSONArray postsmuidmf = jsonparam.getJSONArray("data");
		// The existing mf rows for the postid and muid pair are deleted only when data is
		// non-empty, so an empty array leaves them unchanged.
		if(postsmuidmf.size()>0) {
			Criteria criteria = Criteria.where("postid").is(jsonparam.getString("postid")).and("muid").is(jsonparam.getString("muid"));
			Query query = new Query(criteria);
			storage.delete(query, "orgsearchrangebymf");
		}
		for (int i = 0; i < postsmuidmf.size(); i++) {
			JSONObject json = (JSONObject) postsmuidmf.get(i);
			Map<String, Object> mapmf = new HashMap<String, Object>();

				// A postid sent on the row itself takes precedence over the request-level postid.
				if(!StringUtils.isEmpty(json.getString("postid"))){mapmf.put("postid", json.getString("postid"));}
				else{mapmf.put("postid", jsonparam.getString("postid"));}
				mapmf.put("muid", json.getString("muid"));
				mapmf.put("mmfid",json.getString("mmfid"));
				mapmf.put("mmfcode",json.getString("mmfcode"));
				if(!StringUtils.isEmpty(json.getString("isall"))){mapmf.put("isall",json.getString("isall"));}
				if(!StringUtils.isEmpty(json.getString("olev"))){mapmf.put("olev",json.getString("olev"));}
				storage.insert(mapmf, "orgsearchrangebymf");
		}
	}

	//岗位产品线授权
	@Transactional(propagation =Propagation.REQUIRED)
	private void operatePostsMuidFw(ServiceSession session, JSONObject jsonparam,FMybatisTemplate storage)throws Exception{
		JSONArray postsmuidfw = jsonparam.getJSONArray("data");
		// All fw rows of the post are deleted even when data is empty, so an empty array clears
		// the post's fw range.
		Criteria criteria = Criteria.where("postid").is(jsonparam.getString("postid"));
		Query query = new Query(criteria);
		storage.delete(query, "orgsearchrangebyfw");
		// Every element is inserted whatever its flag, keyed by the request-level postid.
		for (int i = 0; i < postsmuidfw.size(); i++) {
			JSONObject json = (JSONObject) postsmuidfw.get(i);
			Map<String, Object> mapmf = new HashMap<String, Object>();
				mapmf.put("postid", jsonparam.getString("postid"));
				mapmf.put("muid", json.getString("muid"));
				mapmf.put("mid",json.getString("mid"));
				mapmf.put("mmfcode",json.getString("mmfcode"));
				if(!StringUtils.isEmpty(json.getString("isall"))){mapmf.put("isall",json.getString("isall"));}
				if(!StringUtils.isEmpty(json.getString("olev"))){mapmf.put("olev",json.getString("olev"));}
				storage.insert(mapmf, "orgsearchrangebyfw");
		}
	}

	//岗位组织授权
	@Transactional(propagation =Propagation.REQUIRED)
	private void operatePostsComp(ServiceSession session, JSONObject jsonparam,FMybatisTemplate storage)throws Exception{
			JSONArray postscomp = jsonparam.getJSONArray("data");
			for (int i = 0; i < postscomp.size(); i++) {
				JSONObject json = (JSONObject) postscomp.get(i);
				if(json.get("flag").equals("I")) {
					Map<String, Object> mapcomp = new HashMap<String, Object>();
					mapcomp.put("postid", jsonparam.getString("postid"));
					mapcomp.put("id", json.getString("id"));
					mapcomp.put("code",json.getString("code"));
					if(!StringUtils.isEmpty(json.getString("isall"))){mapcomp.put("isall",json.getString("isall"));}
					if(!StringUtils.isEmpty(json.getString("olev"))){mapcomp.put("olev",json.getString("olev"));}
					storage.insert(mapcomp, "orgsearchrangebycomp");
				}else if(json.get("flag").equals("D")){
					if(!StringUtils.isEmpty(json.getString("postid"))){
						Criteria criteria = Criteria.where("postid").is(json.getString("postid")).and("id").is(json.getString("id"));
						Query query = new Query(criteria);
						storage.delete(query, "orgsearchrangebycomp");
					}
				}
			}
	}

	//获取岗位编码
	public ServiceResponse getPostcode(ServiceSession session, JSONObject jsonparam)  throws Exception {
		// Both checks run before any storage is opened, so a failure response needs no cleanup.
		if(session == null) { return ServiceResponse.buildFailure(session, "50001");  }	//请求错误，会话为空
		if(StringUtils.isEmpty(jsonparam)) { return ServiceResponse.buildFailure(session, "50003");  }	//请求错误，请求为空
		FMybatisTemplate storage = null;
		try {
			storage=(FMybatisTemplate) getStorageOperations();
			SqlSessionTemplate sqlsession = storage.getSqlSessionTemplate();
			Map<String,Object> map = new HashMap<String,Object>();
			// The three inputs pass through unchanged, and a missing key becomes a null parameter.
			map.put("p_ruleid", jsonparam.getString("ruleid"));
			map.put("p_ruletype", jsonparam.getString("ruletype"));
			map.put("p_rolecls", jsonparam.getString("rolecls"));
			// o_rulecode is put in with an empty string so the output key exists in the map before
			// the procedure call.
			map.put("o_rulecode", "");
			Map<String, Object> mapa = new HashMap<String, Object>();
			//存储过程将生成的编码写回o_rulecode
			sqlsession.selectOne("call_prc_getrulecode", map);

			mapa.put("postcode", map.get("o_rulecode"));
			return ServiceResponse.buildSuccess(mapa);
		}finally {
			if(storage != null) {
				storage.destroy();
			}
		}
	}

	//批量新增岗位
	public ServiceResponse savePostInfoCatch(ServiceSession session, JSONObject jsonparam)  throws Exception {
		// Batch insert: returns flag 1 only after every row has been saved.
		FMybatisTemplate storage = null;
		
		try {
			if(session == null) { return ServiceResponse.buildFailure(session, "50001");  } //请求错误，会话为空
			if(StringUtils.isEmpty(jsonparam)) { return ServiceResponse.buildFailure(session, "50003");  }  //请求错误，请求为空
			JSONArray json_postsdata = jsonparam.getJSONArray("postsdata");
			for(int i=0;i<json_postsdata.size();i++){
				JSONArray ja = new JSONArray();
				ja.add(json_postsdata.getJSONObject(i));
				JSONObject json_posts = new JSONObject();
				json_posts.put("posts", ja);
				json_posts.put("flag", "I");
				json_posts.put("postcode", json_postsdata.getJSONObject(i).get("postcode"));
				savePostInfo(session,json_posts);
			}
			Map<String, Object> retmap = new HashMap<String, Object>();
			retmap.put("flag", "1");
			return ServiceResponse.buildSuccess(retmap);

			
		}finally {
			if(storage != null) {
				storage.destroy();
			}
		}
	}
	/**
	 * Builds a snapshot for diffing only when flag is U, otherwise it returns an empty object. The
	 * snapshot has the form {posts: {post columns, orgsearchrangebymuid: [...],
	 * orgsearchrangebyfw: [...]}} for the given postid and the session's enterprise id. It returns
	 * null when no post row matches.
	 */
	public JSONObject getpostData(ServiceSession session,JSONObject jsonparam) throws Exception{
		JSONObject json = new JSONObject();
		if(!StringUtils.isEmpty(jsonparam.get("flag"))&&jsonparam.getString("flag").equalsIgnoreCase("U")){
			String postid = jsonparam.getString("postid");
			Map<String,Object> map = new HashMapCase();
			map.put("postid", postid);
			map.put("ent_id", session.getEnt_id());
			FMybatisTemplate storage = null;
			try {
			storage=getStorageOperations(FMybatisTemplate.class);
			Map<String,Object> posts = storage.getSqlSessionTemplate().selectOne("select_Posts", map);
			if(posts==null) {return null;}
			JSONObject json_temp = new JSONObject();
			// The row map is wrapped and read back with getJSONObject to get it as a JSONObject
			// that the two range lists can be added to.
			json_temp.put("posts", posts);
			JSONObject json_posts = json_temp.getJSONObject("posts");
			List<Map<String,Object>> orgsearchrangebymuid = storage.getSqlSessionTemplate().selectList("select_rangbymuid", map);
			// A list key is added only when the query returns a non-null list, so a missing key
			// and an empty list are different cases.
			if(orgsearchrangebymuid!=null){
				json_posts.put("orgsearchrangebymuid", orgsearchrangebymuid);
			}
			List<Map<String,Object>> orgsearchrangebyfw = storage.getSqlSessionTemplate().selectList("select_PostsRES_FW", map);
			if(orgsearchrangebyfw!=null){
				json_posts.put("orgsearchrangebyfw", orgsearchrangebyfw);
			}
			json.put("posts", json_posts);
			}finally {
				if(storage != null) {
					storage.destroy();
				}
			}
		}
		return json;
	}
	/**
	 * Creates a new OperlogParaserviceImpl for each call and returns its comparison unchanged;
	 * savePostInfo then reads the result key from it.
	 */
	public JSONObject getcomparesult(JSONObject json_uptbef,
			JSONObject json_uptaft,String billmoduleid) throws Exception {
		JSONObject json = new JSONObject();
		OperlogParaserviceImpl operlogpara = new OperlogParaserviceImpl();
		json = operlogpara.getcomparesult(json_uptbef, json_uptaft, billmoduleid);
		return json;
	}

	/**
	 * Uses storage named PortalStorageOperation, separate from the storage the callers pass
	 * around, and destroys it after the single delete even if the delete throws.
	 */
	protected void deletePortalData(Query query,String tableName) {
		FMybatisTemplate storage = getStorageOperations("PortalStorageOperation", FMybatisTemplate.class);
		try {
			storage.delete(query, tableName);
		}finally {
			storage.destroy();
		}
	}

	/**
	 * Insert counterpart of deletePortalData: same separate storage, one insert, then destroyed in
	 * finally.
	 */
	protected void insertPortalData(Map<String, Object> map,String tableName) {
		FMybatisTemplate storage = getStorageOperations("PortalStorageOperation", FMybatisTemplate.class);
		try {
			storage.insert(map, tableName);
		}finally {
			storage.destroy();
		}
	}

}
