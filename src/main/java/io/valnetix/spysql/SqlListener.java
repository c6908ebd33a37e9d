/*
 * Receives the SQL text of each execution a spy statement reports.
 */
package io.valnetix.spysql;

public interface SqlListener {
    void queryExecuted(String sql);
}
