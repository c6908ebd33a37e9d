/*
 * Checks that a SpyStatement wrapping a plain H2 Statement reports each SQL string it runs to both
 * listeners. This covers execute, executeUpdate, executeQuery and batches, and statements the
 * driver rejects report nothing. The table is created through the spy itself, so CREATE is always
 * the first report.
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

class SpyStatementTest {

    private static final String CREATE = "CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(20))";
    private static final String INSERT_ADA = "INSERT INTO person VALUES (1, 'Ada')";
    private static final String INSERT_ALAN = "INSERT INTO person VALUES (2, 'Alan')";
    private static final String SELECT = "SELECT name FROM person ORDER BY id";

    private final List<String> first = new ArrayList<>();
    private final List<String> second = new ArrayList<>();
    private Connection connection;
    private SpyStatement statement;

    @BeforeEach
    void openDatabase() throws SQLException {
        connection = DriverManager.getConnection("jdbc:h2:mem:");
        // Each test gets a new private in-memory database and one SpyStatement whose two listeners
        // append to first and second in that order.
        statement = new SpyStatement(List.of(first::add, second::add), connection.createStatement());
    }

    @AfterEach
    void closeDatabase() throws SQLException {
        connection.close();
    }

    private void assertTold(String... sqls) {
        assertEquals(List.of(sqls), first);
        assertEquals(List.of(sqls), second);
    }

    @Test
    void executeExecuteUpdateAndExecuteQueryRunTheSqlAndTellEachListenerInOrder() throws SQLException {
        // CREATE yields no result set, so execute returns false, but it is still reported.
        assertFalse(statement.execute(CREATE));
        assertEquals(1, statement.executeUpdate(INSERT_ADA));
        ResultSet rows = statement.executeQuery(SELECT);
        assertTrue(rows.next());
        assertEquals("Ada", rows.getString(1));
        assertTold(CREATE, INSERT_ADA, SELECT);

        // Re-inserting id 1 breaks the primary key, and the next line names a table that does not
        // exist; the unchanged lists show that failures are not reported.
        assertThrows(SQLException.class, () -> statement.executeUpdate(INSERT_ADA));
        assertThrows(SQLException.class, () -> statement.executeQuery("SELECT nothing FROM nowhere"));
        assertTold(CREATE, INSERT_ADA, SELECT);
    }

    @Test
    void batchTellsEachSqlInOrderAndNothingAfterClearBatch() throws SQLException {
        statement.execute(CREATE);
        statement.addBatch(INSERT_ADA);
        statement.addBatch(INSERT_ALAN);
        // Batched strings are reported in the order they were added, giving one report per string
        // with an update count of 1 each.
        assertArrayEquals(new int[] {1, 1}, statement.executeBatch());
        assertTold(CREATE, INSERT_ADA, INSERT_ALAN);

        // The batch is already empty after the previous run, so nothing more is reported.
        statement.executeBatch();
        statement.addBatch("DELETE FROM person");
        statement.clearBatch();
        // clearBatch discarded the DELETE before it ran, so the rows stay and the listeners hear
        // nothing.
        assertArrayEquals(new int[0], statement.executeBatch());
        assertTold(CREATE, INSERT_ADA, INSERT_ALAN);
    }
}
