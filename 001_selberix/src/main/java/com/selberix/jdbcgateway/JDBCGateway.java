package com.selberix.jdbcgateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The JDBC side of one gateway connection. It keeps integer handles for the connections, statements,
 * result sets, LOBs and stream buffers that the remote caller works with. Handles come from one
 * counter, so a handle names exactly one object. A statement's result set is kept under the
 * statement's own handle; catalog queries and OUT-parameter result sets get a handle of their own.
 *
 * Int results are 0 (or a handle, count or flag) on success and -1 on failure. A failure is not
 * thrown: its text is kept for getErrorText() and wasError() until the next call.
 */
public class JDBCGateway {

	/** A call whose failure is recorded instead of thrown. */
	private interface Call<T> {
		T call() throws Exception;
	}

	private int lastHandle = 0;
	private String errorText = null;

	private final Map<Integer, Connection> connections = new HashMap<Integer, Connection>();
	private final Map<Integer, PreparedStatement> statements = new HashMap<Integer, PreparedStatement>();
	// result sets read with NEXT, GET_STRING, GET_N_ROWS: a statement's, or a catalog query's
	private final Map<Integer, ResultSet> resultSets = new HashMap<Integer, ResultSet>();
	// the second ("c") cursor: result sets handed back through an OUT parameter
	private final Map<Integer, ResultSet> cursors = new HashMap<Integer, ResultSet>();
	// LOBs keyed by (result set handle, column) and by (statement handle, OUT parameter)
	private final Map<Long, Object> lobs = new HashMap<Long, Object>();
	private final Map<Long, Object> argLobs = new HashMap<Long, Object>();
	// stream buffers, one per statement handle
	private final Map<Integer, ByteArrayOutputStream> byteConts = new HashMap<Integer, ByteArrayOutputStream>();
	private final Map<Integer, StringBuilder> charConts = new HashMap<Integer, StringBuilder>();

	// XA: the connections opened by connectXA, and the branches of the current global transaction
	private boolean xaMode = false;
	private final Map<Integer, XAConnection> xaConnections = new HashMap<Integer, XAConnection>();
	private final Map<XAResource, Xid> xaBranches = new HashMap<XAResource, Xid>();
	private byte[] globalId = null;

	public JDBCGateway() {
	}

	/* ---------------- error state ---------------- */

	private <T> T run(Call<T> c) {
		errorText = null;
		try {
			return c.call();
		} catch (Exception e) {
			errorText = e.getMessage() != null ? e.getMessage() : e.toString();
			return null;
		}
	}

	private int runInt(Call<Integer> c) {
		Integer rc = run(c);
		return rc == null ? -1 : rc;
	}

	private int flag(boolean b) {
		return b ? 1 : 0;
	}

	public String getErrorText() {
		return errorText == null ? "" : errorText;
	}

	public boolean wasError() {
		return errorText != null;
	}

	/* ---------------- handles ---------------- */

	private <T> T find(Map<Integer, T> map, int h, String what) throws SQLException {
		T o = map.get(h);
		if (o == null)
			throw new SQLException("No " + what + " for handle " + h);
		return o;
	}

	private Connection conn(int c) throws SQLException {
		return find(connections, c, "connection");
	}

	private PreparedStatement stmt(int s) throws SQLException {
		return find(statements, s, "statement");
	}

	private CallableStatement call(int s) throws SQLException {
		PreparedStatement ps = stmt(s);
		if (!(ps instanceof CallableStatement))
			throw new SQLException("Statement " + s + " is not a callable statement");
		return (CallableStatement) ps;
	}

	private ResultSet rs(int h) throws SQLException {
		return find(resultSets, h, "result set");
	}

	private ResultSet cursor(int h) throws SQLException {
		return find(cursors, h, "cursor");
	}

	/** Either kind of result set, for the metadata calls that serve both. */
	private ResultSetMetaData meta(int h) throws SQLException {
		ResultSet r = resultSets.get(h);
		return (r != null ? r : cursor(h)).getMetaData();
	}

	private <T> int newHandle(Map<Integer, T> map, T o) {
		map.put(++lastHandle, o);
		return lastHandle;
	}

	/* ---------------- connections ---------------- */

	public int connect(String url, String user, String pw) {
		return runInt(() -> newHandle(connections, DriverManager.getConnection(url, user, pw)));
	}

	/**
	 * The property string is "name=value" pairs separated by ';', e.g. "user=scott;password=tiger".
	 */
	public int connectWithPropString(String url, String props) {
		return runInt(() -> newHandle(connections, DriverManager.getConnection(url, parseProps(props))));
	}

	private static Properties parseProps(String props) {
		Properties p = new Properties();
		if (props != null)
			for (String pair : props.split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					p.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1));
			}
		return p;
	}

	public int removeConnection(int c) {
		return runInt(() -> {
			Connection con = conn(c);
			connections.remove(c);
			XAConnection xa = xaConnections.remove(c);
			if (xa != null) {
				xaBranches.remove(xa.getXAResource());
				xa.close();
			}
			con.close();
			return 0;
		});
	}

	public int closeAll() {
		errorText = null;
		// the LOBs go with their connections; connections are closed last
		List<AutoCloseable> all = new ArrayList<AutoCloseable>();
		all.addAll(resultSets.values());
		all.addAll(cursors.values());
		all.addAll(statements.values());
		all.addAll(connections.values());
		for (XAConnection xa : xaConnections.values())
			all.add(xa::close);
		String firstError = null;
		for (AutoCloseable o : all) {
			try {
				o.close();
			} catch (Exception e) {
				if (firstError == null)
					firstError = e.toString();
			}
		}
		resultSets.clear();
		cursors.clear();
		statements.clear();
		connections.clear();
		xaConnections.clear();
		xaBranches.clear();
		lobs.clear();
		argLobs.clear();
		byteConts.clear();
		charConts.clear();
		errorText = firstError;
		return firstError == null ? 0 : -1;
	}

	public int setAutoCommit(int c, boolean on) {
		return runInt(() -> {
			conn(c).setAutoCommit(on);
			return 0;
		});
	}

	public int commit(int c) {
		return runInt(() -> {
			conn(c).commit();
			return 0;
		});
	}

	public int rollback(int c) {
		return runInt(() -> {
			conn(c).rollback();
			return 0;
		});
	}

	public int isValid(int c) {
		return runInt(() -> flag(conn(c).isValid(0)));
	}

	public String getDatabaseProductName(int c) {
		return run(() -> conn(c).getMetaData().getDatabaseProductName());
	}

	public String getIdentifierQuoteString(int c) {
		return run(() -> conn(c).getMetaData().getIdentifierQuoteString());
	}

	/* ---------------- statements ---------------- */

	public int prepareStatement(int c, String sql) {
		return runInt(() -> newHandle(statements, conn(c).prepareStatement(sql)));
	}

	public int prepareCall(int c, String sql) {
		return runInt(() -> newHandle(statements, conn(c).prepareCall(sql)));
	}

	public int prepareStatementGK(int c, String sql) {
		return runInt(() -> newHandle(statements, conn(c).prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)));
	}

	/** Keeps rs under the statement handle s, where NEXT and GET_N_ROWS look for it. */
	private int keep(int s, ResultSet r) {
		if (r == null)
			resultSets.remove(s);
		else
			resultSets.put(s, r);
		return 0;
	}

	public int execQuery(int s) {
		return runInt(() -> keep(s, stmt(s).executeQuery()));
	}

	public int execUpdate(int s) {
		return runInt(() -> stmt(s).executeUpdate());
	}

	public int execute(int s) {
		return runInt(() -> flag(stmt(s).execute()));
	}

	public int getUpdateCount(int s) {
		return runInt(() -> stmt(s).getUpdateCount());
	}

	public int getResultSet(int s) {
		return runInt(() -> keep(s, stmt(s).getResultSet()));
	}

	public int getMoreResults(int s) {
		return runInt(() -> {
			PreparedStatement ps = stmt(s);
			boolean more = ps.getMoreResults();
			keep(s, more ? ps.getResultSet() : null);
			return flag(more);
		});
	}

	public int getGeneratedKeys(int s) {
		return runInt(() -> keep(s, stmt(s).getGeneratedKeys()));
	}

	public int removeStatement(int s) {
		return runInt(() -> {
			PreparedStatement ps = stmt(s);
			statements.remove(s);
			resultSets.remove(s);
			byteConts.remove(s);
			charConts.remove(s);
			ps.close();
			return 0;
		});
	}

	public ResultSet getRS(int s) {
		return resultSets.get(s);
	}

	/* ---------------- parameter binding ---------------- */

	public int setString(int s, int i, String v) {
		return runInt(() -> {
			stmt(s).setString(i, v);
			return 0;
		});
	}

	/** Binds the string as SQL type t; the driver converts it. A null binds SQL NULL of type t. */
	public int setValue(int s, int i, String v, int t) {
		return runInt(() -> {
			if (v == null)
				stmt(s).setNull(i, t);
			else
				stmt(s).setObject(i, v, t);
			return 0;
		});
	}

	public int setValueBinary(int s, int i, byte[] v) {
		return runInt(() -> {
			stmt(s).setBytes(i, v);
			return 0;
		});
	}

	public int setValueDirect(int s, int i, String v, int t) {
		return setValue(s, i, v, t);
	}

	public int registerOutParameter(int s, int i, int t) {
		return runInt(() -> {
			call(s).registerOutParameter(i, t);
			return 0;
		});
	}

	/* ---------------- streamed binding ---------------- */

	public int initStrCont(int s) {
		return runInt(() -> {
			stmt(s);
			byteConts.put(s, new ByteArrayOutputStream());
			charConts.put(s, new StringBuilder());
			return 0;
		});
	}

	public int addBytes(int s, byte[] b) {
		return runInt(() -> {
			find(byteConts, s, "stream buffer").write(b);
			return 0;
		});
	}

	public int addString(int s, String str) {
		return runInt(() -> {
			find(charConts, s, "stream buffer").append(str);
			return 0;
		});
	}

	public int setBinaryStream(int s, int i) {
		return runInt(() -> {
			byte[] buf = find(byteConts, s, "stream buffer").toByteArray();
			stmt(s).setBinaryStream(i, new ByteArrayInputStream(buf), buf.length);
			return 0;
		});
	}

	public int setCharacterStream(int s, int i) {
		return runInt(() -> {
			String buf = find(charConts, s, "stream buffer").toString();
			stmt(s).setCharacterStream(i, new StringReader(buf), buf.length());
			return 0;
		});
	}

	public int rmStrCont(int s) {
		return runInt(() -> {
			find(byteConts, s, "stream buffer");
			byteConts.remove(s);
			charConts.remove(s);
			return 0;
		});
	}

	/* ---------------- rows ---------------- */

	public boolean next(int s) {
		return Boolean.TRUE.equals(run(() -> rs(s).next()));
	}

	public String getString(int s, int i) {
		return run(() -> rs(s).getString(i));
	}

	public byte[] getBinary(int s, int i) {
		return run(() -> rs(s).getBytes(i));
	}

	public int removeResultSet(int s) {
		return runInt(() -> {
			ResultSet r = resultSets.containsKey(s) ? resultSets.remove(s) : cursors.remove(s);
			if (r == null)
				throw new SQLException("No result set for handle " + s);
			r.close();
			return 0;
		});
	}

	public boolean cnext(int h) {
		return Boolean.TRUE.equals(run(() -> cursor(h).next()));
	}

	public String cgetString(int h, int i) {
		return run(() -> cursor(h).getString(i));
	}

	/** The result set in OUT parameter i of s becomes a "c" cursor; returns its handle. */
	public int getArgResultSet(int s, int i) {
		return runInt(() -> {
			Object o = call(s).getObject(i);
			if (!(o instanceof ResultSet))
				throw new SQLException("Parameter " + i + " holds no result set");
			return newHandle(cursors, (ResultSet) o);
		});
	}

	/* ---------------- result-set metadata ---------------- */

	/** Column count of the "c" cursor h. */
	public int columnCount(int h) {
		return runInt(() -> cursor(h).getMetaData().getColumnCount());
	}

	/** Column count of the result set of statement (or catalog query) s. */
	public int getColumnCount(int s) {
		return runInt(() -> rs(s).getMetaData().getColumnCount());
	}

	public int getColumnType(int h, int i) {
		return runInt(() -> meta(h).getColumnType(i));
	}

	public int getPrecision(int h, int i) {
		return runInt(() -> meta(h).getPrecision(i));
	}

	public int getScale(int h, int i) {
		return runInt(() -> meta(h).getScale(i));
	}

	public String getColumnName(int h, int i) {
		return run(() -> meta(h).getColumnLabel(i));
	}

	/** Type name of column i of the "c" cursor h. */
	public String columnTypeName(int h, int i) {
		return run(() -> cursor(h).getMetaData().getColumnTypeName(i));
	}

	/** Type name of column i of the result set of statement (or catalog query) h. */
	public String getColumnTypeName(int h, int i) {
		return run(() -> rs(h).getMetaData().getColumnTypeName(i));
	}

	public int isCurrency(int h, int i) {
		return runInt(() -> flag(meta(h).isCurrency(i)));
	}

	public int isNullable(int h, int i) {
		return runInt(() -> meta(h).isNullable(i));
	}

	public int getColumnDisplaySize(int h, int i) {
		return runInt(() -> meta(h).getColumnDisplaySize(i));
	}

	public int isAutoIncrement(int h, int i) {
		return runInt(() -> flag(meta(h).isAutoIncrement(i)));
	}

	public int isCaseSensitive(int h, int i) {
		return runInt(() -> flag(meta(h).isCaseSensitive(i)));
	}

	public int isReadOnly(int h, int i) {
		return runInt(() -> flag(meta(h).isReadOnly(i)));
	}

	/* ---------------- parameter metadata ---------------- */

	private ParameterMetaData pmeta(int s) throws SQLException {
		return stmt(s).getParameterMetaData();
	}

	public int getParameterCount(int s) {
		return runInt(() -> pmeta(s).getParameterCount());
	}

	public String getParameterClassName(int s, int i) {
		return run(() -> pmeta(s).getParameterClassName(i));
	}

	public String getParameterTypeName(int s, int i) {
		return run(() -> pmeta(s).getParameterTypeName(i));
	}

	public int getParameterMode(int s, int i) {
		return runInt(() -> pmeta(s).getParameterMode(i));
	}

	public int getParameterType(int s, int i) {
		return runInt(() -> pmeta(s).getParameterType(i));
	}

	public int getParameterPrecision(int s, int i) {
		return runInt(() -> pmeta(s).getPrecision(i));
	}

	public int getParameterScale(int s, int i) {
		return runInt(() -> pmeta(s).getScale(i));
	}

	public int isParameterNullable(int s, int i) {
		return runInt(() -> pmeta(s).isNullable(i));
	}

	public int isParameterSigned(int s, int i) {
		return runInt(() -> flag(pmeta(s).isSigned(i)));
	}

	/* ---------------- callable OUT values ---------------- */

	private static String text(Object o) {
		return o == null ? null : o.toString();
	}

	/** The OUT value's text; where the driver refuses getString for the registered type, from getObject. */
	public String stgetString(int s, int i) {
		return run(() -> {
			CallableStatement cs = call(s);
			try {
				return cs.getString(i);
			} catch (SQLException e) {
				Object o = cs.getObject(i);
				return o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : text(o);
			}
		});
	}

	public String stgetTime(int s, int i) {
		return run(() -> text(call(s).getTime(i)));
	}

	public String stgetTimestamp(int s, int i) {
		return run(() -> text(call(s).getTimestamp(i)));
	}

	public String stgetDate(int s, int i) {
		return run(() -> text(call(s).getDate(i)));
	}

	public byte[] stgetBinary(int s, int i) {
		return run(() -> call(s).getBytes(i));
	}

	/* ---------------- catalog queries: each result set gets its own handle ---------------- */

	private DatabaseMetaData dbmeta(int c) throws SQLException {
		return conn(c).getMetaData();
	}

	public int getTables(int c, String catalog, String schemaPattern, String tablePattern, String[] types) {
		return runInt(() -> newHandle(resultSets, dbmeta(c).getTables(catalog, schemaPattern, tablePattern, types)));
	}

	public int getColumns(int c, String catalog, String schemaPattern, String tablePattern, String columnPattern) {
		return runInt(() -> newHandle(resultSets, dbmeta(c).getColumns(catalog, schemaPattern, tablePattern, columnPattern)));
	}

	public int getPrimaryKeys(int c, String catalog, String schema, String table) {
		return runInt(() -> newHandle(resultSets, dbmeta(c).getPrimaryKeys(catalog, schema, table)));
	}

	public int getProcedures(int c, String catalog, String schemaPattern, String procPattern) {
		return runInt(() -> newHandle(resultSets, dbmeta(c).getProcedures(catalog, schemaPattern, procPattern)));
	}

	public int getProcedureColumns(int c, String catalog, String schemaPattern, String procPattern, String columnPattern) {
		return runInt(() -> newHandle(resultSets, dbmeta(c).getProcedureColumns(catalog, schemaPattern, procPattern, columnPattern)));
	}

	public int getIndexInfo(int c, String catalog, String schema, String table, boolean unique, boolean approximate) {
		return runInt(() -> newHandle(resultSets, dbmeta(c).getIndexInfo(catalog, schema, table, unique, approximate)));
	}

	public int getCrossReference(int c, String parentCatalog, String parentSchema, String parentTable,
			String foreignCatalog, String foreignSchema, String foreignTable) {
		return runInt(() -> newHandle(resultSets, dbmeta(c).getCrossReference(parentCatalog, parentSchema, parentTable,
				foreignCatalog, foreignSchema, foreignTable)));
	}

	public int getExportedKeys(int c, String catalog, String schema, String table) {
		return runInt(() -> newHandle(resultSets, dbmeta(c).getExportedKeys(catalog, schema, table)));
	}

	public int getImportedKeys(int c, String catalog, String schema, String table) {
		return runInt(() -> newHandle(resultSets, dbmeta(c).getImportedKeys(catalog, schema, table)));
	}

	/* ---------------- LOBs: the "get" calls return the LOB's length, 0 for a null value ---------------- */

	private static long key(int h, int i) {
		return ((long) h << 32) | (i & 0xffffffffL);
	}

	private static int cache(Map<Long, Object> map, int h, int i, Object lob) throws SQLException {
		if (lob == null) {
			map.remove(key(h, i));
			return 0;
		}
		map.put(key(h, i), lob);
		return (int) (lob instanceof Blob ? ((Blob) lob).length() : ((Clob) lob).length());
	}

	private static Object lob(Map<Long, Object> map, int h, int i) throws SQLException {
		Object lob = map.get(key(h, i));
		if (lob == null)
			throw new SQLException("No LOB for handle " + h + ", column " + i);
		return lob;
	}

	private static byte[] blobBytes(Map<Long, Object> map, int h, int i, int pos, int len) throws SQLException {
		return ((Blob) lob(map, h, i)).getBytes(pos, len);
	}

	private static String clobSubstr(Map<Long, Object> map, int h, int i, int pos, int len) throws SQLException {
		return ((Clob) lob(map, h, i)).getSubString(pos, len);
	}

	private static void freeLOB(Object lob) throws SQLException {
		if (lob instanceof Blob)
			((Blob) lob).free();
		else
			((Clob) lob).free();
	}

	private static int removeLOB(Map<Long, Object> map, int h, int i) throws SQLException {
		freeLOB(lob(map, h, i));
		map.remove(key(h, i));
		return 0;
	}

	public int getBLOB(int h, int i) {
		return runInt(() -> cache(lobs, h, i, rs(h).getBlob(i)));
	}

	public byte[] getBLOBBytes(int h, int i, int pos, int len) {
		return run(() -> blobBytes(lobs, h, i, pos, len));
	}

	public int getCLOB(int h, int i) {
		return runInt(() -> cache(lobs, h, i, rs(h).getClob(i)));
	}

	public String getCLOBSubstr(int h, int i, int pos, int len) {
		return run(() -> clobSubstr(lobs, h, i, pos, len));
	}

	public int cgetBLOB(int h, int i) {
		return runInt(() -> cache(lobs, h, i, cursor(h).getBlob(i)));
	}

	public byte[] cgetBLOBBytes(int h, int i, int pos, int len) {
		return getBLOBBytes(h, i, pos, len);
	}

	public int cgetCLOB(int h, int i) {
		return runInt(() -> cache(lobs, h, i, cursor(h).getClob(i)));
	}

	public String cgetCLOBSubstr(int h, int i, int pos, int len) {
		return getCLOBSubstr(h, i, pos, len);
	}

	public int removeLOB(int h, int i) {
		return runInt(() -> removeLOB(lobs, h, i));
	}

	/**
	 * The LOB in OUT parameter i of s. A driver that has no LOB OUT parameters (PostgreSQL) hands
	 * back the LOB's locator (an oid), which is then read as a LOB through a query.
	 */
	private static Object argLOB(CallableStatement cs, int i, boolean blob) throws SQLException {
		try {
			return blob ? cs.getBlob(i) : cs.getClob(i);
		} catch (SQLFeatureNotSupportedException e) {
			try (PreparedStatement ps = cs.getConnection().prepareStatement("select ?")) {
				ps.setObject(1, cs.getObject(i));
				try (ResultSet r = ps.executeQuery()) {
					r.next();
					return blob ? r.getBlob(1) : r.getClob(1);
				}
			}
		}
	}

	public int getArgBLOB(int s, int i) {
		return runInt(() -> cache(argLobs, s, i, argLOB(call(s), i, true)));
	}

	public int getArgCLOB(int s, int i) {
		return runInt(() -> cache(argLobs, s, i, argLOB(call(s), i, false)));
	}

	public int removeArgLOB(int s, int i) {
		return runInt(() -> removeLOB(argLobs, s, i));
	}

	public byte[] getArgBLOBBytes(int s, int i, int pos, int len) {
		return run(() -> blobBytes(argLobs, s, i, pos, len));
	}

	public String getArgCLOBSubstr(int s, int i, int pos, int len) {
		return run(() -> clobSubstr(argLobs, s, i, pos, len));
	}

	/* ---------------- XA ---------------- */

	/** One branch of the gateway's global transaction. */
	private static class GatewayXid implements Xid {
		private final byte[] gtrid;
		private final byte[] bqual;

		GatewayXid(byte[] gtrid, int branch) {
			this.gtrid = gtrid;
			this.bqual = Integer.toString(branch).getBytes();
		}

		public int getFormatId() {
			return 0x4a47;
		}

		public byte[] getGlobalTransactionId() {
			return gtrid;
		}

		public byte[] getBranchQualifier() {
			return bqual;
		}
	}

	/** Starts a branch of the current global transaction on each XA connection that has none. */
	private void startBranches() throws Exception {
		if (globalId == null)
			globalId = UUID.randomUUID().toString().getBytes();
		for (XAConnection xa : xaConnections.values()) {
			XAResource res = xa.getXAResource();
			if (!xaBranches.containsKey(res)) {
				Xid xid = new GatewayXid(globalId, xaBranches.size() + 1);
				res.start(xid, XAResource.TMNOFLAGS);
				xaBranches.put(res, xid);
			}
		}
	}

	/**
	 * While XA mode is on, the work on every connection opened by connectXA belongs to one global
	 * transaction, which commitXA or rollbackXA ends.
	 */
	public int setXAMode(int on) {
		return runInt(() -> {
			xaMode = on != 0;
			if (xaMode)
				startBranches();
			return 0;
		});
	}

	public boolean isXA() {
		return xaMode;
	}

	/**
	 * Opens a connection through an XADataSource: dataSourceClass names the class (for PostgreSQL
	 * org.postgresql.xa.PGXADataSource), props sets its properties, in the syntax of
	 * connectWithPropString, e.g. "url=jdbc:postgresql://host/db;user=scott;password=tiger".
	 * Returns a connection handle.
	 */
	public int connectXA(String dataSourceClass, String props) {
		return runInt(() -> {
			XADataSource ds = (XADataSource) Class.forName(dataSourceClass).getDeclaredConstructor().newInstance();
			Properties p = parseProps(props);
			for (String name : p.stringPropertyNames())
				setProperty(ds, name, p.getProperty(name));
			XAConnection xa = ds.getXAConnection();
			int c = newHandle(connections, xa.getConnection());
			xaConnections.put(c, xa);
			if (xaMode)
				startBranches();
			return c;
		});
	}

	/** Calls the data source's setter for name with the value as String, int or boolean. */
	private static void setProperty(Object bean, String name, String value) throws Exception {
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : bean.getClass().getMethods()) {
			if (!m.getName().equals(setter) || m.getParameterTypes().length != 1)
				continue;
			Class<?> type = m.getParameterTypes()[0];
			if (type == String.class)
				m.invoke(bean, value);
			else if (type == int.class)
				m.invoke(bean, Integer.parseInt(value.trim()));
			else if (type == boolean.class)
				m.invoke(bean, Boolean.parseBoolean(value.trim()));
			else
				continue;
			return;
		}
		throw new SQLException("No property " + name + " in " + bean.getClass().getName());
	}

	/**
	 * Ends the global transaction: two-phase commit of every branch, or rollback of every branch. Every prepared
	 * branch is committed, and the first failure reported afterwards; the next global transaction starts either way.
	 */
	private int endXA(boolean commit) throws Exception {
		Exception failure = null;
		try {
			for (Map.Entry<XAResource, Xid> b : xaBranches.entrySet())
				b.getKey().end(b.getValue(), commit ? XAResource.TMSUCCESS : XAResource.TMFAIL);
			List<Map.Entry<XAResource, Xid>> prepared = new ArrayList<Map.Entry<XAResource, Xid>>();
			for (Map.Entry<XAResource, Xid> b : xaBranches.entrySet()) {
				if (!commit)
					b.getKey().rollback(b.getValue());
				else if (b.getKey().prepare(b.getValue()) == XAResource.XA_OK)
					prepared.add(b);
			}
			for (Map.Entry<XAResource, Xid> b : prepared)
				try {
					b.getKey().commit(b.getValue(), false);
				} catch (Exception e) {
					if (failure == null)
						failure = e;
				}
		} finally {
			xaBranches.clear();
			globalId = null;
			if (xaMode)
				startBranches();
		}
		if (failure != null)
			throw failure;
		return 0;
	}

	public int commitXA() {
		return runInt(() -> endXA(true));
	}

	public int rollbackXA() {
		return runInt(() -> endXA(false));
	}
}
