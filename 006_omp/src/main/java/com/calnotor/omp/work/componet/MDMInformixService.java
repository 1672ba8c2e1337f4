/*
 * Generic base service for entity beans. Each query gets an FStorageOperations instance and
 * destroys it when done. search and searchlist check the session and parameters, force ent_id from
 * the session, and return beans or maps depending on whether fields is given; both routes end in
 * doGet. doGet builds the query, selects by bean class or by table name, and, when given a total
 * buffer, fills it, calling getCount for a separate SQL count on paged queries. Responses are
 * keyed by getBeanTable, the annotated table name with v_ removed.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BaseServiceIntf;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.ocp.common.entity.AbstractEntityBean;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.StorageUtils;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omd.storage.parser.QuerySelectExtractor;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public class MDMInformixService<T extends AbstractEntityBean> extends BasicComponentService<T> implements BaseServiceIntf {
	
	//去除表名前缀v_
	public String  replaceString(String inStr){
		// String.replace removes every occurrence of v_, not only a leading one, e.g. v_a_v_b
		// becomes a_b.
		return inStr.replace("v_", "");
	}
	@Override
    protected String getBeanTable(){
		return  replaceString(AbstractEntityBean.fetchAnnotationTableName(getBeanClass()));

	}
	
	/**
	 * Defaults are 100 rows per page and page 1, and a page_no of zero or below is raised to 1.
	 * For example, page_no 3 with page_size 20 gives offset 40 and limit 20.
	 */
	public RowBounds getbounds(JSONObject jsonparam){
		/* 分页参数转换为RowBounds,默认每页100条 */
    	RowBounds rowb=null;
		int pagesize;
		if(jsonparam.containsKey( "page_size")){
			pagesize=jsonparam.getIntValue( "page_size");
		}else{
			pagesize=100;
		}
		int pageno;
		if(jsonparam.containsKey( "page_no")){
			pageno=jsonparam.getIntValue( "page_no");
		}else{
			pageno=1;
		}
		if (pageno<=0)
			pageno=1;

		if (pageno>=1) {
			rowb = new RowBounds((pageno - 1) * (pagesize), pagesize);
		}
    	return rowb;
	}
	
	@Override
	public ServiceResponse search(ServiceSession session,  JSONObject jsonparam) throws Exception {
		
		try{
			if(session == null){
				return ServiceResponse.buildFailure(session, "50001");
			}

			if(StringUtils.isEmpty(jsonparam)){
				return ServiceResponse.buildFailure(session, "50003");
			}
			// ent_id is overwritten with the session's value, so any ent_id supplied by the caller
			// is replaced.
			jsonparam.put("ent_id",session.getEnt_id());

			StringBuffer total = new StringBuffer(); 
			//查询
			List<?> list = null;
			// An absent or empty fields value selects bean results; otherwise map results limited
			// to the listed fields are returned.
			if(StringUtils.isEmpty(jsonparam.get("fields"))){
				list = doSearch(jsonparam, getBeanClass(), total);
			}else{
				list = doSearchForMap(jsonparam, getBeanClass(), total);
			}

			JSONObject respdata = new JSONObject();
			respdata.put("total_results", Long.parseLong(total.toString()));
			respdata.put(this.getBeanTable(), list);

			return ServiceResponse.buildSuccess(respdata);
		}catch(ServiceException ex){
			// Only ServiceException is turned into a failure response; other exceptions propagate
			// to the caller.
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
	}
	  
	  /**
	   *    不需要统计总量
	   */
	public ServiceResponse searchlist(ServiceSession session, JSONObject jsonparam) throws Exception { 
		try{
			if(session == null){
				return ServiceResponse.buildFailure(session, "50001");
			}

			if(StringUtils.isEmpty(jsonparam)){
				return ServiceResponse.buildFailure(session, "50003");
			}
			jsonparam.put("ent_id",session.getEnt_id());

			// Passing a null total makes doGet skip all counting, and when page_size is also
			// absent it builds the query with the three-argument createQueryFormJson call.
			StringBuffer total = null;
			//查询
			List<?> list = null;
			if(StringUtils.isEmpty(jsonparam.get("fields"))){
				list = doSearch(jsonparam, getBeanClass(), total);
			}else{
				list = doSearchForMap(jsonparam, getBeanClass(), total);
			}

			JSONObject respdata = new JSONObject();
			respdata.put(this.getBeanTable(), list);

			return ServiceResponse.buildSuccess(respdata);
		}catch(ServiceException ex){
			getLogger().error(ex.getMessage(), ex);
			return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
		}
 
	 
	}
	
    /**
     * 转换为map输出
     * @param jsonparam 查询参数
     * @param objClass 查询返回的DO bean
     * @param total 查询后返回总数
     * @return 所有查询对象
     * @throws Exception 抛出异常信息
     */
	@Override
    public List<Map<String, Object>> doSearchForMap(JSONObject jsonparam, Class<?> objClass, StringBuffer total) throws Exception{
    	// Only an absent fields key is filled with all declared fields, so doGet takes the
    	// table-name path and returns maps; a present but empty fields value is left unchanged.
    	if(!jsonparam.containsKey("fields")){
    		StringBuffer sb = new StringBuffer();
    		AbstractEntityBean.fetchAllDeclaredField(objClass, sb);
    		jsonparam.put("fields", sb.toString());
    	}
    	
    	return (List<Map<String, Object>>)doGet(jsonparam, objClass, total);
    }
    

    /**
     * 查询 不转换为map
     * @param jsonparam 查询参数
     * @param objClass 查询返回的DO bean
     * @param total 查询后返回总数
     * @return 所有查询对象
     * @throws Exception 抛出异常信息
     */
	@SuppressWarnings("unchecked")
	@Override
    public <T> List<T> doSearch(JSONObject jsonparam, Class<T> objClass, StringBuffer total) throws Exception{
    	// Removing fields from the caller's jsonparam forces doGet onto the bean-class select
    	// path.
    	jsonparam.remove("fields");
    	return (List<T>)doGet(jsonparam, objClass, total);
    }
    
    /**
     * 执行查询
     * @param jsonparam 查询参数
     * @param objClass 查询返回的DO bean
     * @param total 查询后返回总数
     * @return 所有查询对象
     * @throws Exception 抛出异常信息
     */
	protected List<?> doGet(JSONObject jsonparam, Class<?> objClass, StringBuffer total) throws Exception {
        FStorageOperations storage = null;
        try{
        	storage = getStorageOperations();
            Query query = null;
            if(total == null && !jsonparam.containsKey("page_size")){
            	query = StorageUtils.createQueryFormJson(jsonparam, objClass, false);
            }else{
            	query = StorageUtils.createQueryFormJson(jsonparam, objClass);
            } 

            //执行查询，明确输出字段只返回明确的字段
            List<?> list = null;
            // With explicit fields, the select runs against the table name and returns maps of
            // those columns; otherwise it returns instances of objClass.
            if(jsonparam.containsKey("fields") && !StringUtils.isEmpty(jsonparam.get("fields"))){
            	list =  storage.select(query, AbstractEntityBean.fetchAnnotationTableName(objClass));
            }else{
            	list = storage.select(query, objClass);
            }
            if(total != null){
            	// total is cleared first so the buffer holds only this query's count.
            	total.delete(0, total.length());
                if(list != null && list.size() > 0) {
                	// A limited query returns only one page, so the total comes from a separate
                	// count. For example, with page_size 20 and 45 matching rows, page 3 returns 5
                	// rows and getCount reports 45. An empty page yields 0 through the else branch
                	// below.
                	if(query.getLimit() > 0){
                		//分页时单独查询总数
                		total.append(getCount(   query, AbstractEntityBean.fetchAnnotationTableName(objClass) ));
                	}else{
                		total.append(list.size());
                	}
                } else {
                	total.append("0");
                }
            }
            return list;
        }finally{
        	if(storage != null){
        		storage.destroy();
        	}
        }
    }




	
	/**
	 * 按查询条件统计总数(忽略分页)
	 */
	public long getCount(  Query q ,String tableNam) {
		// Limit and skip are cleared so the extracted SQL covers every matching row, then restored
		// because the same Query object belongs to the caller. Only non-zero values need
		// restoring, since they were just set to 0.
		int oldlimit = 0;
		int oldskip = 0;
		if (q != null){
			oldlimit = q.getLimit();
			oldskip = q.getSkip();
			q.limit(0);
			q.skip(0);
		}
 
        QuerySelectExtractor extractor = new QuerySelectExtractor(tableNam, q);
        String sql = extractor.getQueryForSQL();

        if (oldlimit > 0)
        	q.limit( oldlimit);
		if (oldskip > 0)
			q.skip( oldskip );
		
	
		// The extracted query is wrapped as a subquery and counted, and the result column is
		// aliased total, which is the key read below.
		String newsql ="Select Count(*) total from ("+sql+" ) ta";
		
		//获取 dba
		FMybatisTemplate ra = (FMybatisTemplate) getStorageOperations();
		try {
			SqlSessionTemplate  db = ra.getSqlSessionTemplate();
		
			// The complete SQL text is passed as the parameter of the mybatis.sql.select
			// statement, and a second storage instance is used and destroyed in finally.
			Map<String, Object> map = db.selectOne("mybatis.sql.select",  newsql);
			return  Long.parseLong(  map.get("total").toString());	 
		} finally {
			if (ra != null) {
				ra.destroy();
			}
		}
	
      
	}
}
