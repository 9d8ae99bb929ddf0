/*
 * Liquibase custom change that adds one export row for each existing recording. execute first
 * reads every recording Id through the migration's JDBC connection. It then inserts an export row
 * for each Id with Billed set to 1 and Counter set to 1. Setup, file access and validation do
 * nothing, so the change always validates and all its work happens in execute.
 */
package ch.schiller.persistence.spi.changelog;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

public class CustomTaskChangeExport implements CustomTaskChange {
	@Override
	public void execute(Database base) throws CustomChangeException {
		// The cast needs a JDBC-backed connection; any other connection type fails here with a
		// ClassCastException.
		var connection = (JdbcConnection) base.getConnection();
		var ids = loadRecordingIds(connection);

		// All Ids are read and the SELECT statement is closed before the first insert. Each insert
		// runs as its own prepared statement, and the first failure stops the loop with a
		// CustomChangeException.
		for (var id : ids) {
			insertExport(connection, id);
		}
	}

	@Override
	public String getConfirmationMessage() {
		return "Recording export data successfully created";
	}

	@Override
	public void setUp() throws SetupException {
	}

	@Override
	public void setFileOpener(ResourceAccessor ra) {
	}

	@Override
	public ValidationErrors validate(Database database) {
		return new ValidationErrors();
	}

	private Set<String> loadRecordingIds(JdbcConnection connection) throws CustomChangeException {
		// Because this is a set, a duplicate Id yields only one export row, and inserts follow the
		// set's iteration order rather than table order.
		var recordingIds = new HashSet<String>();
		var selectSQL = "SELECT Id FROM recording";

		try (var statement = connection.createStatement()) {

			try (var resultSet = statement.executeQuery(selectSQL)) {
				var fieldId = "Id";
				while (resultSet.next()) {
					recordingIds.add(resultSet.getString(fieldId));
				}
			}
		} catch (DatabaseException | SQLException ex) {
			throw new CustomChangeException(ex);
		}

		return recordingIds;
	}

	private void insertExport(JdbcConnection connection, String recordingId) throws CustomChangeException {
		var insertSQL = "INSERT INTO export (Id, Billed, Counter) VALUES (?,?,?)";

		try (var preparedStatement = connection.prepareStatement(insertSQL)) {
			preparedStatement.setString(1, recordingId);
			preparedStatement.setInt(2, 1);
			preparedStatement.setLong(3, 1L);

			preparedStatement.executeUpdate();
		} catch (DatabaseException | SQLException ex) {
			throw new CustomChangeException(ex);
		}
	}
}
