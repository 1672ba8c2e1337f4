/*
 * Starts the event service as a Spring Boot application that can run either from main or inside a
 * servlet container, which calls configure instead. The class-level annotations decide what the
 * context holds: most Boot auto-configurations are excluded, beans are found by scanning every
 * com.calnotor package and by importing matching XML context files, and four property files are
 * loaded into the environment. Both entry points set the same two RocketMQ client system
 * properties before the context is built. The main path then hands the finished context to
 * SpringBeanFactory.
 */
package com.calnotor.ompevent;

import com.calnotor.ocp.common.util.SpringBeanFactory;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.admin.SpringApplicationAdminJmxAutoConfiguration;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.autoconfigure.cassandra.CassandraAutoConfiguration;
import org.springframework.boot.autoconfigure.cloud.CloudAutoConfiguration;
import org.springframework.boot.autoconfigure.couchbase.CouchbaseAutoConfiguration;
import org.springframework.boot.autoconfigure.data.cassandra.CassandraDataAutoConfiguration;
import org.springframework.boot.autoconfigure.data.cassandra.CassandraRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.data.couchbase.CouchbaseDataAutoConfiguration;
import org.springframework.boot.autoconfigure.data.couchbase.CouchbaseRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.data.elasticsearch.ElasticsearchAutoConfiguration;
import org.springframework.boot.autoconfigure.data.elasticsearch.ElasticsearchDataAutoConfiguration;
import org.springframework.boot.autoconfigure.data.elasticsearch.ElasticsearchRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.data.ldap.LdapDataAutoConfiguration;
import org.springframework.boot.autoconfigure.data.ldap.LdapRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.data.mongo.MongoRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.data.rest.RepositoryRestMvcAutoConfiguration;
import org.springframework.boot.autoconfigure.data.solr.SolrRepositoriesAutoConfiguration;
import org.springframework.boot.autoconfigure.elasticsearch.jest.JestAutoConfiguration;
import org.springframework.boot.autoconfigure.flyway.FlywayAutoConfiguration;
import org.springframework.boot.autoconfigure.freemarker.FreeMarkerAutoConfiguration;
import org.springframework.boot.autoconfigure.h2.H2ConsoleAutoConfiguration;
import org.springframework.boot.autoconfigure.hateoas.HypermediaAutoConfiguration;
import org.springframework.boot.autoconfigure.jms.JmsAutoConfiguration;
import org.springframework.boot.autoconfigure.jms.artemis.ArtemisAutoConfiguration;
import org.springframework.boot.autoconfigure.jmx.JmxAutoConfiguration;
import org.springframework.boot.autoconfigure.jooq.JooqAutoConfiguration;
import org.springframework.boot.autoconfigure.kafka.KafkaAutoConfiguration;
import org.springframework.boot.autoconfigure.ldap.LdapAutoConfiguration;
import org.springframework.boot.autoconfigure.ldap.embedded.EmbeddedLdapAutoConfiguration;
import org.springframework.boot.autoconfigure.mail.MailSenderAutoConfiguration;
import org.springframework.boot.autoconfigure.mail.MailSenderValidatorAutoConfiguration;
import org.springframework.boot.autoconfigure.mobile.SitePreferenceAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.embedded.EmbeddedMongoAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.autoconfigure.security.oauth2.OAuth2AutoConfiguration;
import org.springframework.boot.autoconfigure.sendgrid.SendGridAutoConfiguration;
import org.springframework.boot.autoconfigure.social.FacebookAutoConfiguration;
import org.springframework.boot.autoconfigure.social.SocialWebAutoConfiguration;
import org.springframework.boot.autoconfigure.social.TwitterAutoConfiguration;
import org.springframework.boot.autoconfigure.solr.SolrAutoConfiguration;
import org.springframework.boot.autoconfigure.thymeleaf.ThymeleafAutoConfiguration;
import org.springframework.boot.autoconfigure.web.ErrorMvcAutoConfiguration;
import org.springframework.boot.autoconfigure.web.WebMvcAutoConfiguration;
import org.springframework.boot.autoconfigure.websocket.WebSocketAutoConfiguration;
import org.springframework.boot.autoconfigure.websocket.WebSocketMessagingAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.support.SpringBootServletInitializer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.annotation.PropertySource;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Annotation-driven transactions need a transaction manager bean in the context, and the excluded
 * JPA auto-configuration will not supply one. Excluded auto-configurations stay off even when
 * their libraries are on the classpath. The classpath*: imports merge matching XML from every jar
 * and directory on the classpath. Each property file name is appended directly to config.path, so
 * a set prefix must end with a path separator; when it is unset, the files are read from the
 * classpath root. A missing file stops startup, because not-found resources are not ignored.
 */
@EnableTransactionManagement
@SpringBootApplication(
   exclude = {
    WebMvcAutoConfiguration.class,ThymeleafAutoConfiguration.class,
    JmxAutoConfiguration.class,JmsAutoConfiguration.class,
    JooqAutoConfiguration.class,
    OAuth2AutoConfiguration.class,
    HypermediaAutoConfiguration.class,
    FreeMarkerAutoConfiguration.class,
    H2ConsoleAutoConfiguration.class,  
    HibernateJpaAutoConfiguration.class,
    KafkaAutoConfiguration.class,
    RabbitAutoConfiguration.class,
   
    CassandraDataAutoConfiguration.class,
    CassandraAutoConfiguration.class,
    CassandraRepositoriesAutoConfiguration.class,
  
    ArtemisAutoConfiguration.class,
   
    FlywayAutoConfiguration.class,
    CouchbaseAutoConfiguration.class,
    CouchbaseDataAutoConfiguration.class,
    CouchbaseRepositoriesAutoConfiguration.class,
   
    JestAutoConfiguration.class,
    SendGridAutoConfiguration.class,
    WebSocketMessagingAutoConfiguration.class,
    WebSocketAutoConfiguration.class,
    EmbeddedLdapAutoConfiguration.class,
    LdapAutoConfiguration.class,
    LdapRepositoriesAutoConfiguration.class,
    LdapDataAutoConfiguration.class,
    TwitterAutoConfiguration.class,
  
    SolrAutoConfiguration.class,
    SolrRepositoriesAutoConfiguration.class,
   
    SitePreferenceAutoConfiguration.class,
    FacebookAutoConfiguration.class,
    CloudAutoConfiguration.class,
    SocialWebAutoConfiguration.class,
  
    RepositoryRestMvcAutoConfiguration.class,
    ErrorMvcAutoConfiguration.class,
  
    MailSenderAutoConfiguration.class,
    MailSenderValidatorAutoConfiguration.class,
    SpringApplicationAdminJmxAutoConfiguration.class,
 
    ElasticsearchRepositoriesAutoConfiguration.class,
    ElasticsearchDataAutoConfiguration.class,
    ElasticsearchAutoConfiguration.class,
   
    MongoRepositoriesAutoConfiguration.class,
    EmbeddedMongoAutoConfiguration.class,
    MongoAutoConfiguration.class,
    MongoRepositoriesAutoConfiguration.class,
    MongoDataAutoConfiguration.class
  }
) 
@ComponentScan({"com.calnotor"})
@ImportResource({ "classpath*:**/applicationContext-*.xml", "classpath*:**/componentContext-*.xml"})
@PropertySource(value = {"${config.path:classpath:}dataSource.properties","${config.path:classpath:}portal.properties",
		                 "${config.path:classpath:}ompevent-restservice.ini","${config.path:classpath:}ompevent.properties"})
public class Application extends SpringBootServletInitializer
{
    // The servlet container calls this instead of main when the app is deployed as a WAR. For that
    // reason the RocketMQ properties are set here too, and this path does not give
    // SpringBeanFactory the context.
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        // These are set before the context is built, so they are already present when RocketMQ
        // client code created during startup reads them.
        System.setProperty("rocketmq.client.log.loadconfig","false");
        System.setProperty("rocketmq.client.logUseSlf4j","false");
        // Registers this class as the configuration source, so the container-built context gets
        // the same annotations as the main path.
        return application.sources(Application.class);
    }

    // Standalone entry point; it runs the same startup as configure and then hands the context to
    // SpringBeanFactory.
    public static void main(String[] args)
    {
        System.setProperty("rocketmq.client.log.loadconfig","false");
        System.setProperty("rocketmq.client.logUseSlf4j","false");
        
        // run blocks until the context has been refreshed and every non-lazy singleton is created.
        // If startup fails it throws, and the next line is never reached.
        ApplicationContext context = SpringApplication.run(Application.class,args);
        
        // The context is stored only after run returns, so the hand-off happens once all beans
        // have been created; startup code that runs earlier does not receive it through this call.
        SpringBeanFactory.setContext(context);
    }
}
