/*
 * Checks that methods marked with ApusDatasource run their JDBC work on the named target of an
 * ApusDynamicDataSource once ApusDatasourceAspect proxies them in a Spring context, and that
 * unmarked calls use the "default" target. Each call reads back its connection's URL to tell the
 * two in-memory H2 databases apart. DataSourceContextHolder must hold no ID after a marked call
 * returns and after one throws.
 */
package com.dorvotra.datasource;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import com.dorvotra.datasource.aop.ApusDatasource;
import com.dorvotra.datasource.aop.ApusDatasourceAspect;

public class DataSourceRoutingTest {

	public static class Repo {
		JdbcTemplate jdbc;

		String url() {
			// The URL of the connection the template borrows shows which target the routing data
			// source picked.
			return jdbc.execute((ConnectionCallback<String>) con -> con.getMetaData().getURL());
		}

		public String onDefault() {
			return url();
		}

		@ApusDatasource(datasourceID = "report")
		public String onReport() {
			return url();
		}

		@ApusDatasource(datasourceID = "report")
		public void failOnReport() {
			// The URL is carried in the exception message, so the test can see which database was
			// used even though the method throws.
			throw new IllegalStateException(url());
		}
	}

	@Configuration
	@EnableAspectJAutoProxy
	static class Config {
		@Bean
		ApusDatasourceAspect apusDatasourceAspect() {
			return new ApusDatasourceAspect();
		}

		@Bean
		DataSource dataSource() {
			Map<Object, Object> targets = new HashMap<Object, Object>();
			targets.put("default", new DriverManagerDataSource("jdbc:h2:mem:ds_default"));
			targets.put("report", new DriverManagerDataSource("jdbc:h2:mem:ds_report"));
			ApusDynamicDataSource ds = new ApusDynamicDataSource();
			ds.setTargetDataSources(targets);
			return ds;
		}

		@Bean
		Repo repo() {
			Repo repo = new Repo();
			// Inside a @Configuration class, this call to dataSource() returns the container's
			// singleton bean, so the template uses the same routing data source.
			repo.jdbc = new JdbcTemplate(dataSource());
			return repo;
		}
	}

	@Test
	public void annotatedMethodsRunOnTheirDataSource() {
		try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Config.class)) {
			Repo repo = ctx.getBean(Repo.class);
			assertEquals("jdbc:h2:mem:ds_report", repo.onReport());
			// A leftover ID could send the next, unmarked call to "report", so the holder must be
			// empty here.
			assertNull(DataSourceContextHolder.getDataSourceID());
			assertEquals("jdbc:h2:mem:ds_default", repo.onDefault());
			try {
				repo.failOnReport();
				fail();
			} catch (IllegalStateException e) {
				assertEquals("jdbc:h2:mem:ds_report", e.getMessage());
			}
			assertNull(DataSourceContextHolder.getDataSourceID());
		}
	}
}
