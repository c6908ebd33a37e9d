/*
 * Wraps a JDBC PreparedStatement so that each successful execution of its fixed SQL text is
 * reported to a collection of SqlListener callbacks. Parameter setters and metadata getters pass
 * straight to the wrapped statement. Statement-level methods, which either take their own SQL
 * string or manage statement state, are routed through a SpyStatement built over the same wrapped
 * statement and listeners. A batch counter is shared by addBatch, clearBatch and the two batch
 * executors, so that a batch run reports the prepared SQL once for each queued parameter set.
 * Instances hold this mutable counter and are marked as not thread safe.
 */
package io.valnetix.spysql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;

import lombok.NonNull;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class SpyPreparedStatement implements PreparedStatement {

    /**
     * Holds the caller's collection itself, not a copy, and iterates it on every notification.
     * Listeners added to or removed from that collection later are therefore seen by later
     * executions.
     */
    private final Collection<SqlListener> listeners;
    /**
     * Only stored and reported to listeners by the no-argument execute methods and batch runs;
     * this class never sends it to the wrapped statement.
     */
    private final String sql;
    /**
     * Counts addBatch() calls since the last clearBatch or successful batch execution. Each batch
     * executor notifies this many times and then resets it to zero. SQL queued through
     * addBatch(String) is never counted here.
     */
    private int batchSize = 0;
    @NonNull
    private final PreparedStatement delegate;
    /**
     * A second view over the same wrapped statement, sharing the same listener collection, used
     * for every Statement-level method further down.
     */
    private final SpyStatement statementDelegate;

    /**
     * Stores the arguments as given and builds the SpyStatement over the same delegate, so both
     * paths act on one underlying statement.
     */
    public SpyPreparedStatement(Collection<SqlListener> listeners, String sql, PreparedStatement delegate) {
        this.listeners = listeners;
        this.sql = sql;
        this.delegate = delegate;
        this.statementDelegate = new SpyStatement(listeners, delegate);
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        ResultSet res = delegate.executeQuery();
        // Reached only if the delegate returned normally; a thrown SQLException propagates before
        // any listener is told, so listeners hear only about executions that succeeded.
        notifyListeners();
        return res;
    }

    @Override
    public int executeUpdate() throws SQLException {
        // Same order as executeQuery: the update count is obtained first, and listeners are
        // notified before it is returned.
        int res = delegate.executeUpdate();
        notifyListeners();
        return res;
    }

    @Override
    public boolean execute() throws SQLException {
        boolean res = delegate.execute();
        notifyListeners();
        return res;
    }

    @Override
    public void addBatch() throws SQLException {
        delegate.addBatch();
        // Incremented only after the delegate accepted the parameter set, so an addBatch that
        // throws does not inflate the later notification count.
        batchSize++;
    }

    @Override
    public void clearBatch() throws SQLException {
        delegate.clearBatch();
        // Reset only after the delegate has cleared its batch; if clearing throws, the count is
        // kept.
        batchSize = 0;
    }

    @Override
    public int[] executeBatch() throws SQLException {
        int[] res = delegate.executeBatch();
        // Sends one notification per queued parameter set, independent of the update counts in
        // res. For example, three addBatch() calls followed by executeBatch() give every listener
        // the same SQL string three times. With an empty batch the loop does not run.
        for (int i = 0; i < batchSize; i++) {
            notifyListeners();
        }
        // Reset only after a successful run. If executeBatch throws, the count survives and keeps
        // growing with the next addBatch.
        batchSize=0;
        return res;
    }

    /**
     * Calls queryExecuted with the stored SQL on each listener, in the collection's iteration
     * order. An empty collection makes this a no-op. An exception thrown by a listener propagates
     * to the caller after the statement has already run, so the execution result is never
     * returned.
     */
    private void notifyListeners() {
        for (SqlListener listener : this.listeners) {
            listener.queryExecuted(this.sql);
        }
    }

    /**
     * Parameter setters from here on forward unchanged to the wrapped statement; they neither
     * notify listeners nor touch batchSize.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        delegate.setNull(parameterIndex, sqlType);
    }

    public void setBoolean(int parameterIndex, boolean value) throws SQLException {
        delegate.setBoolean(parameterIndex, value);
    }

    public void setByte(int parameterIndex, byte value) throws SQLException {
        delegate.setByte(parameterIndex, value);
    }

    public void setShort(int parameterIndex, short value) throws SQLException {
        delegate.setShort(parameterIndex, value);
    }

    public void setInt(int parameterIndex, int value) throws SQLException {
        delegate.setInt(parameterIndex, value);
    }

    public void setLong(int parameterIndex, long value) throws SQLException {
        delegate.setLong(parameterIndex, value);
    }

    public void setFloat(int parameterIndex, float value) throws SQLException {
        delegate.setFloat(parameterIndex, value);
    }

    public void setDouble(int parameterIndex, double value) throws SQLException {
        delegate.setDouble(parameterIndex, value);
    }

    public void setBigDecimal(int parameterIndex, BigDecimal value) throws SQLException {
        delegate.setBigDecimal(parameterIndex, value);
    }

    public void setString(int parameterIndex, String value) throws SQLException {
        delegate.setString(parameterIndex, value);
    }

    public void setBytes(int parameterIndex, byte[] value) throws SQLException {
        delegate.setBytes(parameterIndex, value);
    }

    public void setDate(int parameterIndex, Date value) throws SQLException {
        delegate.setDate(parameterIndex, value);
    }

    public void setTime(int parameterIndex, Time value) throws SQLException {
        delegate.setTime(parameterIndex, value);
    }

    public void setTimestamp(int parameterIndex, Timestamp value) throws SQLException {
        delegate.setTimestamp(parameterIndex, value);
    }

    public void setAsciiStream(int parameterIndex, InputStream inputStream, int length) throws SQLException {
        delegate.setAsciiStream(parameterIndex, inputStream, length);
    }

    /**
     * Forwarded even though the interface marks this setter deprecated; the annotation mirrors
     * that marking.
     */
    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream inputStream, int length) throws SQLException {
        delegate.setUnicodeStream(parameterIndex, inputStream, length);
    }

    public void setBinaryStream(int parameterIndex, InputStream inputStream, int length) throws SQLException {
        delegate.setBinaryStream(parameterIndex, inputStream, length);
    }

    /**
     * Clears only the bound values; batchSize is left unchanged, since parameter sets already
     * queued stay in the batch.
     */
    public void clearParameters() throws SQLException {
        delegate.clearParameters();
    }

    public void setObject(int parameterIndex, Object value, int targetSqlType) throws SQLException {
        delegate.setObject(parameterIndex, value, targetSqlType);
    }

    public void setObject(int parameterIndex, Object value) throws SQLException {
        delegate.setObject(parameterIndex, value);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        delegate.setCharacterStream(parameterIndex, reader, length);
    }

    public void setRef(int parameterIndex, Ref value) throws SQLException {
        delegate.setRef(parameterIndex, value);
    }

    public void setBlob(int parameterIndex, Blob value) throws SQLException {
        delegate.setBlob(parameterIndex, value);
    }

    public void setClob(int parameterIndex, Clob value) throws SQLException {
        delegate.setClob(parameterIndex, value);
    }

    public void setArray(int parameterIndex, Array value) throws SQLException {
        delegate.setArray(parameterIndex, value);
    }

    /**
     * Both metadata getters go to the wrapped PreparedStatement directly rather than through the
     * SpyStatement.
     */
    public ResultSetMetaData getMetaData() throws SQLException {
        return delegate.getMetaData();
    }

    public void setDate(int parameterIndex, Date value, Calendar cal) throws SQLException {
        delegate.setDate(parameterIndex, value, cal);
    }

    public void setTime(int parameterIndex, Time value, Calendar cal) throws SQLException {
        delegate.setTime(parameterIndex, value, cal);
    }

    public void setTimestamp(int parameterIndex, Timestamp value, Calendar cal) throws SQLException {
        delegate.setTimestamp(parameterIndex, value, cal);
    }

    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        delegate.setNull(parameterIndex, sqlType, typeName);
    }

    public void setURL(int parameterIndex, URL value) throws SQLException {
        delegate.setURL(parameterIndex, value);
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        return delegate.getParameterMetaData();
    }

    public void setRowId(int parameterIndex, RowId value) throws SQLException {
        delegate.setRowId(parameterIndex, value);
    }

    public void setNString(int parameterIndex, String value) throws SQLException {
        delegate.setNString(parameterIndex, value);
    }

    public void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        delegate.setNCharacterStream(parameterIndex, reader, length);
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        delegate.setNClob(parameterIndex, value);
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        delegate.setClob(parameterIndex, reader, length);
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        delegate.setBlob(parameterIndex, inputStream, length);
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        delegate.setNClob(parameterIndex, reader, length);
    }

    public void setSQLXML(int parameterIndex, SQLXML value) throws SQLException {
        delegate.setSQLXML(parameterIndex, value);
    }

    public void setObject(int parameterIndex, Object value, int targetSqlType, int scaleOrLength) throws SQLException {
        delegate.setObject(parameterIndex, value, targetSqlType, scaleOrLength);
    }

    public void setAsciiStream(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        delegate.setAsciiStream(parameterIndex, inputStream, length);
    }

    public void setBinaryStream(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        delegate.setBinaryStream(parameterIndex, inputStream, length);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        delegate.setCharacterStream(parameterIndex, reader, length);
    }

    public void setAsciiStream(int parameterIndex, InputStream inputStream) throws SQLException {
        delegate.setAsciiStream(parameterIndex, inputStream);
    }

    public void setBinaryStream(int parameterIndex, InputStream inputStream) throws SQLException {
        delegate.setBinaryStream(parameterIndex, inputStream);
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        delegate.setCharacterStream(parameterIndex, reader);
    }

    public void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        delegate.setNCharacterStream(parameterIndex, reader);
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        delegate.setClob(parameterIndex, reader);
    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        delegate.setBlob(parameterIndex, inputStream);
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        delegate.setNClob(parameterIndex, reader);
    }

    public void setObject(int parameterIndex, Object value, SQLType targetSqlType, int scaleOrLength) throws SQLException {
        delegate.setObject(parameterIndex, value, targetSqlType, scaleOrLength);
    }

    public void setObject(int parameterIndex, Object value, SQLType targetSqlType) throws SQLException {
        delegate.setObject(parameterIndex, value, targetSqlType);
    }

    /**
     * Goes to the wrapped statement directly and notifies like executeUpdate, unlike the
     * String-taking large updates further down.
     */
    public long executeLargeUpdate() throws SQLException {
        long res = delegate.executeLargeUpdate();
        notifyListeners();
        return res;
    }

    /**
     * Methods that take their own SQL string are handed to the SpyStatement. The stored sql field
     * is not reported for them, and batchSize is not involved.
     */
    public ResultSet executeQuery(String sql) throws SQLException {
        return statementDelegate.executeQuery(sql);
    }

    public int executeUpdate(String sql) throws SQLException {
        return statementDelegate.executeUpdate(sql);
    }

    public boolean execute(String sql) throws SQLException {
        return statementDelegate.execute(sql);
    }

    /**
     * Not counted in batchSize, so statements queued this way add no notifications from
     * executeBatch or executeLargeBatch in this class.
     */
    public void addBatch(String sql) throws SQLException {
        statementDelegate.addBatch(sql);
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        return statementDelegate.executeUpdate(sql, autoGeneratedKeys);
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        return statementDelegate.executeUpdate(sql, columnIndexes);
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        return statementDelegate.executeUpdate(sql, columnNames);
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        return statementDelegate.execute(sql, autoGeneratedKeys);
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        return statementDelegate.execute(sql, columnIndexes);
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        return statementDelegate.execute(sql, columnNames);
    }

    /**
     * Closes through the SpyStatement, which wraps the same delegate. This class keeps no closed
     * flag of its own, so isClosed further down also asks the SpyStatement.
     */
    public void close() throws SQLException {
        statementDelegate.close();
    }

    /**
     * Statement state getters and setters from here on go through the SpyStatement rather than
     * straight to the delegate.
     */
    public int getMaxFieldSize() throws SQLException {
        return statementDelegate.getMaxFieldSize();
    }

    public void setMaxFieldSize(int max) throws SQLException {
        statementDelegate.setMaxFieldSize(max);
    }

    public int getMaxRows() throws SQLException {
        return statementDelegate.getMaxRows();
    }

    public void setMaxRows(int max) throws SQLException {
        statementDelegate.setMaxRows(max);
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        statementDelegate.setEscapeProcessing(enable);
    }

    public int getQueryTimeout() throws SQLException {
        return statementDelegate.getQueryTimeout();
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        statementDelegate.setQueryTimeout(seconds);
    }

    public void cancel() throws SQLException {
        statementDelegate.cancel();
    }

    public SQLWarning getWarnings() throws SQLException {
        return statementDelegate.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        statementDelegate.clearWarnings();
    }

    public void setCursorName(String name) throws SQLException {
        statementDelegate.setCursorName(name);
    }

    public ResultSet getResultSet() throws SQLException {
        return statementDelegate.getResultSet();
    }

    public int getUpdateCount() throws SQLException {
        return statementDelegate.getUpdateCount();
    }

    public boolean getMoreResults() throws SQLException {
        return statementDelegate.getMoreResults();
    }

    public void setFetchDirection(int direction) throws SQLException {
        statementDelegate.setFetchDirection(direction);
    }

    public int getFetchDirection() throws SQLException {
        return statementDelegate.getFetchDirection();
    }

    public void setFetchSize(int rows) throws SQLException {
        statementDelegate.setFetchSize(rows);
    }

    public int getFetchSize() throws SQLException {
        return statementDelegate.getFetchSize();
    }

    public int getResultSetConcurrency() throws SQLException {
        return statementDelegate.getResultSetConcurrency();
    }

    public int getResultSetType() throws SQLException {
        return statementDelegate.getResultSetType();
    }

    public Connection getConnection() throws SQLException {
        return statementDelegate.getConnection();
    }

    public boolean getMoreResults(int current) throws SQLException {
        return statementDelegate.getMoreResults(current);
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        return statementDelegate.getGeneratedKeys();
    }

    public int getResultSetHoldability() throws SQLException {
        return statementDelegate.getResultSetHoldability();
    }

    public boolean isClosed() throws SQLException {
        return statementDelegate.isClosed();
    }

    public void setPoolable(boolean poolable) throws SQLException {
        statementDelegate.setPoolable(poolable);
    }

    public boolean isPoolable() throws SQLException {
        return statementDelegate.isPoolable();
    }

    public void closeOnCompletion() throws SQLException {
        statementDelegate.closeOnCompletion();
    }

    public boolean isCloseOnCompletion() throws SQLException {
        return statementDelegate.isCloseOnCompletion();
    }

    public long getLargeUpdateCount() throws SQLException {
        return statementDelegate.getLargeUpdateCount();
    }

    public void setLargeMaxRows(long max) throws SQLException {
        statementDelegate.setLargeMaxRows(max);
    }

    public long getLargeMaxRows() throws SQLException {
        return statementDelegate.getLargeMaxRows();
    }

    /**
     * Unlike executeBatch, this runs through the SpyStatement. It then notifies with the prepared
     * SQL once per counted addBatch() call and resets the count. A thrown SQLException leaves the
     * count in place.
     */
    public long[] executeLargeBatch() throws SQLException {
        long[] res = statementDelegate.executeLargeBatch();
        for (int i = 0; i < batchSize; i++) {
            notifyListeners();
        }
        batchSize=0;
        return res;
    }

    public long executeLargeUpdate(String sql) throws SQLException {
        return statementDelegate.executeLargeUpdate(sql);
    }

    public long executeLargeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        return statementDelegate.executeLargeUpdate(sql, autoGeneratedKeys);
    }

    public long executeLargeUpdate(String sql, int[] columnIndexes) throws SQLException {
        return statementDelegate.executeLargeUpdate(sql, columnIndexes);
    }

    public long executeLargeUpdate(String sql, String[] columnNames) throws SQLException {
        return statementDelegate.executeLargeUpdate(sql, columnNames);
    }

    /**
     * Wrapper queries are answered by the SpyStatement rather than by this class or the wrapped
     * statement directly.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return statementDelegate.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return statementDelegate.isWrapperFor(iface);
    }

    /**
     * Declares the four no-argument PreparedStatement methods that this class implements with
     * notification or batch counting added.
     */
    private interface Excludes {
        ResultSet executeQuery() throws SQLException;

        int executeUpdate() throws SQLException;

        boolean execute() throws SQLException;

        void addBatch() throws SQLException;
    }

    /**
     * Declares the two batch methods whose bodies in this class reset or consume batchSize.
     */
    private interface Excludes2 {
        void clearBatch() throws SQLException;

        int[] executeBatch() throws SQLException;
    }
}
