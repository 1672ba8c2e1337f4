/*
 * Builds the primary routing data source from a comma-separated list of database keys, with one
 * Druid pool per key read from per-key dataSource properties. A transaction manager, a MyBatis
 * session factory and a storage template are then layered on that router. The first key is both
 * the default routing target and the key whose dbtype selects the MyBatis config file. The key
 * list is also handed to DatabaseContextHolder so other code can check which keys exist.
 */
package com.calnotor.omp.eventbus.config;

import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.calnotor.ocp.common.rest.ServiceLogs;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.util.StringUtils;

@Configuration
public class DatasourceConfig {

    /**
     * The value is split on commas with no trimming, and each piece is used as is, both as a
     * routing key and inside property names; for example "main,report" gives the keys main and
     * report.
     */
    @Value("${calnotor.DataSource.dbkeys}")
    String dbKeys;

    @Autowired
    private Environment env;

    // 得到数据库配置数据
    private String getValue(String key, String defaultVal) {
        // An unset or empty property falls back to defaultVal; for example, an empty maxActive
        // yields "20".
        String val = env.getProperty(key);
        if (val == null || val.isEmpty()) {
            return defaultVal;
        } else {
            return val;
        }
    }

    // 初始化数据库
    private DataSource getDs(String dbkey) {

        Properties props = new Properties();
        String prestr = "calnotor.dataSource." + dbkey;

        //必填项检查
        String driverClassName = env.getProperty(prestr + ".driverClassName");
        // A missing driverClassName or url is only logged here; nothing is thrown at this point.
        if (null == driverClassName) {
            ServiceLogs.errLog("DataSource-init", null, "得到[{0}][{1}]失败", new Object[]{prestr, "driverClassName"});
        }

        if (null == env.getProperty(prestr + ".url")) {
            ServiceLogs.errLog("DataSource-init", null, "得到[{0}][{1}]失败", new Object[]{prestr, "url"});
        }

        props.put("driverClassName", env.getProperty(prestr + ".driverClassName"));
        props.put("url", env.getProperty(prestr + ".url"));
        props.put("username", env.getProperty(prestr + ".username"));
        props.put("password", env.getProperty(prestr + ".password"));
        // Pool sizing defaults when unset: maxActive 20, initialSize 2.
        props.put("maxActive", getValue(prestr + ".maxActive", "20"));
        props.put("initialSize", getValue(prestr + ".initialSize", "2"));
        try {
            return DruidDataSourceFactory.createDataSource(props);
        } catch (Exception e) {
            // Any creation failure is logged and reported as null to the caller.
            ServiceLogs.errLog("DataSource-init", e, "创建[{0}]失败[{1}]", new Object[]{prestr, e});
            return null;
        }
    }

    /**
     * Set by dataSource() and read by sqlSessionFactory(). Spring builds dataSource first because
     * sqlSessionFactory takes it as a parameter.
     */
    private String defaultDs = "";

    /**
     * Marked primary so that a plain DataSource injection gets this router rather than the task or
     * event pools.
     */
    @Bean
    @Primary
    public DynamicDataSource dataSource() {
        Map<Object, Object> targetDataSources = new HashMap<Object, Object>();
        if (!StringUtils.isEmpty(dbKeys)) {
            String arrkeys[] = dbKeys.split(",");
            for (int i = 0; i < arrkeys.length; i++) {
                String dbkey = arrkeys[i];
                DataSource ds = getDs(dbkey);
                // A key whose pool could not be built is left out of the routing map but stays in
                // the list given to DatabaseContextHolder, so contains() still reports it.
                if (ds != null)
                    targetDataSources.put(dbkey, ds);
            }
            // The first listed key becomes the default; with "main,report", main is the default.
            defaultDs = arrkeys[0];
            DatabaseContextHolder.setDbKeys(arrkeys);
        }

        DynamicDataSource dataSource = new DynamicDataSource();
        dataSource.setTargetDataSources(targetDataSources);
        // A thread with no key set in DatabaseContextHolder is routed to this default pool.
        dataSource.setDefaultTargetDataSource(targetDataSources.get(defaultDs));

        return dataSource;
    }

    /**
     * Primary, so transactional code that names no manager uses this one over the task and event
     * managers.
     */
    @Primary
    @Bean(name = "transactionManager")
    public DataSourceTransactionManager transactionManager(DynamicDataSource dataSource) throws Exception {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean(name = "sqlSessionFactory")
    public SqlSessionFactory sqlSessionFactory(DynamicDataSource dataSource) throws Exception {
        final SqlSessionFactoryBean sqlSessionFactoryBean = new SqlSessionFactoryBean();
        sqlSessionFactoryBean.setDataSource(dataSource);

        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        // The default key's dbtype chooses the file; a dbtype of x loads classpath
        // mybatis-x-config.xml.
        String dbtype = env.getProperty("calnotor.dataSource." + this.defaultDs + ".dbtype");
        String configxml = "mybatis-" + dbtype + "-config.xml";
        Resource[] configRes = resolver.getResources("classpath:" + configxml);
        // Only the first matching resource is used. Mapper files are shared across keys: every
        // beanmapper/mybatis-*.xml on the classpath is loaded.
        sqlSessionFactoryBean.setConfigLocation(configRes[0]);

        sqlSessionFactoryBean.setMapperLocations(
                new PathMatchingResourcePatternResolver().getResources("classpath:beanmapper/mybatis-*.xml"));
        return sqlSessionFactoryBean.getObject();
    }

    @Bean(name = "StorageOperation")
    public FMybatisTemplate StorageOperation(SqlSessionFactory sqlSessionFactory) {
        // The template sits on the routing factory, so its statements run against whichever pool
        // the calling thread's key selects.
        return new FMybatisTemplate(sqlSessionFactory, "BATCH");
    }
}
