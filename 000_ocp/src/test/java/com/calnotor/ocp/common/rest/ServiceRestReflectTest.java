/*
 * Starts Tomcat on a free port with RestServletConfig and a bean named test.echo, then calls /rest
 * through RestClientUtils, both by full URL and by keys read from system properties. The method
 * parameter names a bean and its method, so "test.echo.echo" reaches method echo of bean
 * test.echo. The tests check that session fields reach the bean, how keys resolve (a
 * per-enterprise suffix, a nacos host, a RestserviceParam default URL, an unknown key), and which
 * return codes errors produce. The ServiceVersion bean's call statistics show whether a request
 * reached the method.
 */
package com.calnotor.ocp.common.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.context.embedded.AnnotationConfigEmbeddedWebApplicationContext;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.ocp.common.entity.ServiceResponse;
import com.calnotor.ocp.common.entity.ServiceSession;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.sysparam.RestserviceParam;
import com.calnotor.ocp.common.util.RestClientUtils;

/** The /rest dispatcher on an embedded server, reached through RestClientUtils keys. */
public class ServiceRestReflectTest {
	private static AnnotationConfigEmbeddedWebApplicationContext ctx;
	private static String base;

	public static class Echo {
		public ServiceResponse echo(ServiceSession session, JSONObject param) {
			// The bean expects the same session object that ServiceRestReflect.getLocale() holds
			// during the call.
			assertSame(session, ServiceRestReflect.getLocale().get());
			JSONObject out = new JSONObject();
			out.put("ent_id", session.getEnt_id());
			out.put("user_code", session.getUser_code());
			out.put("market", session.getMarket());
			out.put("param", param);
			return ServiceResponse.buildSuccess(out);
		}

		public String name(ServiceSession session, JSONObject param) {
			return "file-" + param.getString("billno");
		}

		public ServiceResponse fail(ServiceSession session, JSONObject param) {
			throw new ServiceException("70000", "bill [{0}] not found", param.getString("billno"));
		}
	}

	/**
	 * ECHO is never set as a property, so sending to its key relies on getDefaultUrl alone.
	 */
	enum Keys implements RestserviceParam {
		ECHO;
		public String getNamePrefix() { return "test."; }
		public String getName() { return "echo.default"; }
		public String getDesc() { return ""; }
		public String getDefaultUrl() { return "nacos://self/rest?method=test.echo.echo&ent_id={ent_id}"; }
	}

	@Configuration
	@Import(RestServletConfig.class)
	static class Config {
		@Bean
		public TomcatEmbeddedServletContainerFactory container() {
			// Port 0 lets Tomcat choose a free port, which is read back to build base.
			return new TomcatEmbeddedServletContainerFactory(0);
		}

		@Bean(name = "test.echo")
		public Echo echo() {
			return new Echo();
		}

		@Bean(name = "ServiceVersion")
		public ServiceVersion version() {
			return new ServiceVersion("9.9", "y", "json");
		}
	}

	@BeforeClass
	public static void start() {
		ctx = new AnnotationConfigEmbeddedWebApplicationContext(Config.class);
		base = "http://127.0.0.1:" + ctx.getEmbeddedServletContainer().getPort();
		System.setProperty("nacos.self", base);
		System.setProperty("test.echo.key", "nacos://self/rest?method=test.echo.echo&ent_id={ent_id}");
		// The ".8" suffix overrides test.echo.key for enterprise 8 only.
		System.setProperty("test.echo.key.8", base + "/rest?method=test.echo.fail&ent_id={ent_id}");
		System.setProperty("test.lost", "nacos://nowhere/rest?method=x.y");
	}

	@AfterClass
	public static void stop() {
		ctx.close();
	}

	private static ServiceSession session(long ent_id) {
		ServiceSession ss = new ServiceSession();
		ss.setEnt_id(ent_id);
		ss.setUser_code("u1");
		ss.setMarket("m1");
		return ss;
	}

	private static int calls() {
		JSONObject stat = ServiceVersion.getInstance().getElapsed().get("test.echo.echo");
		// Count of handled test.echo.echo calls, taken as 0 before the first one.
		return stat == null ? 0 : stat.getIntValue("count");
	}

	@Test
	public void keyReachesBeanWithSessionFields() {
		int before = calls();
		// The market m9 given here replaces the session's m1, as the market assertion below
		// expects.
		ServiceResponse r = RestClientUtils.getRestUtils().sendRequestbymkt(session(7), "test.echo.key", "m9",
				"{\"a\":1}");
		assertEquals("0", r.getReturncode());
		JSONObject data = (JSONObject) r.getData();
		assertEquals(7, data.getIntValue("ent_id"));
		assertEquals("u1", data.getString("user_code"));
		assertEquals("m9", data.getString("market"));
		assertEquals(1, data.getJSONObject("param").getIntValue("a"));
		assertEquals(before + 1, calls());
	}

	@Test
	public void keysResolveFromSettingsAndDefaults() {
		RestClientUtils rc = RestClientUtils.getRestUtils();
		// {ent_id} in the URL is replaced by the enterprise id, 5 here.
		assertEquals(base + "/rest?method=test.echo.echo&ent_id=5", rc.queryServiceURI(5, "test.echo.key"));
		// a per-enterprise setting wins: ent 8 reaches test.echo.fail
		assertEquals(base + "/rest?method=test.echo.fail&ent_id=8", rc.queryServiceURI(8, "test.echo.key"));
		assertEquals("", rc.queryServiceURI("test.lost"));
		assertEquals("", rc.queryServiceURI("test.none"));
		// A key that resolves to nothing answers 10003 without any request being sent.
		assertEquals("10003", rc.sendRequest(1L, "test.none", "{}").getReturncode());
		// a RestserviceParam's default URL serves when no setting names its key
		assertEquals("0", rc.sendRequest(2L, Keys.ECHO.getKey(2), "{}").getReturncode());
	}

	@Test
	public void errorsAnswerWithTheirCodes() {
		RestClientUtils rc = RestClientUtils.getRestUtils();
		// An unknown bean and an unknown method both answer 10003; an empty body answers 50003.
		assertEquals("10003", rc.sendRequest(1L, base + "/rest?method=no.bean.echo", "{}").getReturncode());
		assertEquals("10003", rc.sendRequest(1L, base + "/rest?method=test.echo.nomethod", "{}").getReturncode());
		assertEquals("50003", rc.sendRequest(1L, base + "/rest?method=test.echo.echo", "").getReturncode());
		// a method whose result is no ServiceResponse answers it as the data of a success
		ServiceResponse named = rc.sendRequest(1L, base + "/rest?method=test.echo.name", "{\"billno\":\"B2\"}");
		assertEquals("0", named.getReturncode());
		assertEquals("file-B2", named.getData());
		// Enterprise 8 resolves to test.echo.fail, whose ServiceException comes back as returncode
		// 70000 with {0} filled in as B1.
		ServiceResponse r = rc.sendRequest(session(8), "test.echo.key", "{\"billno\":\"B1\"}");
		assertEquals("70000", r.getReturncode());
		assertEquals("bill [B1] not found", r.getRetmsg());
	}
}
