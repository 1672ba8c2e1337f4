/*
 * Reads settings under calnotor.dataSource.ompwork from the Spring Environment and chains the
 * beans by qualifier. The Druid pool feeds both the transaction manager and the MyBatis session
 * factory, and the session factory feeds the FMybatisTemplate that PopEventPublishService looks up
 * by name. The dbtype setting picks which MyBatis config file is loaded, while the mapper files
 * are the same for every dbtype.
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
 * Builds the "ompwork" pool, its transaction manager, MyBatis factory and storage template; every
 * bean needs calnotor.dataSource.ompwork.url to be set.
 */
@Configuration
public class OmpWorkDbConfig {

        @Autowired
        private Environment env;


        /**
         * Returns the property value, falling back to defaultVal when the key is missing or set to
         * an empty string.
         */
        private String getValue(String key, String defaultVal) {
            String val = env.getProperty(key);
            if ((val != null) && !val.isEmpty()) {
                return val;
            }
            return defaultVal;
        }

        String DbKey = "ompwork";
        @Bean(name = "ompworkDataSource")
        @ConditionalOnProperty(prefix = "calnotor.dataSource.ompwork", value = "url")
        public DataSource dataSource() {
            Properties props = new Properties();
            // Builds keys of the form calnotor.dataSource.ompwork.<name>, so changing DbKey moves
            // all keys together.
            String prestr = "calnotor.dataSource." + DbKey;
            // These four keys go into Properties.put unchecked, and Properties rejects null
            // values, so each must be set or a NullPointerException is thrown before the try
            // block.
            props.put("driverClassName", env.getProperty(prestr + ".driverClassName"));
            props.put("url", env.getProperty(prestr + ".url"));
            props.put("username", env.getProperty(prestr + ".username"));
            props.put("password", env.getProperty(prestr + ".password"));
            // Pool sizes fall back through getValue; with neither key set the pool gets maxActive
            // "20" and initialSize "2".
            props.put("maxActive", getValue(prestr + ".maxActive", "20"));
            props.put("initialSize", getValue(prestr + ".initialSize", "2"));

            try {
                return DruidDataSourceFactory.createDataSource(props);
            } catch (Exception e) {
            }
            return null;
        }
        /**
         * Takes the same qualified pool as the session factory, so transactions it manages apply
         * to that one pool.
         */
        @Bean(name = "ompworktransactionManager")
        @ConditionalOnProperty(prefix = "calnotor.dataSource.ompwork", value = "url")
        public DataSourceTransactionManager transactionManager(@Qualifier("ompworkDataSource") DataSource dataSource) throws Exception {
            return new DataSourceTransactionManager(dataSource);
        }
        @Bean(name = "ompworksqlSessionFactory")
        @ConditionalOnProperty(prefix = "calnotor.dataSource.ompwork", value = "url")
        public SqlSessionFactory sqlSessionFactory(@Qualifier("ompworkDataSource") DataSource dataSource) throws Exception {
            SqlSessionFactoryBean sqlSessionFactoryBean = new SqlSessionFactoryBean();
            sqlSessionFactoryBean.setDataSource(dataSource);
            ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
            // With dbtype "abc" the config resolved is classpath:mybatis-abc-config.xml; an unset
            // dbtype yields the literal name mybatis-null-config.xml.
            String dbtype = env.getProperty("calnotor.dataSource." + DbKey + ".dbtype");
            String configxml = "mybatis-" + dbtype + "-config.xml";
            Resource[] configRes = resolver.getResources("classpath:" + configxml);
            // Only the first resource returned for the config location is used.
            sqlSessionFactoryBean.setConfigLocation(configRes[0]);
            // Mapper files are matched by wildcard, so any classpath file named
            // beanmapper/mybatis-*.xml is loaded.
            sqlSessionFactoryBean.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath:beanmapper/mybatis-*.xml"));
            return sqlSessionFactoryBean.getObject();
        }
    @Bean(name = "StorageOperation_ompwork")
    @ConditionalOnProperty(prefix = "calnotor.dataSource.ompwork", value = "url")
    public FMybatisTemplate StorageOperation(@Qualifier("ompworksqlSessionFactory") SqlSessionFactory sqlSessionFactory) {
        // The "BATCH" argument is passed to FMybatisTemplate as given.
        FMybatisTemplate ft = new FMybatisTemplate(sqlSessionFactory, "BATCH");

        return ft;
    }

}
