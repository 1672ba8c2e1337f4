/*
 * Builds a readable text summary of how a bill changed during an update, using per-module "style"
 * settings stored as OperlogParaBean rows. getcomparesult loads those rows through getJsonStyle1,
 * which puts the ismain "Y" row under "main" and the "N" rows in "det". compareByStyle1 then diffs
 * the header object column by column with compareSingleRow and each detail array as sets of joined
 * row values with compareRows and getArrToArr. The joined text is cut by cutStr to at most 1800
 * bytes plus an ellipsis.
 */
package com.calnotor.omp.work.componet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponentService;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omp.work.entity.common.OperlogParaBean;

import java.util.List;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.util.StringUtils;

public class OperlogParaserviceImpl extends BasicComponentService<OperlogParaBean>
{
	public JSONObject getJsonStyle1(String billmoduleid) throws Exception
	{
		JSONObject json = new JSONObject();
		FMybatisTemplate storage = null;
		try {
			// The storage is cast to FMybatisTemplate and destroyed in finally whether or not the
			// query succeeds.
			storage = (FMybatisTemplate) getStorageOperations();
			Criteria criteria = Criteria.where("billmoduleid").is(billmoduleid);
			Query query = new Query(criteria);
			List<OperlogParaBean> operlogparaData = storage.select(query,OperlogParaBean.class);

			// With no style rows, the returned object is empty, which compareByStyle1 reads as
			// nothing to compare.
			if (operlogparaData.size() > 0)
			{
				JSONObject jsonmain = new JSONObject();
				JSONArray jsondet = new JSONArray();
				
				for(int i=0;i<operlogparaData.size();i++)
				{
					OperlogParaBean operlogpara = operlogparaData.get(i);
					JSONObject json_temp = new JSONObject();
					if (operlogpara.getIsmain().equals("Y"))
					{
						// The bean is placed into a JSONObject and read back with getJSONObject,
						// which turns it into a JSONObject of its properties. When several rows
						// are marked "Y", the last one is kept.
						json_temp.put("style", operlogpara);
						jsonmain = json_temp.getJSONObject("style");
					}
					else if (operlogpara.getIsmain().equals("N"))
					{
						JSONObject jsonpara = new JSONObject();
						json_temp.put("style", operlogpara);
						jsonpara = json_temp.getJSONObject("style");
						jsondet.add(jsonpara);
					}
				}
				json.put("main", jsonmain);
				json.put("det", jsondet);
			}
			
			return json;
		} finally {
			if (storage != null) {
				storage.destroy();
			}	
		}

	}

	
	/**
	 * 单据更新时，比较更新前后数据变化详情
	 * @param json_uptbef
	 * @param json_uptaft
	 * @param json_style
	 * @return
	 * @throws Exception
	 */
	public JSONObject compareByStyle1(JSONObject json_uptbef,JSONObject json_uptaft,JSONObject json_style) throws Exception
	{
		JSONObject json = new JSONObject();
		//获取抬头数据
		JSONObject json_main = json_style.getJSONObject("main");
		// A bill module without style rows has neither "main" nor "det": nothing is compared and
		// the result is empty.
		if (json_main == null)
		{
			// The result key is still present, so callers always find "result".
			json.put("result", "");
			return json;
		}
		String result = "";
		// The header and detail data are taken from the same "response" object in both
		// snapshots.
		result = json_main.getString("tablename")+":["+compareSingleRow(json_uptbef.getJSONObject(json_main.getString("response")),json_uptaft.getJSONObject(json_main.getString("response")),json_main.getString("cols"),json_main.getString("cols_name"),json_main.getString("separativesign"))+"]";
		
		//获取明细数据
		JSONArray json_dets = json_style.getJSONArray("det");
		// Detail arrays are looked up inside the header object named by main's "response", not at
		// the top level of the snapshots.
		for(int i=0;i<json_dets.size();i++)
		{
			JSONObject json_det = json_dets.getJSONObject(i);
			String change = compareRows(json_uptbef.getJSONObject(json_main.getString("response")).getJSONArray(json_det.getString("response")),json_uptaft.getJSONObject(json_main.getString("response")).getJSONArray(json_det.getString("response")),json_det.getString("cols"),json_det.getString("cols_name"),json_det.getString("separativesign"));
			// Detail tables with no differences add nothing, so the summary lists only the header
			// and the tables that changed.
			if (!change.equals(""))
			{
				result = result+","+json_det.getString("tablename")+":["+change+"]";
			}
		}
		
		
		// The 1800 limit is counted in bytes by cutStr, not in characters.
		result = cutStr(result,1800);

		json.put("result", result);
		return json;
	}
	
	/**
	 * 比较两行数据之间的变化详情
	 * @param json_bef
	 * @param json_aft
	 * @param cols
	 * @param cols_name
	 * @param separativesign
	 * @return
	 * @throws Exception
	 */
	public String compareSingleRow(JSONObject json_bef,JSONObject json_aft,String cols,String cols_name,String separativesign) throws Exception
	{
		String result = "";
		// cols and cols_name are split by the same separator and read by the same index, so they
		// must list the same number of entries in the same order.
		String[] colArr = cols.split(separativesign);
		String[] colnameArr = cols_name.split(separativesign);
		for(int i=0;i<colArr.length;i++)
		{
			// Missing or empty values are written back into both input objects as "", so null and
			// "" count as equal.
			if (StringUtils.isEmpty(json_bef.get(colArr[i])))
			{
				json_bef.put(colArr[i], "");
			}
			
			if (StringUtils.isEmpty(json_aft.get(colArr[i])))
			{
				json_aft.put(colArr[i], "");
			}
			
			if (!json_bef.getString(colArr[i]).equals(json_aft.getString(colArr[i])))
			{
				// The last column gets no trailing comma. For example, cols "a,b", names "A,B",
				// before {a:1,b:2} and after {a:1,b:3} give "B:2->3".
				if (i==colArr.length-1)
				{
					result = result+colnameArr[i]+":"+json_bef.getString(colArr[i])+"->"+json_aft.getString(colArr[i]);
				}else
				{
					result = result+colnameArr[i]+":"+json_bef.getString(colArr[i])+"->"+json_aft.getString(colArr[i])+",";
				}
				
			}
		}
		
		
        return result;
	}
	
	public String compareRows(JSONArray json_bef,JSONArray json_aft,String cols,String cols_name,String separativesign) throws Exception
	{
		String result = "";
		String[] colArr = cols.split(separativesign);
		String[] colnameArr = cols_name.split(separativesign);
		
		//获取更新前所有行的值，放入JSONARRAY
		JSONArray json_bef_allvalue = getArrToArr(json_bef,colArr,separativesign);
		//获取更新后所有行的值，放入JSONARRAY
		JSONArray json_aft_allvalue = getArrToArr(json_aft,colArr,separativesign);
		int collen = colArr.length;
		
		//比较更新前后，获取有更改的
		//比较，获取已删除的数据
		String delvalue = "";
		// A row from before counts as removed when no row after has the same joined value.
		// Duplicates are matched by presence only, not by count.
		for(int i=0;i<json_bef_allvalue.size();i++)
		{
			boolean flag = false;
			for (int j=0;j<json_aft_allvalue.size();j++)
			{
				if (json_bef_allvalue.getJSONObject(i).getString("value").equals(json_aft_allvalue.getJSONObject(j).getString("value")))
				{
					flag = true;
					break;
				}
			}

			if (!flag)
				if (i==json_bef_allvalue.size()-1)
				{
					if (collen==1)
					{
						delvalue = delvalue+json_bef_allvalue.getJSONObject(i).getString("value")+",";
					}else
					{
						delvalue = delvalue+"("+json_bef_allvalue.getJSONObject(i).getString("value")+")"+",";
					}
				}else
				{
					if (collen==1)
					{
						delvalue = delvalue+json_bef_allvalue.getJSONObject(i).getString("value")+",";
					}else
					{
						delvalue = delvalue+"("+json_bef_allvalue.getJSONObject(i).getString("value")+")"+",";
					}
				}
		}
		
		// With one column the values are listed bare; with several, each is wrapped in parentheses
		// and the column names are shown. For example, one column with before A,B and after A,C
		// gives "减少:B, 增加:C, ".
		if (collen==1)
		{
			if (!delvalue.equals(""))
			{
				result = result+"减少:"+delvalue+" ";
			}
		}else
		{
			if (!delvalue.equals(""))
			{
				result = result+"减少("+cols_name+"):"+delvalue+" ";
			}
		}
		
		
		
		//比较，获取新增加的数据
		String addvalue = "";
		// The same search runs in the other direction to find rows present only after the update.
		for(int i=0;i<json_aft_allvalue.size();i++)
		{
			boolean flag = false;
			for (int j=0;j<json_bef_allvalue.size();j++)
			{
				if (json_aft_allvalue.getJSONObject(i).getString("value").equals(json_bef_allvalue.getJSONObject(j).getString("value")))
				{
					flag = true;
					break;
				}
			}

			if (!flag)
				if (i==json_aft_allvalue.size()-1)
				{
					if (collen==1)
					{
						addvalue = addvalue+json_aft_allvalue.getJSONObject(i).getString("value")+",";
					}else
					{
						addvalue = addvalue+"("+json_aft_allvalue.getJSONObject(i).getString("value")+")"+",";
					}
				}else
				{
					if (collen==1)
					{
						addvalue = addvalue+json_aft_allvalue.getJSONObject(i).getString("value")+",";
					}else
					{
						addvalue = addvalue+"("+json_aft_allvalue.getJSONObject(i).getString("value")+")"+",";
					}
				}
		}
		
		
		
		if (collen==1)
		{
			if (!addvalue.equals(""))
			{
				result = result+"增加:"+addvalue+" ";
			}
		}else
		{
			if (!addvalue.equals(""))
			{
				result = result+"增加("+cols_name+"):"+addvalue+" ";
			}
		}
		
		return result;
	}

	/**
	 * 对数据库获取的数据，格式化数据
	 * @param json
	 * @param cols
	 * @param separativesign
	 * @return
	 */
	public JSONArray getArrToArr(JSONArray json,String[] cols,String separativesign) throws Exception
	{
		JSONArray json_result = new JSONArray();
		
		for(int i=0;i<json.size();i++)
		{
			JSONObject json_row = json.getJSONObject(i);
			String allvalue = "";
			// Empty columns are skipped together with their separator. With separator "|" and cols
			// [a,b], {a:"x",b:""} joins to "x|" but {a:"",b:"x"} joins to "x".
			for(int j=0;j<cols.length;j++)
			{
				if (j==cols.length-1)
				{
					if (!StringUtils.isEmpty(json_row.get(cols[j])))
					{
						allvalue = allvalue+json_row.getString(cols[j]);
					}		
				}else
				{
					if (!StringUtils.isEmpty(json_row.get(cols[j])))
					{
						allvalue = allvalue+json_row.getString(cols[j])+separativesign;
					}		
				}
			}
			JSONObject json_allvalue = new JSONObject();
			json_allvalue.put("value", allvalue);
			
			json_result.add(json_allvalue);
			
		}
		
		
		
		return json_result;
	}
	
	public JSONObject getcomparesult(JSONObject json_uptbef,JSONObject json_uptaft,String billmoduleid) throws Exception
	{
		JSONObject json = new JSONObject();
		// The style is loaded from storage on every call.
		JSONObject json_style = this.getJsonStyle1(billmoduleid);
		json = this.compareByStyle1(json_uptbef, json_uptaft, json_style);
		return json;
	}
	
	
	/** 

	 * 得到按字节长度截取的字符串 

	 *  

	 * @param strs 

	 *            要截取的字符串 

	 * @param length 

	 *            要求截取的长度 

	 * @return 

	 */
	
	public static String cutStr(String strs, int length)
    {
        int sum = 0;
        String finalStr = "";
        // Length is measured in bytes of the platform default charset, so the same text can need
        // cutting on one system and not another.
        if (null != strs && strs.getBytes().length > length)
        {
            
            // Bytes are added one character at a time, and the cut falls before the character that
            // passes the limit. For example, under UTF-8 with limit 4, "ab中文" sums 1, 2, then 5 at
            // 中, giving "ab...". The added "..." can take the result up to three bytes over the
            // limit.
            for(int i = 0 ;i<strs.length();i++)
            {
                //逐段截取字符串
                String str = strs.substring(i,i+1);
                sum += str.getBytes().length;
                //当sum大于需要截取的长度时返回，加上省略号
                if(sum > length)
                {
                	finalStr = strs.substring(0, i)+"...";
                    return finalStr;
                }
            }

        }else
        {
        	//无需要截取直接返回字符串
        	finalStr = strs==null?"":strs;
        }
        return finalStr;
    }
	
}
