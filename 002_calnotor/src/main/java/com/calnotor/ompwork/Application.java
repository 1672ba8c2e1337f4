/*
 * Starts the Spring application context, either from main or, when deployed as a WAR, through the
 * servlet container's call to configure; both paths set the same system property before the
 * context is built. Beans come from scanning com.calnotor and from every applicationContext-*.xml
 * and componentContext-*.xml found on the classpath. Property files are read from a base given by
 * config.path, defaulting to the classpath root; the value is prefixed as-is, so
 * config.path=file:/opt/conf/ yields file:/opt/conf/dataSource.properties, while leaving off the
 * trailing slash yields file:/opt/confdataSource.properties. dataSource.properties must exist, but
 * the other five files are skipped when absent.
 */
package com.calnotor.ompwork;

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
import org.springframework.context.annotation.PropertySources;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@EnableAsync
@EnableTransactionManagement
@SpringBootApplication(exclude={WebMvcAutoConfiguration.class,
      ThymeleafAutoConfiguration.class,
      JmxAutoConfiguration.class,
      JmsAutoConfiguration.class,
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
      })
@ComponentScan(value={"com.calnotor"})
@ImportResource(locations={"classpath*:**/applicationContext-*.xml","classpath*:**/componentContext-*.xml"})
@PropertySources({@PropertySource(value={"${config.path:classpath:}dataSource.properties"}),
                  @PropertySource(value={"${config.path:classpath:}common.properties",
        							"${config.path:classpath:}portal.properties",
        							"${config.path:classpath:}ompwork-restservice.ini",
        							"${config.path:classpath:}ompwork.properties",
        							"${config.path:classpath:}filter.properties"},ignoreResourceNotFound=true)})
public class Application extends SpringBootServletInitializer {

	// Called by the servlet container's startup through SpringBootServletInitializer when the
	// application runs as a WAR, instead of main; registering Application as the source is what
	// applies all the annotations above in that mode.
	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		// The RocketMQ client library reads this property to decide whether to load its own
		// logging setup, and false turns that off; it is set here, before the builder is returned
		// and the context refreshed, so it is in place before any client class is created.
		System.setProperty("rocketmq.client.log.loadconfig","false");
		// Returns the same builder the container passed in, with this class added as its
		// configuration source.
		return application.sources(Application.class);
	}
	
	// Command-line entry point; it does not pass through configure, so it repeats the setup that
	// configure does.
	public static void main(String[] args) {
	    // Must precede run for the same reason as in configure, since beans using the RocketMQ
	    // client can be created while the context starts.
	    System.setProperty("rocketmq.client.log.loadconfig","false");
		// Returns only once the context has been fully refreshed and its non-lazy beans created.
		ApplicationContext context=SpringApplication.run(Application.class, args);
		// The context is handed to SpringBeanFactory only after run returns, so this happens after
		// all startup bean creation; in the WAR path configure makes no such call.
		SpringBeanFactory.setContext(context);
	}
}
