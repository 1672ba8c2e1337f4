package com.calnotor.ompwork;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Portal users and posts: insert, then an update logged as the difference of before and after. */
public class PortalJobTest extends RestTestBase {

	String postcode(String rolecls) throws Exception {
		return ok("portal.mana.job.getPostcode", 22, "{'ruleid':'B22POST','ruletype':'1','rolecls':'" + rolecls + "'}")
				.getJSONObject("data").getString("postcode");
	}

	/** A post code is the role class and the next number of the rule of that class. */
	@Test
	public void postCodes() throws Exception {
		jdbc.update("delete from globrule where ent_id = 0 and ruleid = 'B22POST'");
		assertEquals("010001 010002 020001", postcode("01") + " " + postcode("01") + " " + postcode("02"));
	}

	@Test
	public void usersAndPosts() throws Exception {
		for (String t : new String[] { "useraccount", "userpost", "posts" }) {
			jdbc.update("delete from portal." + t + " where entid = 22");
		}
		clear(22, "operation_log");
		// the change log compares the user's and the post's name (layout rows of modules 99010403, 99010402)
		jdbc.update("delete from operlogpara where billmoduleid in ('99010402', '99010403')");
		jdbc.update("insert into operlogpara (ph_key, billmoduleid, ismain, tablename, response, cols, cols_name, separativesign) "
				+ "values (2201, '99010403', 'Y', 'user', 'useraccount', 'username', 'name', ','), "
				+ "(2202, '99010402', 'Y', 'post', 'posts', 'postname', 'name', ',')");
		ok("portal.mana.user.saveUserInfo", 22, "{'flag':'I','users':{'flag':'I','usercode':'U22','username':'Ann'},"
				+ "'userposts':{'data':[{'postid':'2201'}]}}");
		String u = one("select userid from portal.useraccount where entid = 22 and usercode = 'U22'");
		// a new user gets the hashed default password and the posts sent
		assertEquals("64 2201", one("select concat(length(passwd), ' ', p.postid) from portal.useraccount a join portal.userpost p "
				+ "on p.userid = a.userid where a.userid = ?", u));
		ok("portal.mana.user.saveUserInfo", 22, "{'flag':'U','usercode':'U22','userid':'" + u + "','users':{'flag':'U','userid':'"
				+ u + "','username':'Bob'}}");
		String log = "select memo from operation_log where ent_id = 22 and billno = ? and billstatus = 'U'";
		assertEquals(one(log, "U22"), "Bob", one("select username from portal.useraccount where userid = ?", u));
		assertEquals(true, one(log, "U22").matches(".*Ann.*Bob.*"));
		ok("portal.mana.job.savePostInfo", 22, "{'flag':'I','posts':[{'flag':'I','postcode':'P22','postname':'Clerk'}],"
				+ "'postsmuid':{'data':[{'flag':'U','ischeck':'Y','muid':'MU1'}]}}");
		String p = one("select postid from portal.posts where entid = 22 and postcode = 'P22'");
		assertEquals("MU1", one("select muid from portal.orgsearchrangebymuid where postid = ?", p));
		ok("portal.mana.job.savePostInfo", 22, "{'flag':'U','postcode':'P22','postid':'" + p + "','posts':[{'flag':'U','postid':'"
				+ p + "','postname':'Chief'}]}");
		assertEquals(true, one(log, "P22").matches(".*Clerk.*Chief.*"));
	}

	/** A user update of a bill module without layout rows is saved, its change log empty. */
	@Test
	public void updateWithoutLayout() throws Exception {
		jdbc.update("delete from portal.useraccount where entid = 24");
		clear(24, "operation_log");
		jdbc.update("delete from operlogpara where billmoduleid = '99010403'");
		ok("portal.mana.user.saveUserInfo", 24, "{'flag':'I','users':{'flag':'I','usercode':'U24','username':'Ann'}}");
		String u = one("select userid from portal.useraccount where entid = 24 and usercode = 'U24'");
		ok("portal.mana.user.saveUserInfo", 24, "{'flag':'U','usercode':'U24','userid':'" + u + "','users':{'flag':'U','userid':'"
				+ u + "','username':'Bob'}}");
		assertEquals("Bob", one("select username from portal.useraccount where userid = ?", u));
		assertEquals("", one("select memo from operation_log where ent_id = 24 and billno = 'U24' and billstatus = 'U'"));
	}
}
