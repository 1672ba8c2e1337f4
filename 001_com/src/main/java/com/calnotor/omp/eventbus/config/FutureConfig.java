/*
 * Registers shared service beans built from application properties: version info, a UTF-8 message
 * source and its helper, a unique-ID generator, a remote user-service proxy, user data-range
 * settings, a pooled REST client and a global rule service. Each property-backed field carries a
 * default after the colon in its placeholder, so the context still starts when the property is
 * absent.
 */
package com.calnotor.omp.eventbus.config;

import com.calnotor.ocp.common.component.GlobRuleSrv;
import com.calnotor.ocp.common.component.GlobRuleSrvimpl;
import com.calnotor.ocp.common.language.MessageSourceHelper;
import com.calnotor.ocp.common.rest.ServiceVersion;
import com.calnotor.ocp.common.user.UserDataRangeSrv;
import com.calnotor.ocp.common.util.RestClientUtils;
import com.calnotor.ocp.common.util.UniqueID;
import com.calnotor.ocp.user.UserService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

@Configuration
public class FutureConfig {

    private Logger log = LoggerFactory.getLogger(FutureConfig.class);

    /**
     * Defaults apply when a property is absent. This value becomes the suffix of the version
     * string built in serviceVersion().
     */
    @Value("${info.version:2018-11-6}")
    String version;

    @Value("${calnotor.custsale.uniqueid.hostid:0}")
    String hostid;
    @Value("${calnotor.cache.serverList:localhost:11211}")
    String serverList;
    @Value("${calnotor.cache.poolsize:2}")
    int poolsize;
    @Value("${calnotor.cache.rcvbuf:32}")
    int rcvbuf;
    @Value("${calnotor.cache.sndbuf:16}")
    int sndbuf;
    @Value("${calnotor.cache.timeout:5000}")
    int timeout;
    @Value("${calnotor.cache.merge:150}")
    int merge;
    @Value("${calnotor.cache.heart:true}")
    boolean heart;
    @Value("${calnotor.cache.rebuild:false}")
    boolean rebuild;
    @Value("${calnotor.cache.cachetime:3000}")
    int cachetime;

    @Value("${calnotor.job.rest.filepath:OBJ:restinfogetfromenv}")
    String config;
    @Value("${calnotor.rest.poolSize:60}")
    int rest_poolSize;
    @Value("${calnotor.rest.maxWait:10000}")
    int maxWait;
    @Value("${calnotor.rest.connectTimeout:200}")
    int connectTimeout;
    @Value("${calnotor.rest.readTimeout:20000}")
    int readTimeout;

    @Bean(name = "ServiceVersion")
    public ServiceVersion serviceVersion() {
		// For example, a version of 3.1 gives "2.0.0 build 3.1"; the other two arguments are fixed
		// strings.
		ServiceVersion sv = new ServiceVersion("2.0.0 build " + version, "y", "json");
        log.info("--------------------------ServiceVersion init success!-----------------------------------------");
        return sv;
    }

    /**
     * 多语言资源，基名为 message（如 message_en_US.properties、message_zh_CN.properties）
     */

    @Bean(name = "messageSource")
    public ResourceBundleMessageSource resourcebundlemessageSource() {

        ResourceBundleMessageSource rbm = new ResourceBundleMessageSource();

        rbm.setDefaultEncoding("UTF-8");
        // With this basename, the bundles are looked up on the classpath as message plus a locale
        // suffix.
        rbm.setBasename("message");

        return rbm;
    }

    @Bean(name = "messageSourceHelper")
    public MessageSourceHelper messageSourceHelper() {

        MessageSourceHelper helper = new MessageSourceHelper();
        // In a @Configuration class Spring intercepts this direct call and returns the
        // messageSource singleton, so no second message source is created.
        helper.setMessageSource(this.resourcebundlemessageSource());
        return helper;
    }

    @Bean(name = "UniqueID")
    public UniqueID uniqueID() {

        UniqueID uniqueID = new UniqueID();
        // hostid is passed through as text, and defaults to "0" when unset.
        uniqueID.setHostId(hostid);
        return uniqueID;
    }

    @Bean(name = "UserServerSrv")
    public HttpInvokerProxyFactoryBean userserversrv() {

        HttpInvokerProxyFactoryBean httpInvoker = new HttpInvokerProxyFactoryBean();
        httpInvoker.setServiceUrl("");
        httpInvoker.setServiceInterface(UserService.class);
        return httpInvoker;
    }

    @Bean(name = "UserDataRangeSrv")
    public UserDataRangeSrv userdatarangesrv() {

        UserDataRangeSrv udrs = new UserDataRangeSrv();
        // setOpenrange is static, so this turns the setting off for the whole class, not just for
        // udrs.
        UserDataRangeSrv.setOpenrange(false);
        return udrs;
    }

    /**
     * 创建 RestClientUtils 工具类
     */
	@Bean(name = "RestUtils")
    public RestClientUtils restUtils() {

        // The pool size (default 60), the max wait (default 10000) and the config text come from
        // properties. The timeouts are passed separately as client properties below.
        RestClientUtils restUtils = new RestClientUtils(rest_poolSize, maxWait, config);
        Map<String, Object> clientProp = new HashMap<>();
        // The defaults are 200 for connect and 20000 for read; both are stored as Integer values
        // under these exact keys.
        clientProp.put("connectTimeout", connectTimeout);
        clientProp.put("readTimeout", readTimeout);
        restUtils.setClientProperties(clientProp);
        return restUtils;
    }

    /**
     * 创建通用规则服务
     */
    @Bean(name = "globRuleService")
    public GlobRuleSrv globRuleSrv(){
        return new GlobRuleSrvimpl();
    }
}
