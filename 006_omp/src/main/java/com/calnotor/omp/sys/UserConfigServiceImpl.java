/*
 * Manages portal user accounts and their post assignments: single saves, password resets and bulk
 * import of spreadsheet rows. saveUserInfo is the hub. It runs operateUsers and then
 * operateUserPosts on one storage handle, and for updates it diffs before and after snapshots from
 * getpostData through getcomparesult to write an operation-log entry. importexcel gets parsed rows
 * from the file-import service and normalises them with impToRegular and colTotrim. It then hands
 * them to UserbaseImport, which validates each row against the database, calls saveUserInfo for
 * each valid row and sorts rows into success and error arrays. The whole import runs in a
 * programmatic REQUIRES_NEW transaction whose commit or rollback depends on failures and an
 * enterprise parameter.
 */
package com.calnotor.omp.sys;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.component.BasicComponent;
import com.calnotor.ocp.common.entity.FileImportObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.fileio.FileImportSrvl;
import com.calnotor.ocp.common.util.PrecisionUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.omd.storage.FMybatisTemplate;
import com.calnotor.omd.storage.FStorageOperations;
import com.calnotor.omd.storage.mybatis.HashMapCase;
import com.calnotor.omp.work.componet.ManaparaServiceImpl;
import com.calnotor.omp.work.componet.OperationLogServiceImpl;
import com.calnotor.omp.work.componet.OperlogParaserviceImpl;
import com.calnotor.omp.work.entity.dict.ManaparaBean;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.StringUtils;

/**
 * @Description 用户基础资料service
 */
@Component("portal.mana.user")
public class UserConfigServiceImpl extends BasicComponent {

    /**
     * 保存用户
     *
     * @param session  :会话信息
     * @param jsonparam
     *            :JSONObject类型参数
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse saveUserInfo(ServiceSession session, JSONObject jsonparam) throws Exception {

        // storage is declared outside the try so the finally block can release it even when a step
        // throws; it stays null if acquiring it fails.
        FMybatisTemplate storage = null;
        try {
            storage = (FMybatisTemplate) getStorageOperations("PortalStorageOperation");
            JSONObject json_uptbef = new JSONObject();
            JSONObject json_uptaft = new JSONObject();
            // For an update (flag U, any case) the user's account and posts are read before any
            // change so the log can show a before/after diff; other flags skip this read.
            if (!StringUtils.isEmpty(jsonparam.get("flag")) && jsonparam.getString("flag").equalsIgnoreCase("U")) {
                json_uptbef = getpostData(session, jsonparam);
            }

            // Users run before posts because on insert operateUsers creates the new userid and
            // writes it into the userposts object, which operateUserPosts then uses to replace the
            // assignments.
            if (jsonparam.get("users") != null) {
                operateUsers(session, jsonparam, storage);
            }
            // Only the nested userposts object is passed, and its userid and data array drive the
            // delete-and-reinsert.
            if (jsonparam.get("userposts") != null) {
                operateUserPosts(session, jsonparam.getJSONObject("userposts"), storage);
            }

            JSONObject json_uptcontent = new JSONObject();
            if (!StringUtils.isEmpty(jsonparam.get("flag")) && jsonparam.getString("flag").equalsIgnoreCase("U")) {
                json_uptaft = getpostData(session, jsonparam);
                // The after snapshot is read once the writes are done. The comparison's "result"
                // text is moved into memo under module id 99010403, so only memo reaches the log.
                json_uptcontent = getcomparesult(json_uptbef, json_uptaft, "99010403");
                json_uptcontent.put("memo", json_uptcontent.getString("result"));
                json_uptcontent.remove("result");
                json_uptcontent.put("billstatus", "U");
            } else if (!StringUtils.isEmpty(jsonparam.get("flag")) && jsonparam.getString("flag").equalsIgnoreCase("I")) {
                json_uptcontent.put("billstatus", "I");
                json_uptcontent.put("memo", "新增用户:[" + jsonparam.getJSONObject("users").getString("usercode") + "]"
                        + jsonparam.getJSONObject("users").getString("username") + "");
            } else if (!StringUtils.isEmpty(jsonparam.get("flag")) && jsonparam.getString("flag").equalsIgnoreCase("D")) {
                json_uptcontent.put("billstatus", "D");
                json_uptcontent.put("memo", "删除用户:[" + jsonparam.getJSONObject("users").getString("usercode") + "]"
                        + jsonparam.getJSONObject("users").getString("username") + "");
            }
            // billno comes from the top-level usercode, not the nested one, so callers set both,
            // as UserbaseImport does.
            json_uptcontent.put("billno", jsonparam.getString("usercode"));
            json_uptcontent.put("billmoduleid", "99010403");
            // A log entry is written on every call, even with no flag, in which case it carries
            // only billno and billmoduleid.
            OperationLogServiceImpl operstionlog = new OperationLogServiceImpl();
            operstionlog.writesingle(session, json_uptcontent);

            Map<String, Object> retmap = new HashMap<String, Object>();
            retmap.put("flag", "1");
            return ServiceResponse.buildSuccess(retmap);
        } finally {
            if (storage != null)
                storage.destroy();
        }
    }

    public void operateUsers(ServiceSession session, JSONObject jsonparam, FMybatisTemplate storage) throws Exception {
        JSONObject json = jsonparam.getJSONObject("users");
        if (json.getString("flag").equals("I")) {

            Map<String, Object> map = new HashMap<String, Object>();
            map.put("entid", session.getEnt_id());
            // The generated id becomes the account key and is reused below for the post rows.
            map.put("userid", UniqueID.getUniqueID());
            map.put("usercode", json.getString("usercode"));
            map.put("username", json.getString("username"));
            // New accounts get a hashed fixed default password rather than one from the caller;
            // resetPasswd uses the same default and hashing, so the stored values match.
            map.put("passwd", this.getMD5Str("888888"));
            map.put("modifytime", new Date());
            map.put("createtime", new Date());
            map.put("modifytime", new Date());
            // Optional columns are put only when non-empty, so absent or blank fields are left out
            // of the insert instead of being stored as empty strings.
            if (!StringUtils.isEmpty(json.getString("deptid"))) {
                map.put("deptid", json.getString("deptid"));
            }
            if (!StringUtils.isEmpty(json.getString("usertypeid"))) {
                map.put("usertypeid", json.getString("usertypeid"));
            }
            if (!StringUtils.isEmpty(json.getString("sexid"))) {
                map.put("sexid", json.getString("sexid"));
            }
            if (!StringUtils.isEmpty(json.getString("email"))) {
                map.put("email", json.getString("email"));
            }
            if (!StringUtils.isEmpty(json.getString("idtypeid"))) {
                map.put("idtypeid", json.getString("idtypeid"));
            }
            if (!StringUtils.isEmpty(json.getString("idno"))) {
                map.put("idno", json.getString("idno"));
            }
            if (!StringUtils.isEmpty(json.getString("cell"))) {
                map.put("cell", json.getString("cell"));
            }
            if (!StringUtils.isEmpty(json.getString("pwdexpdays"))) {
                // fastjson converts pwdexpdays to a number and expdate to a Date, so a non-numeric
                // or unparsable value throws here and aborts the save.
                map.put("pwdexpdays", json.getDouble("pwdexpdays"));
            }
            if (!StringUtils.isEmpty(json.getString("expdate"))) {
                map.put("expdate", json.getDate("expdate"));
            }
            if (!StringUtils.isEmpty(json.getString("status"))) {
                map.put("status", json.getString("status"));
            }
            storage.insert(map, "portal.useraccount");

            // userposts.userid is filled only when the caller left it null or empty. An import row
            // has no userid, for example, so the freshly generated id, parsed to long, is written
            // in.
            if (jsonparam.get("userposts") != null) {
                if (jsonparam.getJSONObject("userposts").get("userid") == null
                        || jsonparam.getJSONObject("userposts").getString("userid").equals("")) {
                    jsonparam.getJSONObject("userposts").put("userid", Long.parseLong(map.get("userid").toString()));
                }
            }

        } else if (json.getString("flag").equals("U")) {
            // The update matches enterprise and userid together, so a userid belonging to another
            // enterprise updates nothing.
            Criteria criteria = Criteria.where("entid").is(session.getEnt_id()).and("userid").is(json.getString("userid"));
            Query query = new Query(criteria);
            Update update = new Update();
            // For these fields a key present with an empty string still overwrites the column,
            // because the test is for null rather than emptiness; pwdexpdays and expdate below
            // change only when non-empty.
            if (json.get("username") != null) {
                update.set("username", json.getString("username"));
            }
            if (json.get("deptid") != null) {
                update.set("deptid", json.getString("deptid"));
            }
            if (json.get("usertypeid") != null) {
                update.set("usertypeid", json.getString("usertypeid"));
            }
            if (json.get("sexid") != null) {
                update.set("sexid", json.getString("sexid"));
            }
            if (json.get("email") != null) {
                update.set("email", json.getString("email"));
            }
            if (json.get("idtypeid") != null) {
                update.set("idtypeid", json.getString("idtypeid"));
            }
            if (json.get("idno") != null) {
                update.set("idno", json.getString("idno"));
            }
            if (json.get("cell") != null) {
                update.set("cell", json.getString("cell"));
            }
            if (!StringUtils.isEmpty(json.getString("pwdexpdays"))) {
                update.set("pwdexpdays", json.getDouble("pwdexpdays"));
            }
            if (!StringUtils.isEmpty(json.getString("expdate"))) {
                update.set("expdate", json.getDate("expdate"));
            }
            if (json.get("status") != null) {
                update.set("status", json.getString("status"));
            }

            // modifytime is stamped on every update, whichever fields changed.
            update.set("modifytime", new Date());

            update.set("modifytime", new Date());

            storage.update(query, update, "portal.useraccount");

            // This is the same fill-in as the insert branch, but the userid comes from the
            // request, so a userposts object without its own userid gets the user being edited.
            if (jsonparam.get("userposts") != null) {
                if (jsonparam.getJSONObject("userposts").get("userid") == null
                        || jsonparam.getJSONObject("userposts").getString("userid").equals("")) {
                    jsonparam.getJSONObject("userposts").put("userid", Long.parseLong(json.getString("userid")));
                }
            }

        } else if (json.getString("flag").equals("D")) {
            // The same entid and userid query removes both the account row and its post rows.
            Criteria criteria = Criteria.where("entid").is(session.getEnt_id()).and("userid").is(json.getString("userid"));
            Query query = new Query(criteria);
            storage.delete(query, "portal.useraccount");
            storage.delete(query, "portal.userpost");
        }
    }

    /**
     * Uses replace-all semantics: every post row for the userid is deleted first, then each entry
     * in data is inserted, and if data is absent the user is left with no posts. The delete
     * matches userid only, while the inserted rows carry the session's entid.
     */
    public void operateUserPosts(ServiceSession session, JSONObject jsonparam, FMybatisTemplate storage) throws Exception {

        Criteria criteria = Criteria.where("userid").is(jsonparam.getString("userid"));
        Query query = new Query(criteria);

        storage.delete(query, "portal.userpost");

        JSONArray userposts = jsonparam.getJSONArray("data");
        if (userposts == null)
            return;
        for (int i = 0; i < userposts.size(); i++) {
            JSONObject json = userposts.getJSONObject(i);
            Map<String, Object> map = new HashMap<String, Object>();
            // Each row gets its own unique seqno; postid, roleid and deptid are copied as given
            // and may be null.
            map.put("seqno", UniqueID.getUniqueID());
            map.put("entid", session.getEnt_id());
            map.put("userid", jsonparam.getString("userid"));
            map.put("postid", json.getString("postid"));
            map.put("roleid", json.getString("roleid"));
            map.put("deptid", json.getString("deptid"));
            map.put("createtime", new Date());
            map.put("modifytime", new Date());
            // Dates are parsed only when non-empty, so a blank start or end leaves the column
            // unset.
            if (!StringUtils.isEmpty(json.getString("startdate"))) {
                map.put("startdate", json.getDate("startdate"));
            }
            if (!StringUtils.isEmpty(json.getString("enddate"))) {
                map.put("enddate", json.getDate("enddate"));
            }
            storage.insert(map, "portal.userpost");
        }

    }

    /**
     * Hashes the UTF-8 bytes with SHA-256 and returns lowercase hex, two characters per byte, so a
     * normal result is 64 characters long.
     */
    protected String getMD5Str(String str) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.reset();
            messageDigest.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-256 provider ends the JVM with status -1 instead of returning.
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] byteArray = messageDigest.digest();
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            // A byte below 0x10 gives a single hex digit, so a zero is prefixed: 0x0A becomes
            // "0a", not "a".
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        return md5StrBuff.toString();
    }

    /**
     * Writes an already-hashed passwd to accounts matched by usercode alone, with no enterprise
     * filter, and sets pwdmodifydate to null. This method uses the UserAccountBean mapping rather
     * than the named collections used elsewhere.
     */
    public void doResetPasswd(String usercode, String passwd) throws Exception {
        FStorageOperations storage = getStorageOperations("PortalStorageOperation");
        Criteria criteria = Criteria.where("usercode").is(usercode);
        Query query = new Query(criteria);
        Update update = new Update();
        update.set("passwd", passwd);
        update.set("pwdmodifydate", null);
        storage.update(query, update, UserAccountBean.class);
    }

    /**
     *
     * @Description  重置密码
     *
     * @param session
     *            :会话信息
     * @param jsonparam
     *            :JSONObject类型参数
     */
    @Transactional(propagation = Propagation.REQUIRED)
    public ServiceResponse resetPasswd(ServiceSession session, JSONObject jsonparam) throws Exception {

        JSONObject result = new JSONObject();
        // A null session or null parameters return failure codes. A missing usercode instead
        // throws ServiceException outside the try, so it reaches the caller rather than becoming a
        // failure response.
        if (session == null) {
            return ServiceResponse.buildFailure(session, "50001");
        }

        if (jsonparam == null) {
            return ServiceResponse.buildFailure(session, "50003");
        }

        if (StringUtils.isEmpty(jsonparam.get("usercode"))) {
            throw new ServiceException("10000", "{0} is NULL ", new Object[] { "usercode" });
        }

        try {

            String usercode = jsonparam.getString("usercode");
            // Without newpasswd the same fixed default used for new accounts is applied; in both
            // cases only the hash is stored.
            String newpasswd = jsonparam.get("newpasswd") == null ? "888888" : jsonparam.getString("newpasswd");
            String passwd = getMD5Str(newpasswd);
            // 重置密码
            doResetPasswd(usercode, passwd);
        } catch (ServiceException ex) {
            // Only ServiceException becomes a failure response carrying its code and arguments;
            // other exceptions propagate.
            getLogger().error(ex.getMessage(), ex);
            return ServiceResponse.buildFailure(session, ex.getErrorCode(), ex.getMessage(), ex.getErrorArgs());
        }

        // The success payload is an empty object.
        return ServiceResponse.buildSuccess(result);
    }

    /**
     * Leaves numeric-looking values untouched, keeping their type, and trims everything else into
     * a string; blank values become "". The pattern is tested on the untrimmed text, so an Integer
     * 12 stays an Integer while " 12 " fails the match and comes back as the string "12".
     */
    public Object colTotrim(Object colvalue) {
        if (colvalue == null)
            return null;
        if (colvalue.toString().trim().equalsIgnoreCase(""))
            return "";
        Pattern pattern = Pattern.compile("^[-\\+]?[.\\d]*$");
        if (pattern.matcher(colvalue.toString()).matches()) {
            return colvalue;
        } else
            return colvalue.toString().trim();
    }

    /**
     * Turns cell values into strings for code fields, truncating numbers that spreadsheets export
     * as doubles: "1001.0" becomes "1001" and "12.7" becomes "12". Text starting with 0 is
     * returned trimmed before that step, so leading zeros in a code such as "0012" survive.
     */
    public String colToString(Object colvalue) {
        if (colvalue == null)
            return null;
        if (colvalue.toString().trim().equalsIgnoreCase(""))
            return "";

        // 如果以0开头的字符串直接返回
        if (colvalue.toString().trim().substring(0, 1).equalsIgnoreCase("0")) {
            return colvalue.toString().trim();
        }

        // Only an optional sign followed by digits and dots matches, so "1.5E3" or "A01" is
        // returned trimmed and unchanged.
        Pattern pattern = Pattern.compile("^[-\\+]?[.\\d]*$");
        if (pattern.matcher(colvalue.toString().trim()).matches()) {

            // The cast to long truncates toward zero, so "-3.9" becomes "-3".
            return String.valueOf((long) Double.parseDouble(colvalue.toString().trim()));
        } else
            return colvalue.toString().trim();
    }

    /**
     * Builds a new array of row objects with every value passed through colTotrim. Only values of
     * existing keys are replaced, so the key set is not structurally changed while it is iterated.
     */
    public JSONArray impToRegular(JSONArray array) {
        JSONArray newarray = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            JSONObject item = new JSONObject(array.getJSONObject(i));
            Set<String> keys = item.keySet();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                String keyname = iterator.next().toString();
                item.put(keyname, colTotrim(item.get(keyname)));
            }
            newarray.add(item);
        }
        return newarray;
    }

    public void UserbaseImport(ServiceSession session, JSONArray array, String billmoduleid, JSONArray errarray, JSONArray successList) throws Exception {

        FMybatisTemplate storage = null;
        storage = (FMybatisTemplate) getStorageOperations("PortalStorageOperation");

        // The label lets the duplicate scan below jump from its inner loop straight to the next
        // outer row.
        rows: for (int i = 0; i < array.size(); i++) {
            int row = 0;
            JSONObject item = new JSONObject(array.getJSONObject(i));
            try {

                JSONObject json = new JSONObject();
                JSONObject json_users = new JSONObject();
                JSONObject json_userposts = new JSONObject();
                JSONArray json_postlist = new JSONArray();

                json_users.put("flag", "I");

                // rowno is normalised first and required. getInteger then throws for a non-integer
                // value, and the catch records that as the row's error.
                item.put("rowno", colToString(item.getString("rowno")));
                if (item.get("rowno") == null || item.getString("rowno").trim().equalsIgnoreCase("")) {
                    item.put("errmsg", "导入行号不能为空或有空内容的行！");
                    errarray.add(item);
                    continue;
                }

                row = item.getInteger("rowno");

                item.put("usercode", colToString(item.getString("usercode")));
                if (item.get("usercode") == null || item.getString("usercode").trim().equalsIgnoreCase("")) {
                    item.put("errmsg", "用户编码不能为空！");
                    errarray.add(item);
                    continue;
                }

                // 用户编码不能重复
                for (int j = i + 1; j < array.size(); j++) {
                    // Each row is compared only with the rows after it, so of a duplicate pair the
                    // earlier row is rejected and names the later row. If rows 3 and 7 both hold
                    // U01, row 3 gets an error citing row 7, while row 7 goes on to the database
                    // check.
                    JSONObject item0 = new JSONObject(array.getJSONObject(j));
                    String row0 = "";
                    if (item0.get("rowno") == null || item0.getString("rowno").trim().equalsIgnoreCase("")) {

                    } else
                        row0 = item0.getInteger("rowno").toString();
                    if (item.get("usercode") == item0.get("usercode") || item.getString("usercode").trim().equals(item0.getString("usercode").trim())) {

                        item.put("errmsg", "用户编码与文档导入行号[" + row0 + "]行一致！");
                        errarray.add(item);
                        continue rows;
                    }
                }

                // Existing accounts are looked up by usercode alone, across all enterprises.
                Criteria cri = new Criteria();
                cri = Criteria.where("usercode").is(item.getString("usercode").trim());
                Query query = new Query(cri);
                Map<String, Object> useraccnt = storage.selectOne(query, "portal.useraccount");
                if (useraccnt != null) {
                    item.put("errmsg", "用户编码[" + item.getString("usercode") + "]已存在！");
                    errarray.add(item);
                    continue;
                }

                json_users.put("usercode", item.getString("usercode").trim());

                item.put("username", colToString(item.getString("username")));
                if (item.get("username") == null || item.getString("username").trim().equalsIgnoreCase("")) {
                    item.put("errmsg", "用户姓名不能为空！");
                    errarray.add(item);
                    continue;
                }

                json_users.put("username", item.getString("username").trim());

                item.put("dept", colToString(item.getString("dept")));
                if (item.get("dept") == null || item.getString("dept").trim().equalsIgnoreCase("")) {
                    item.put("errmsg", "部门编码不能为空！");
                    errarray.add(item);
                    continue;
                }

                // The department is given by its code, and the manaorg row with that mfcode
                // supplies the mfid stored as deptid.
                cri = Criteria.where("mfcode").is(item.getString("dept").trim());
                query = new Query(cri);
                Map<String, Object> manaorg = storage.selectOne(query, "manaorg");
                if (manaorg == null) {
                    item.put("errmsg", "部门编码[" + item.getString("dept") + "]无效！");
                    errarray.add(item);
                    continue;
                }

                json_users.put("deptid", manaorg.get("mfid"));

                // User type accepts only "10" and defaults to "10" when blank.
                item.put("usertypeid", colToString(item.getString("usertypeid")));
                if (item.get("usertypeid") != null && !item.getString("usertypeid").trim().equalsIgnoreCase("")) {
                    if (!item.getString("usertypeid").trim().equalsIgnoreCase("10")) {
                        item.put("errmsg", "用户类型[" + item.getString("usertypeid") + "]无效！");
                        errarray.add(item);
                        continue;
                    }
                    json_users.put("usertypeid", item.getString("usertypeid").trim());
                } else
                    json_users.put("usertypeid", "10");

                // Sex, when present, must be "0" or "1"; a blank value leaves it unset.
                item.put("sexid", colToString(item.getString("sexid")));
                if (item.get("sexid") != null && !item.getString("sexid").trim().equalsIgnoreCase("")) {
                    if (!item.getString("sexid").trim().equalsIgnoreCase("0") && !item.getString("sexid").trim().equalsIgnoreCase("1")) {
                        item.put("errmsg", "性别[" + item.getString("sexid") + "]无效！");
                        errarray.add(item);
                        continue;
                    }
                    json_users.put("sexid", item.getString("sexid").trim());
                }

                if (item.get("email") != null && !item.getString("email").trim().equalsIgnoreCase("")) {
                    json_users.put("email", item.getString("email").trim());
                }

                // Id type accepts only the five listed codes; colToString has already turned a
                // numeric cell such as 677.0 into "677".
                item.put("idtypeid", colToString(item.getString("idtypeid")));
                if (item.get("idtypeid") != null && !item.getString("idtypeid").trim().equalsIgnoreCase("")) {
                    if (!item.getString("idtypeid").trim().equalsIgnoreCase("677") && !item.getString("idtypeid").trim().equalsIgnoreCase("678")
                            && !item.getString("idtypeid").trim().equalsIgnoreCase("679") && !item.getString("idtypeid").trim().equalsIgnoreCase("680")
                            && !item.getString("idtypeid").trim().equalsIgnoreCase("681")) {
                        item.put("errmsg", "证件类型[" + item.getString("idtypeid") + "]无效！");
                        errarray.add(item);
                        continue;
                    }
                    json_users.put("idtypeid", item.getString("idtypeid").trim());
                }

                item.put("idno", colToString(item.getString("idno")));
                if (item.get("idno") != null && !item.getString("idno").trim().equalsIgnoreCase("")) {
                    json_users.put("idno", item.getString("idno").trim());
                }

                item.put("cell", colToString(item.getString("cell")));
                if (item.get("cell") != null && !item.getString("cell").trim().equalsIgnoreCase("")) {
                    json_users.put("cell", item.getString("cell").trim());
                }

                // Password expiry defaults to 90 days when the cell is blank.
                if (item.get("pwdexpdays") != null && !item.getString("pwdexpdays").trim().equalsIgnoreCase("")) {
                    json_users.put("pwdexpdays", item.getInteger("pwdexpdays"));
                } else
                    json_users.put("pwdexpdays", 90);

                if (item.get("expdate") != null && !item.getString("expdate").trim().equalsIgnoreCase("")) {
                    json_users.put("expdate", item.getString("expdate"));
                }

                // Status defaults to '0' when the cell is blank.
                item.put("status", colToString(item.getString("status")));
                if (item.get("status") != null && !item.getString("status").trim().equalsIgnoreCase("")) {
                    json_users.put("status", item.getString("status"));
                } else
                    json_users.put("status", '0');

                // Start and end dates are comma-separated lists matched to the post codes by
                // position.
                String startdate = "";
                if (item.get("startdate") != null && !item.getString("startdate").trim().equalsIgnoreCase("")) {
                    startdate = item.getString("startdate").trim();
                }

                String enddate = "";
                if (item.get("enddate") != null && !item.getString("enddate").trim().equalsIgnoreCase("")) {
                    enddate = item.getString("enddate").trim();
                }

                item.put("postcode", colToString(item.getString("postcode")));
                boolean iserr = false;
                String msg = "";
                if (item.get("postcode") != null && !item.getString("postcode").trim().equalsIgnoreCase("")) {

                    // With postcode "P1,P2" and startdate "d1,", P1 gets start d1 and P2 gets
                    // none, because split drops trailing empty strings and a position past the end
                    // of the list is skipped.
                    List<String> postlist = Arrays.asList(item.getString("postcode").trim().split(","));
                    List<String> startlist = Arrays.asList(startdate.split(","));
                    List<String> endlist = Arrays.asList(enddate.split(","));
                    for (int n = 0; n < postlist.size(); n++) {

                        JSONObject json_posts = new JSONObject();
                        cri = Criteria.where("postcode").is(postlist.get(n).trim());
                        query = new Query(cri);
                        // Each code must exist in portal.posts, and the first missing one fails
                        // the whole row, so none of that row's posts are saved. postid, roleid and
                        // deptid come from the post record, not from the sheet.
                        Map<String, Object> posts = storage.selectOne(query, "portal.posts");
                        if (posts == null) {
                            msg = "岗位编码[" + postlist.get(n) + "]不存在！";
                            iserr = true;
                            break;
                        }

                        json_posts.put("postcode", item.getString("postcode"));
                        json_posts.put("postid", posts.get("postid"));
                        json_posts.put("roleid", posts.get("roleid"));
                        json_posts.put("deptid", posts.get("deptid"));
                        if (n >= startlist.size()) {

                        } else if (!startlist.get(n).trim().equalsIgnoreCase(""))
                            json_posts.put("startdate", startlist.get(n).trim());
                        if (n >= endlist.size()) {

                        } else if (!endlist.get(n).trim().equalsIgnoreCase(""))
                            json_posts.put("enddate", endlist.get(n).trim());
                        json_postlist.add(json_posts);
                    }
                    if (iserr) {
                        item.put("errmsg", msg);
                        errarray.add(item);
                        continue;
                    }

                    // The row is saved only after every listed post resolved; usercode is set both
                    // nested and at top level because saveUserInfo logs the top-level one.
                    json_userposts.put("data", json_postlist);
                    json.put("users", json_users);
                    json.put("userposts", json_userposts);
                    json.put("usercode", item.getString("usercode"));
                    json.put("flag", "I");
                    saveUserInfo(session, json);
                    successList.add(item);
                } else {
                    // A row with no post codes is rejected, so every imported user gets at least
                    // one post.
                    item.put("errmsg", "岗位不能为空！");
                    errarray.add(item);
                    continue;
                }
            } catch (Exception e) {
                // The exception's message becomes the row's error and the loop moves on.
                item.put("errmsg", e.getMessage());
                errarray.add(item);
                continue;
            }
        }

    }

    /**
     * 用户导入
     *
     * @param session
     *            :会话信息
     * @param param
     *            :String型类型参数
     * @param list
     *            :文件导入
     */
    @Transactional(propagation = org.springframework.transaction.annotation.Propagation.REQUIRED)
    public Object importexcel(ServiceSession session, String param, List<FileImportObject> list) throws Exception {
        // Start time is kept for the two elapsed figures reported in the summary.
        long starttime = System.currentTimeMillis();
        this.getLogger().info("import start: " + starttime);

        JSONObject jsonparam = JSON.parseObject(param);

        // 读取传入参数
        String setmode = "";
        String billno = "";
        String billmoduleid = "";

        // Each parameter is optional, and a blank one stays an empty string.
        if (!StringUtils.isEmpty(jsonparam.get("setmode"))) {
            setmode = jsonparam.getString("setmode");
        }

        if (!StringUtils.isEmpty(jsonparam.get("billno"))) {
            billno = jsonparam.getString("billno");
        }

        if (!StringUtils.isEmpty(jsonparam.get("billmoduleid"))) {
            billmoduleid = jsonparam.getString("billmoduleid");
        }

        this.getLogger().info("import start: " + starttime + " billno:" + billno + " billtype:user");

        JSONArray errarray = null;
        JSONArray successList = null;

        // 读取单据配置信息
        FileImportSrvl fileimport = new FileImportSrvl();
        // The file-import service returns impconfig, imparray of parsed rows and errList of rows
        // it already rejected. Missing arrays become empty, so the failure count below starts from
        // that service's errors.
        JSONObject beforeimp = fileimport.beforeFileImport(session, jsonparam, list);

        JSONObject impconfig = beforeimp.getJSONObject("impconfig");
        String esubmit = StringUtils.isEmpty(impconfig.get("esubmit")) ? "N" : impconfig.getString("esubmit");

        JSONArray ary = StringUtils.isEmpty(beforeimp.get("imparray")) ? new JSONArray() : beforeimp.getJSONArray("imparray");
        errarray = StringUtils.isEmpty(beforeimp.get("errList")) ? new JSONArray() : beforeimp.getJSONArray("errList");
        successList = new JSONArray();

        // A new transaction is started on the portal transaction manager, separate from any caller
        // transaction, and stays open through the import until the commit or rollback below.
        DataSourceTransactionManager tran = SpringBeanFactory.getBean("portalTransactionManager", DataSourceTransactionManager.class);
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        TransactionStatus status = tran.getTransaction(def); // 获取事务

        try {
        // 规整导入数据
        ary = impToRegular(ary);

        // 用户导入
        UserbaseImport(session, ary, billmoduleid, errarray, successList);
        } catch (Exception e) {
            // An exception escaping normalisation or import rolls the transaction back and is
            // rethrown, so no summary is returned.
            tran.rollback(status);
            throw e;
        }

        // xlstime covers everything up to the end of the import and endtime covers the whole call,
        // so the first timing in the message is their difference. With the import done at 1200 ms
        // and 1500 ms in total, it shows 0.300 s and a total of 1.500 s.
        long xlstime = System.currentTimeMillis() - starttime;
        this.getLogger().info("import end  : " + starttime + " excel: " + xlstime + " ms");

        Integer total_success = 0;
        Integer total_failed = 0;

        if (successList != null)
            total_success = successList.size();
        if (errarray != null)
            total_failed = errarray.size();

        if (total_success > 0) {
        }

        // With failed rows, the enterprise parameter ET decides: a value of N rolls the
        // transaction back, while a missing parameter or any other value commits. With no failures
        // the transaction always commits.
        if (total_failed > 0){
          //读取事务参数ET
            ManaparaServiceImpl ms = new ManaparaServiceImpl();
            ManaparaBean  mp = ms.fgetmanapara("ET",session.getEnt_id());
            if(mp == null)
              tran.commit(status);
            else if (mp.getMpvalue().equalsIgnoreCase("N"))
              tran.rollback(status);
            else
              tran.commit(status);
        } else {
            tran.commit(status);
        }

        long endtime = System.currentTimeMillis() - starttime;
        this.getLogger().info("import end  : " + starttime + " elapsed: " + endtime + " ms");

        StringBuffer sb = new StringBuffer();

        // The totals include rows rejected by the file-import service as well as by validation,
        // and the text uses an HTML line break.
        sb.append("导入数据合计" + (total_success + total_failed) + "条" + ",");
        sb.append("正确" + total_success + "条，");
        sb.append("错误的" + total_failed + "条,<br>");
        sb.append("主档查询耗时: " + PrecisionUtils.doubleConvert((double) (endtime - xlstime) / (double) 1000, 3) + " s  ");
        sb.append("总耗时: " + PrecisionUtils.doubleConvert((double) endtime / (double) 1000, 3) + " s");

        JSONObject json = new JSONObject();
        json.put("elapsed", sb.toString());
        json.put("errtotal", total_failed);
        json.put("errarray", errarray);
        // returncode is 0 even when every row failed; errtotal and errarray report the failures.
        json.put("returncode", 0);
        return json;
    }

    /**
     * 获取对比数据（保存前后）
     *
     * @param session
     *            :会话信息
     * @param jsonparam
     *            :JSONObject类型参数
     */
    public JSONObject getpostData(ServiceSession session, JSONObject jsonparam) throws Exception {
        // Only a U flag produces data: other flags return an empty object, and a userid with no
        // account row returns null. The userid is read from the top level of the request.
        JSONObject json = new JSONObject();
        if (!StringUtils.isEmpty(jsonparam.get("flag")) && jsonparam.getString("flag").equalsIgnoreCase("U")) {
            String userid = jsonparam.getString("userid");
            // The named statements select_useraccnt and select_userpost take userid and ent_id
            // from this map.
            Map<String, Object> map = new HashMapCase();
            map.put("userid", userid);
            map.put("ent_id", session.getEnt_id());

            // 用户主档信息
            Map<String, Object> useraccount = (Map<String, Object>) getStorageOperations("PortalStorageOperation", FMybatisTemplate.class).getSqlSessionTemplate()
                    .selectOne("select_useraccnt", map);
            if (useraccount == null)
                return null;
            JSONObject json_temp = new JSONObject();
            // Putting the row map into a JSONObject and reading it back with getJSONObject yields
            // a JSONObject that can hold the nested userpost list.
            json_temp.put("useraccount", useraccount);

            JSONObject json_useraccount = json_temp.getJSONObject("useraccount");
            // 用户岗位信息
            List<Map<String, Object>> userpost = (List<Map<String, Object>>) getStorageOperations("PortalStorageOperation", FMybatisTemplate.class)
                    .getSqlSessionTemplate().selectList("select_userpost", map);
            // userpost is attached only when the query returns a list, so the before/after
            // comparison covers both the account fields and the posts.
            if (userpost != null) {
                json_useraccount.put("userpost", userpost);
            }

            json.put("useraccount", json_useraccount);
        }
        return json;
    }

    /**
     * 比较数据
     *
     * @param json_uptbef
     *            :保存前数据
     * @param json_uptaft
     *            :保存后数据
     */

    public JSONObject getcomparesult(JSONObject json_uptbef, JSONObject json_uptaft, String billmoduleid) throws Exception {
        // Delegates to a new OperlogParaserviceImpl instance; saveUserInfo reads the diff text
        // from the "result" key of the returned object.
        JSONObject json = new JSONObject();
        OperlogParaserviceImpl operlogpara = new OperlogParaserviceImpl();
        json = operlogpara.getcomparesult(json_uptbef, json_uptaft, billmoduleid);
        return json;
    }
}
