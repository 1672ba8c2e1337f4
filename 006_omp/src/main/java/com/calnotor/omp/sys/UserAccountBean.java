/*
 * Maps the MongoDB collection portal.useraccount to a user account. It holds a numeric id, a login
 * code, a display name, the stored password text and the date of the last password change.
 */
package com.calnotor.omp.sys;

import com.calnotor.ocp.common.entity.AbstractEntityBean;

import java.util.Date;
import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

/**
 * Portal user account; UserConfigServiceImpl writes it by usercode (password reset).
 */
@Document(collection = "portal.useraccount")
public class UserAccountBean extends AbstractEntityBean {
	private static final long serialVersionUID = 1L;
	static final String ID_KEY = "userid";
	/**
	 * Declares usercode as the only unique key, next to the numeric id that ID_KEY names.
	 */
	static final String[] UNIQUE_KEYS = { "usercode" };
	static final Map<String, Object> DEPENDENCY = null;

	long userid;
	String usercode;
	String username;
	String passwd;
	/**
	 * Null until set; setPasswd does not touch it, so it changes only through its own setter.
	 */
	Date pwdmodifydate;

	public long getUserid() {
		return userid;
	}

	public void setUserid(long userid) {
		this.userid = userid;
	}

	public String getUsercode() {
		return usercode;
	}

	public void setUsercode(String usercode) {
		this.usercode = usercode;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public Date getPwdmodifydate() {
		return pwdmodifydate;
	}

	public void setPwdmodifydate(Date pwdmodifydate) {
		this.pwdmodifydate = pwdmodifydate;
	}
}
