/*
 * Generic query base for the mdm services. search and searchlist check the session and parameters,
 * then return entity objects, or maps when a fields list is given, under a key derived from the
 * bean's table name. Both go through doGet, which builds a storage Query from the JSON and selects
 * by class or by table name. When given a buffer, doGet also writes the total match count into it,
 * using a separate count query for limited queries. search lets subclasses rewrite its parameters
 * through preProcess, while searchlist instead forces the session's enterprise id.
 */
package com.calnotor.omp.event.model.mdm;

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

@SuppressWarnings("all")
public class MdmBaseService<T extends AbstractEntityBean> extends BasicComponentService<T> implements BaseServiceIntf
{

  public MdmBaseService()
  {
    super();
  }

  /**
   * Removes every occurrence of "v_", not only a leading one; for example "v_brand" becomes
   * "brand".
   */
  public String replaceString(String inStr)
  {
    return inStr.replace("v_", "");
  }

  /**
   * Response key for result lists; for example, a table name v_brand yields the key "brand".
   */
  protected String getBeanTable()
  {
    return replaceString(AbstractEntityBean.fetchAnnotationTableName(getBeanClass()));
  }

  /**
   * 得到PageSize，PageNo
   * 
   * @param jsonparam
   * @return
   */
  public RowBounds getbounds(JSONObject jsonparam)
  {
    // Builds MyBatis RowBounds from page_size (default 100) and page_no (default 1). A page_no of
    // zero or less becomes 1. For example, page_size 20 and page_no 3 give offset 40 and limit 20.
    int pagesize = 0;
    if (jsonparam.containsKey("page_size"))
    {
      pagesize = jsonparam.getIntValue("page_size");
    }
    else
    {
      pagesize = 100;
    }

    int pageno = 0;
    if (jsonparam.containsKey("page_no"))
    {
      pageno = jsonparam.getIntValue("page_no");
    }
    else
    {
      pageno = 1;
    }
    if (pageno <= 0)
    {
      pageno = 1;
    }
    RowBounds rowb = null;
    // page_no was raised to at least 1 above, so this branch is always taken and the result is
    // non-null.
    if (pageno >= 1)
    {
      rowb = new RowBounds((pageno - 1) * pagesize, pagesize);
    }
    return rowb;
  }

  /**
   * 
   * @param session
   *          ：用户session
   * @param jsonparam
   *          ：查询条件
   * @return ：查询结果
   * @category 基础查询
   */
  @Override
  public ServiceResponse search(ServiceSession session, JSONObject jsonparam) throws Exception
  {
    try
    {
      // A missing session fails with 50001 and null or empty parameters with 50003, before any
      // storage access.
      if (session == null)
      {
        return ServiceResponse.buildFailure(session, "50001");
      }
      if (StringUtils.isEmpty(jsonparam))
      {
        return ServiceResponse.buildFailure(session, "50003");
      }
      
      // Runs before the fields check, so an override can add or remove fields and change which
      // result form is used.
      jsonparam = preProcess(jsonparam);
      
      // doGet clears this buffer and writes the count as digits, so parseLong below always reads a
      // number.
      StringBuffer total = new StringBuffer();
      List<?> list = null;
      // Without a fields value the results are entity objects; with one they are maps of the named
      // columns.
      if (StringUtils.isEmpty(jsonparam.get("fields")))
      {
        list = doSearch(jsonparam, getBeanClass(), total);
      }
      else
      {
        list = doSearchForMap(jsonparam, getBeanClass(), total);
      }
      JSONObject respdata = new JSONObject();
      respdata.put("total_results", Long.parseLong(total.toString()));
      respdata.put(getBeanTable(), list);
      return ServiceResponse.buildSuccess(respdata);
    }
    catch (ServiceException ex)
    {
      // Only ServiceException becomes a failure response; any other exception propagates to the
      // caller.
      getLogger().error(ex.getMessage(), ex);
      return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(),
          ex.getErrorArgs());
    }
  }
  
  public List<?> beforeSearch( ServiceSession session, JSONObject jsonparam)throws Exception
  {
    return null;
  }
  
  /**
   * 按企业查询记录，不统计总数
   * 
   * @param session
   *          ：用户session
   * @param jsonparam
   *          ：查询条件
   * @return ：查询结果
   * @category 基础查询
   */

  public ServiceResponse searchlist(ServiceSession session, JSONObject jsonparam) throws Exception
  {
    try
    {
      if (session == null)
      {
        return ServiceResponse.buildFailure(session, "50001");
      }
      if (StringUtils.isEmpty(jsonparam))
      {
        return ServiceResponse.buildFailure(session, "50003");
      }
     
      // Overwrites any ent_id in the parameters with the session's enterprise; preProcess is not
      // applied on this path.
      jsonparam.put("ent_id", session.getEnt_id());
      // A null total makes doGet skip counting, and with no page_size the query is built unpaged,
      // returning every match.
      StringBuffer total = null;
      List<?> list = null;
      if (StringUtils.isEmpty(jsonparam.get("fields")))
      {
        list = doSearch(jsonparam, getBeanClass(), total);
      }
      else
      {
        list = doSearchForMap(jsonparam, getBeanClass(), total);
      }
      JSONObject respdata = new JSONObject();
      respdata.put(getBeanTable(), list);
      return ServiceResponse.buildSuccess(respdata);
      
    }
    catch (ServiceException ex)
    {
      getLogger().error(ex.getMessage(), ex);
      return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(),
          ex.getErrorArgs());
    }
  }

  /**
   * 
   * @param jsonparam
   * @param objClass
   * @param total
   * @return
   * @throws Exception
   * @category 大数据量取Map返回
   */
  public List<Map<String, Object>> doSearchForMap(JSONObject jsonparam, Class<?> objClass,
      StringBuffer total) throws Exception
  {
    // Fills fields only when the key is absent; search calls this only with a non-empty fields
    // value, which passes through unchanged.
    if (jsonparam.containsKey("fields") == false)
    {
      StringBuffer sb = new StringBuffer();
      AbstractEntityBean.fetchAllDeclaredField(objClass, sb);
      jsonparam.put("fields", sb.toString());
    }

    return (List<Map<String, Object>>) doGet(jsonparam, objClass, total);
  }

  /**
   * 
   * @param jsonparam
   * @param objClass
   * @param total
   * @return
   * @throws Exception
   * @category 大数据量取Entity返回
   */
  public <T> List<T> doSearch(JSONObject jsonparam, Class<T> objClass, StringBuffer total)
      throws Exception
  {
    // Dropping fields makes doGet select by entity class instead of by table name.
    jsonparam.remove("fields");
    return (List<T>) doGet(jsonparam, objClass, total);
  }

  /**
   * 按条件查询，total不为空时同时统计记录总数
   * 
   * @param jsonparam
   * @param objClass
   * @param total
   * @return
   * @throws Exception
   */
  protected List<?> doGet(JSONObject jsonparam, Class<?> objClass, StringBuffer total)
      throws Exception
  {
    FStorageOperations storage = null;
    try
    {
      // Released in the finally block even when the select or the count throws.
      storage = this.getStorageOperations();
      Query query = null;
      if (total == null && !jsonparam.containsKey("page_size")) // 不统计总数且未指定页大小时不分页
        query = StorageUtils.createQueryFormJson(jsonparam, objClass, false);
      else
        query = StorageUtils.createQueryFormJson(jsonparam, objClass);
        
      // 查询
      List<?> list = null;
      // 指定了字段时按表名查询，返回Map
      if (jsonparam.containsKey("fields") && !StringUtils.isEmpty(jsonparam.get("fields")))
      {
        // Map results are queried by the annotated table name as is, including any v_ prefix.
        list = storage.select(query, AbstractEntityBean.fetchAnnotationTableName(objClass));
      }
      else
      {
        list = storage.select(query, objClass);
      }

      // 查询记录总数
      if (total != null)
      {
        // Clears earlier content so the buffer holds only this query's count.
        total.delete(0, total.length());
        if (list != null && list.size() > 0)
        {
          // With a limit the page may be smaller than the full match set, so a count query is run;
          // otherwise the list size is the total. An empty result records 0 without counting.
          if (query.getLimit() > 0)
          {
            total.append(getCount(query, AbstractEntityBean.fetchAnnotationTableName(objClass)));
          }
          else
          {
            total.append(list.size());
          }
        }
        else
        {
          total.append("0");
        }
      }
      return list;
    }
    finally
    {
      if (storage != null)
        storage.destroy();
    }
  }

  public long getCount(Query query, String tableName)
  {
    // Limit and skip are cleared so the extracted SQL covers all matching rows, then restored. For
    // example, limit 100 and skip 200 still count every match, not only that 100-row page.
    int oldlimit = 0;
    int oldskip = 0;
    if (query != null)
    {
      oldlimit = query.getLimit();
      oldskip = query.getSkip();
      query.limit(0);
      query.skip(0);
    }
    QuerySelectExtractor extractor = new QuerySelectExtractor(tableName, query);
    // 得到原语句
    String sql = extractor.getQueryForSQL();
    // Zero values need no restore, since they are still zero.
    if (oldlimit > 0)
    {
      query.limit(oldlimit);
    }
    if (oldskip > 0)
    {
      query.skip(oldskip);
    }
    // Wrapping the statement as a subquery keeps its filters applied to the count.
    String newsql = "Select Count(*) total from (" + sql + " ) TA";

    // The cast requires the storage operations to be an FMybatisTemplate, or it throws
    // ClassCastException. The SQL string is the parameter of the mybatis.sql.select statement.
    SqlSessionTemplate db = ((FMybatisTemplate) this.getStorageOperations()).getSqlSessionTemplate();
    Map<String, Object> map = db.selectOne("mybatis.sql.select", newsql);
    // Reads the count through the total alias given in the wrapped statement.
    return Long.parseLong(map.get("total").toString());
  }
  
  /**
   * 
   *过滤请求内容
   * @param input
   * @return
   */
  public JSONObject preProcess(JSONObject input)
  {
    // Returns the parameters unchanged by default; subclasses override it to filter search
    // requests.
    return input;
  }
}
