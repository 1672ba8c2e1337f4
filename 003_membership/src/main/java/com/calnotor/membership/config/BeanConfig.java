/*
 * Builds the shared infrastructure beans the membership service uses: build-version info, an i18n
 * message source and its helper, an ID generator, config, billing and logging services, a pooled
 * REST client and an enterprise proxy. Settings come from @Value fields that read the property
 * files loaded by Application, and most have defaults. The REST client and enterprise proxy are
 * @Lazy; the others are created at startup.
 */
package com.calnotor.membership.config;

import com.calnotor.ocp.common.billservice.BillCommonServiceImpl;
import com.calnotor.ocp.common.billservice.BillOperLogSrvImpl;
import com.calnotor.ocp.common.component.GlobRuleSrvimpl;
import com.calnotor.ocp.common.entity.ConfigBean;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.proxy.EnterpriseProxy;
import com.calnotor.ocp.common.rest.ServiceVersion;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.support.ResourceBundleMessageSource;

@Configuration
public class BeanConfig {

	private Logger log = LoggerFactory.getLogger(BeanConfig.class);

	/**
	 * Neither build key has a default, so startup fails if calnotor.build.timestamp or
	 * calnotor.build.version is absent from every loaded property source.
	 */
	@Value("${calnotor.build.timestamp}")
	String versiondate;

	@Value("${calnotor.build.version}")
	String version;

	@Value("${calnotor.mall.uniqueid.hostid:60}")
	String hostid;

	@Value("${calnotor.appconfig.matchdimenstr:0001000000,0001100000,0000010000,0000100000,0000001000,0000000100,0000000001,"
			+ "0001000001,0001100001,0000011000,0000100001}")
	private String matchDimenStr;

	/**
	 * An empty default means no config file path is given to RestClientUtils unless the key is
	 * set.
	 */
	@Value("${calnotor.rest.filepath:}")
	private String restConfig;

	@Value("${calnotor.rest.poolSize:60}")
	private int restPoolSize;

	@Value("${calnotor.rest.maxWait:10000}")
	private int restMaxWait;

	@Value("${calnotor.rest.connectTimeout:2000}")
	private int restConnTimeOut;

	@Value("${calnotor.rest.readTimeout:20000}")
	private int restReadTimeOut;

	@Bean(name = "ServiceVersion")
	public ServiceVersion serviceVersion() {

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// The first argument joins the two build keys; for example, version X and timestamp Y give
		// "X build Y".
		ServiceVersion sv = new ServiceVersion(version + " build " + versiondate, "y", "json");

		log.info("--------------------------ServiceVersion init success!-----------------------------------------");

		return sv;

	}

	@Bean(name = "messageSource")
	public ResourceBundleMessageSource resourcebundlemessageSource() {

		ResourceBundleMessageSource rbm = new ResourceBundleMessageSource();
		rbm.setDefaultEncoding("UTF-8");
		// The base name "message" makes the source look for message.properties and its locale
		// variants on the classpath, read as UTF-8.
		rbm.setBasename("message");

		return rbm;
	}

	@Bean(name = "messageSourceHelper")
	public MessageSourceHelper messageSourceHelper() {

		MessageSourceHelper rbm = new MessageSourceHelper();
		// Inside a @Configuration class, this call goes through Spring's proxy, so it returns the
		// existing "messageSource" singleton instead of building a second one.
		rbm.setMessageSource(resourcebundlemessageSource());

		return rbm;
	}

	@Bean(name = "UniqueID")
	public UniqueID uniqueID() {

		UniqueID rbm = new UniqueID();
		rbm.setHostId(hostid);
		return rbm;
	}

	@Bean(name = "globrulesrv")
	public GlobRuleSrvimpl globRuleSrv() {
		return new GlobRuleSrvimpl();
	}

	@Bean(name = "operlog")
	public BillOperLogSrvImpl billOperLogSrv() {

		return new BillOperLogSrvImpl();
	}

	@Bean(name = "AppConfig")
	public ConfigBean configBean() {
		ConfigBean configBean = new ConfigBean();
		configBean.setMatchDimenStr(matchDimenStr);
		return configBean;
	}

	@Bean(name = "bill.common")
	public BillCommonServiceImpl billCommonService() {
		return new BillCommonServiceImpl();
	}

	/**
	 * 默认方式创建RestClientUtils
	 */
	@Lazy
	@Bean(name = "RestUtils")
	public RestClientUtils RestClientUtils() {
		// The two timeouts go in through the property map, while the pool size, wait limit and
		// file path go through the constructor.
		Map<String, Object> clientProp = new HashMap<>();
		clientProp.put("connectTimeout", restConnTimeOut);
		clientProp.put("readTimeout", restReadTimeOut);
		RestClientUtils utils = new RestClientUtils(restPoolSize, restMaxWait, restConfig);
		utils.setClientProperties(clientProp);
		return utils;
	}

	@Lazy
	@Bean(name="entconfig")
	public EnterpriseProxy enterpriseProxy() {
		EnterpriseProxy proxy = new EnterpriseProxy();
		// The fixed key "membership" is set on the proxy before Spring finishes initialising the
		// bean.
		proxy.setBizKey("membership");
		return proxy;
	}
}
