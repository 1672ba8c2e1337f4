/*
 * Builds a separate Druid pool for the task database key, with its own transaction manager,
 * MyBatis session factory and storage template. Each bean is wired by name through @Qualifier, so
 * it binds to the task pool and not the primary routing source. Settings follow the same per-key
 * property layout as DatasourceConfig, with the key fixed in taskDbKey.
 */
package com.calnotor.omp.eventbus.config;

import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.calnotor.omd.storage.FMybatisTemplate;

import java.util.Properties;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * Separate pool for the omptask database; every bean here is created only when
 * calnotor.dataSource.omptask.url is set.
 */
@Configuration
public class OcpTaskMsgDbConfig {

    @Autowired
    private Environment env;

    // 得到数据库配置数据
    private String getValue(String key, String defaultVal) {
        // Same fallback rule as in DatasourceConfig: an unset or empty value yields defaultVal.
        String val = env.getProperty(key);
        if (val == null || val.isEmpty()) {
            return defaultVal;
        } else {
            return val;
        }
    }

    /**
     * This fixed key names both the property prefix and the dbtype lookup below.
     */
    String taskDbKey = "omptask";

    /**
     * Not primary, so it is injected only where code asks for it by the name taskDataSource.
     */
    @Bean(name = "taskDataSource")
    @ConditionalOnProperty(prefix = "calnotor.dataSource.omptask", value = "url")
    public DataSource dataSource() {

        Properties props = new Properties();
        String prestr = "calnotor.dataSource." + taskDbKey;

        // Unlike DatasourceConfig, no required-value logging happens here; values are copied
        // exactly as read.
        props.put("driverClassName", env.getProperty(prestr + ".driverClassName"));
        props.put("url", env.getProperty(prestr + ".url"));
        props.put("username", env.getProperty(prestr + ".username"));
        props.put("password", env.getProperty(prestr + ".password"));
        // The same pool defaults apply here: maxActive 20, initialSize 2.
        props.put("maxActive", getValue(prestr + ".maxActive", "20"));
        props.put("initialSize", getValue(prestr + ".initialSize", "2"));
        try {
            DataSource tmppool = DruidDataSourceFactory.createDataSource(props);

            return tmppool;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Transactional code must name this manager, for example tasktransactionManager, to run
     * against the task pool; the primary manager stays the default.
     */
    @Bean(name = "tasktransactionManager")
    @ConditionalOnProperty(prefix = "calnotor.dataSource.omptask", value = "url")
    public DataSourceTransactionManager transactionManager(@Qualifier("taskDataSource") DataSource dataSource) throws Exception {

        return new DataSourceTransactionManager(dataSource);
    }

    @Bean(name = "tasksqlSessionFactory")
    @ConditionalOnProperty(prefix = "calnotor.dataSource.omptask", value = "url")
    public SqlSessionFactory sqlSessionFactory(@Qualifier("taskDataSource") DataSource dataSource) throws Exception {
        final SqlSessionFactoryBean sqlSessionFactoryBean = new SqlSessionFactoryBean();
        sqlSessionFactoryBean.setDataSource(dataSource);

        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        // The task key's dbtype picks the config file; a dbtype of x loads mybatis-x-config.xml.
        String dbtype = env.getProperty("calnotor.dataSource." + this.taskDbKey + ".dbtype");
        String configxml = "mybatis-" + dbtype + "-config.xml";
        Resource[] configRes = resolver.getResources("classpath:" + configxml);
        sqlSessionFactoryBean.setConfigLocation(configRes[0]);

        // Uses the same mapper pattern as the primary factory, so both factories load every
        // beanmapper/mybatis-*.xml file.
        sqlSessionFactoryBean.setMapperLocations(
                new PathMatchingResourcePatternResolver().getResources("classpath:beanmapper/mybatis-*.xml"));
        return sqlSessionFactoryBean.getObject();
    }

    @Bean(name = "StorageOperation_task")
    @ConditionalOnProperty(prefix = "calnotor.dataSource.omptask", value = "url")
    public FMybatisTemplate StorageOperation(@Qualifier("tasksqlSessionFactory") SqlSessionFactory sqlSessionFactory) {
        return new FMybatisTemplate(sqlSessionFactory, "BATCH");
    }


}
