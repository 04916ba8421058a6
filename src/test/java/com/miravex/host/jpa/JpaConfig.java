/*
 * Spring context for the JPA tests: an in-memory H2 data source and a Hibernate entity manager
 * factory that maps this package's entities and builds their tables fresh.
 */
package com.miravex.host.jpa;

import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

/**
 * The usual Spring JPA host: Hibernate over an in-memory H2 database.
 */
@Configuration
public class JpaConfig {

	@Bean
	public DataSource dataSource() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so
		// rows outlast each entity manager and are still there for the JDBC checks.
		return new DriverManagerDataSource("jdbc:h2:mem:dcc;DB_CLOSE_DELAY=-1", "sa", "");
	}

	@Bean
	public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
		LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
		factory.setDataSource(dataSource);
		// Scanning this package is what picks up Account and Customer.
		factory.setPackagesToScan(JpaConfig.class.getPackage().getName());
		factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
		Properties properties = new Properties();
		// create-drop builds the tables from the entities at startup and drops them when the
		// factory closes.
		properties.setProperty("hibernate.hbm2ddl.auto", "create-drop");
		factory.setJpaProperties(properties);
		return factory;
	}
}
