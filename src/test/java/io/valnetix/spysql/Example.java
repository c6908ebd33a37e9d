/*
 * Runs each command-line argument as SQL against an in-memory H2 database through a
 * SpyPreparedStatement whose only listener prints the SQL text. For each statement that yields a
 * result set, it prints the rows, one line per row.
 */
package io.valnetix.spysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Runs each SQL given on the command line through a SpyPreparedStatement on an in-memory H2 database. */
public class Example {

    public static void main(String[] args) throws SQLException {
        List<SqlListener> listeners = List.of(sql -> System.out.println("executed: " + sql));
        // All arguments share this one connection, so the named in-memory database lives across
        // the loop and a table created by one argument can be used by later ones.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:example")) {
            for (String sql : args) {
                try (SpyPreparedStatement statement = new SpyPreparedStatement(listeners, sql, connection.prepareStatement(sql))) {
                    // execute returns true only when the result is a ResultSet, so inserts,
                    // updates and DDL print just the listener line.
                    if (statement.execute()) {
                        printRows(statement.getResultSet());
                    }
                }
            }
        }
    }

    private static void printRows(ResultSet rows) throws SQLException {
        int columns = rows.getMetaData().getColumnCount();
        while (rows.next()) {
            StringBuilder line = new StringBuilder();
            for (int i = 1; i <= columns; i++) {
                // JDBC columns start at 1, and the separator goes only before the second and later
                // columns, so a row (1, Ada) prints "1 | Ada"; a SQL NULL prints as "null".
                line.append(i > 1 ? " | " : "").append(rows.getString(i));
            }
            System.out.println(line);
        }
    }
}
