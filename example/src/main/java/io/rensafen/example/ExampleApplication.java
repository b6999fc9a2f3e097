/*
 * Starts a Spring Boot application that imports the PostgreSQL Dev Service registrar and names the
 * container's database through a customizer bean. Once the context is up, it queries the database
 * through the auto-configured JdbcTemplate and logs which database, server port and SSL state the
 * DataSource reaches.
 */
package io.rensafen.example;

import io.rensafen.dev.services.core.container.DevServiceContainerCustomizer;
import io.rensafen.stubs.LocalPostgreSQLContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * An application declaring a PostgreSQL Dev Service, reached through its DataSource.
 */
@SpringBootApplication
@Import(PostgresDevServiceRegistrar.class)
public class ExampleApplication {

    private static final Logger logger = LoggerFactory.getLogger(ExampleApplication.class);

    /**
     * The database of the Dev Service, set by the container customizer.
     */
    static final String DATABASE = "example";

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Static, as Spring Boot creates the containers while this class is still being created.
     */
    @Bean
    static DevServiceContainerCustomizer<LocalPostgreSQLContainer> postgresCustomizer() {
        // Applied to every LocalPostgreSQLContainer the registry builds. The registrar puts the
        // same DATABASE constant into the JDBC URL it uses for a discovered container, so the two
        // must stay equal.
        return container -> container.withDatabaseName(DATABASE);
    }

    @Bean
    ApplicationRunner dataSourceReport(JdbcTemplate jdbc) {
        // The coalesce turns a missing pg_stat_ssl row into false, so column 3 is never null. A
        // select with no FROM gives one row, so the callback logs once.
        return args -> jdbc.query("select current_database(), inet_server_port(), "
                + "coalesce((select ssl from pg_stat_ssl where pid = pg_backend_pid()), false)",
                result -> {
                    logger.info("DataSource reaches database '{}' on server port {}, SSL: {}", result.getString(1),
                            result.getInt(2), result.getBoolean(3));
                });
    }

}
