/*
 * Checks, against a fresh in-memory H2 person table, that a SpyPreparedStatement runs
 * parameterised SQL and reports the SQL template to its listeners once per successful execution or
 * batch row. The listeners append to separate lists, and assertTold confirms that both saw the
 * same sequence in the same order. openDatabase gives each test a new connection and closeDatabase
 * closes it, so no rows carry over between tests.
 */
package io.valnetix.spysql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SpyPreparedStatementTest {

    private static final String INSERT = "INSERT INTO person VALUES (?, ?)";
    private static final String SELECT = "SELECT name FROM person WHERE id = ?";

    private final List<String> first = new ArrayList<>();
    private final List<String> second = new ArrayList<>();
    /**
     * Both statements built by spy share this listener list, so the lists record one combined
     * sequence across statements.
     */
    private final List<SqlListener> listeners = List.of(first::add, second::add);
    private Connection connection;

    @BeforeEach
    void openDatabase() throws SQLException {
        // The unnamed in-memory URL gives this connection a private database that disappears when
        // it closes.
        connection = DriverManager.getConnection("jdbc:h2:mem:");
        connection.createStatement().execute("CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(20))");
    }

    @AfterEach
    void closeDatabase() throws SQLException {
        connection.close();
    }

    /**
     * The same sql string goes to the listeners and to prepareStatement, so the expected reports
     * are the placeholder text, never the bound values.
     */
    private SpyPreparedStatement spy(String sql) throws SQLException {
        return new SpyPreparedStatement(listeners, sql, connection.prepareStatement(sql));
    }

    /**
     * With no arguments this asserts that neither listener was told anything.
     */
    private void assertTold(String... sqls) {
        assertEquals(List.of(sqls), first);
        assertEquals(List.of(sqls), second);
    }

    @Test
    void executeUpdateExecuteAndExecuteQueryRunWithParametersAndTellEachListenerOnce() throws SQLException {
        SpyPreparedStatement insert = spy(INSERT);
        insert.setInt(1, 1);
        insert.setString(2, "Ada");
        assertEquals(1, insert.executeUpdate());
        assertTold(INSERT);

        insert.setInt(1, 2);
        insert.setString(2, "Alan");
        // execute returns false for an INSERT because it yields no result set, yet it still counts
        // as one report.
        assertFalse(insert.execute());
        assertTold(INSERT, INSERT);

        insert.setInt(1, 3);
        insert.setString(2, "Grace");
        // executeLargeUpdate is checked too, giving the count as a long and adding a third report.
        assertEquals(1L, insert.executeLargeUpdate());
        assertTold(INSERT, INSERT, INSERT);

        SpyPreparedStatement select = spy(SELECT);
        select.setInt(1, 2);
        ResultSet rows = select.executeQuery();
        assertTrue(rows.next());
        assertEquals("Alan", rows.getString(1));
        assertFalse(rows.next());
        // The SELECT report lands after the three INSERTs because both statements feed the same
        // lists.
        assertTold(INSERT, INSERT, INSERT, SELECT);
    }

    @Test
    void statementThatTheDriverRejectsThrowsAndTellsNoListener() throws SQLException {
        // Inserting id 1 in advance makes the spy's insert of id 1 break the primary key, so both
        // executions below fail.
        connection.createStatement().execute("INSERT INTO person VALUES (1, 'Ada')");
        SpyPreparedStatement insert = spy(INSERT);
        insert.setInt(1, 1);
        insert.setString(2, "Ada");
        assertThrows(SQLException.class, insert::executeUpdate);
        assertThrows(SQLException.class, insert::execute);
        assertTold();
    }

    @Test
    void batchTellsOncePerRowAndNothingForClearedRows() throws SQLException {
        SpyPreparedStatement insert = spy(INSERT);
        for (int id = 1; id <= 2; id++) {
            insert.setInt(1, id);
            insert.setString(2, "name" + id);
            insert.addBatch();
        }
        // Two queued rows give an update count of 1 each and two INSERT reports, one per row.
        assertArrayEquals(new int[] {1, 1}, insert.executeBatch());
        assertTold(INSERT, INSERT);

        // The first executeBatch emptied the batch, so this run sends nothing and reports nothing.
        insert.executeBatch();
        insert.setInt(1, 3);
        insert.setString(2, "dropped");
        insert.addBatch();
        insert.clearBatch();
        // clearBatch dropped the queued "dropped" row, so the batch runs with zero counts and no
        // report.
        assertArrayEquals(new int[0], insert.executeBatch());
        assertTold(INSERT, INSERT);

        insert.setInt(1, 4);
        insert.setString(2, "large");
        insert.addBatch();
        assertArrayEquals(new long[] {1}, insert.executeLargeBatch());
        assertTold(INSERT, INSERT, INSERT);
        // executeLargeBatch already drained the single row, so this run adds no fourth report.
        insert.executeBatch();
        assertTold(INSERT, INSERT, INSERT);
    }
}
