/*
 * Prepares the local H2 database. The Liquibase changelog is applied over a short-lived JDBC
 * connection, and only then is the JPA factory built on the same URL and registered in
 * ServiceLookup. migrate can also be called alone when only the schema is needed.
 */
package ch.schiller.persistence.database.jpa;

import ch.schiller.commons.lookup.ServiceLookup;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import liquibase.Liquibase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;

/**
 * The start of the local database: brings the schema up to date and registers the EntityManagerFactory that the
 * Database* services look up.
 */
public final class LocalDatabase {

    /**
     * Resolved from the classpath through ClassLoaderResourceAccessor.
     */
    public static final String CHANGELOG = "db/changelog.xml";
    public static final String PERSISTENCE_UNIT = "ch.schiller.persistence";

    private LocalDatabase() {
    }

    /** Runs the changelog on the H2 database at the URL, then creates and registers its EntityManagerFactory. */
    public static EntityManagerFactory start(String jdbcUrl) throws SQLException, LiquibaseException {
        // Migrating first means the factory is created against a schema that is already current.
        migrate(jdbcUrl);
        // The map overrides the unit's URL and credentials, so one persistence unit serves
        // whatever URL is passed in.
        EntityManagerFactory emf = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT,
                Map.of("javax.persistence.jdbc.url", jdbcUrl, "javax.persistence.jdbc.user", "sa", "javax.persistence.jdbc.password", ""));
        ServiceLookup.register(EntityManagerFactory.class, emf);
        return emf;
    }

    /** Runs the changelog on the database at the URL. */
    public static void migrate(String jdbcUrl) throws SQLException, LiquibaseException {
        try (Connection connection = DriverManager.getConnection(jdbcUrl, "sa", "")) {
            // The empty context string leaves change sets unfiltered by context, and Liquibase
            // skips those already recorded as run, so a second call on a current database changes
            // nothing.
            new Liquibase(CHANGELOG, new ClassLoaderResourceAccessor(), new JdbcConnection(connection)).update("");
        }
    }
}
