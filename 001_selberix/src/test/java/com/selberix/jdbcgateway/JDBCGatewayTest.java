/*
 * Drives a running JDBC gateway over a socket with YM messages and checks its answers against a
 * live PostgreSQL database named by two environment variables. Each request is built by message
 * from the id in the like-named static field of JDBCGatewayHelper and sent with
 * GatewayClient.call; m then returns the second item of the YM reply. Handles for connections,
 * statements, result sets and cursors come back as integers and are passed to later requests.
 * Failures show up as -1 or null, and assertError then reads WAS_ERROR and GET_ERROR_TEXT. Tests
 * make their own jg_ tables and functions, dropping or replacing them first so that a rerun starts
 * fresh.
 */
package com.selberix.jdbcgateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selberix.gateway.GatewayClient;
import com.selberix.jdbc.SysList;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the JDBC gateway, each through a socket to a running gateway (JDBC_GATEWAY_MESSAGE, "YM"),
 * against the PostgreSQL server at SELBERIX_JDBC_URL as SELBERIX_JDBC_USER.
 */
public class JDBCGatewayTest {

	/**
	 * Read once when the class loads; open() fails every test while either variable is unset.
	 */
	private static final String URL = System.getenv("SELBERIX_JDBC_URL");
	private static final String USER = System.getenv("SELBERIX_JDBC_USER");

	private GatewayClient gw;

	@Before
	public void open() throws Exception {
		assertTrue("SELBERIX_JDBC_URL and SELBERIX_JDBC_USER must be set", URL != null && USER != null);
		// Each test gets its own client, which close() shuts.
		gw = new GatewayClient(GatewayClient.sharedPort(), false);
	}

	@After
	public void close() throws Exception {
		if (gw != null)
			gw.close();
	}

	/** Sends one request, named by its id in JDBCGatewayHelper, and returns the reply's result item. */
	private Object m(String request, Object... args) throws Exception {
		// The reply's first item is its header, and the whole reply serves as the failure message.
		List<Object> reply = gw.call(message(request, args));
		assertEquals(reply.toString(), "YM", reply.get(0));
		return reply.get(1);
	}

	private Object[] message(String request, Object... args) throws Exception {
		// The request name must match a static field of JDBCGatewayHelper holding its id;
		// setAccessible lets a non-public field be read, and get(null) reads it as a static. For
		// i("CONNECT", url, user, "") the message is YM, the CONNECT id, url, user and the empty
		// string.
		Field id = JDBCGatewayHelper.class.getDeclaredField(request);
		id.setAccessible(true);
		Object[] message = new Object[args.length + 2];
		message[0] = "YM";
		message[1] = id.get(null);
		System.arraycopy(args, 0, message, 2, args.length);
		return message;
	}

	private int i(String request, Object... args) throws Exception {
		// Unboxes the reply item, so a null or non-Integer reply fails here with an exception.
		return (Integer) m(request, args);
	}

	/** The whole reply of a batch request (GET_N_ROWS, GET_ROWS) without its header. */
	private List<Object> batch(String request, Object... args) throws Exception {
		List<Object> reply = gw.call(message(request, args));
		// Drops only the header, so the caller sees every row item and the trailing -1.
		return reply.subList(1, reply.size());
	}

	private void assertError(String text) throws Exception {
		// WAS_ERROR must answer true; the text check then only has to find the given fragment.
		assertEquals(true, m("WAS_ERROR"));
		String error = (String) m("GET_ERROR_TEXT");
		assertTrue(error, error.contains(text));
	}

	private int connect() throws Exception {
		// Uses an empty password; a handle of 0 or less means the connect failed.
		int c = i("CONNECT", URL, USER, "");
		assertTrue(c > 0);
		return c;
	}

	private int prepare(int c, String sql, Object... valueTypePairs) throws Exception {
		int s = i("PREPARE_STATEMENT", c, sql);
		// Entries 0 and 1 bind parameter 1, entries 2 and 3 bind parameter 2, and so on, so the
		// array must hold an even number of entries.
		for (int p = 0; p < valueTypePairs.length; p += 2)
			assertEquals(0, m("SET_VALUE", s, p / 2 + 1, valueTypePairs[p], valueTypePairs[p + 1]));
		return s;
	}

	private void exec(int c, String sql, Object... valueTypePairs) throws Exception {
		int s = prepare(c, sql, valueTypePairs);
		// EXECUTE answers 0 or more on success, and the statement is removed afterwards.
		assertTrue(i("EXECUTE", s) >= 0);
		assertEquals(0, m("REMOVE_STATEMENT", s));
	}

	/** The first column of the first row. */
	private String query(int c, String sql, Object... valueTypePairs) throws Exception {
		int s = prepare(c, sql, valueTypePairs);
		// Fails unless the query gives at least one row.
		assertEquals(0, m("EXEC_QUERY", s));
		assertEquals(true, m("NEXT", s));
		String value = (String) m("GET_STRING", s, 1);
		assertEquals(0, m("REMOVE_STATEMENT", s));
		return value;
	}

	/** Column col of every row of result set h, read with NEXT and GET_STRING. */
	private List<String> column(int h, int col) throws Exception {
		List<String> values = new ArrayList<String>();
		// Reads until NEXT answers false, then frees the result-set handle.
		while ((Boolean) m("NEXT", h))
			values.add((String) m("GET_STRING", h, col));
		assertEquals(0, m("REMOVE_RESULT_SET", h));
		return values;
	}

	private static SysList list(Object... items) {
		// Goes over the wire as one nested list, the shape SET_VALUES takes after its count.
		SysList l = new SysList();
		for (Object item : items)
			l.add(item);
		return l;
	}

	@Test
	public void connections() throws Exception {
		int c = connect();
		assertEquals("PostgreSQL", m("GET_DB_NAME", c));
		assertEquals("\"", m("GET_QUOTE_STRING", c));
		assertEquals(1, m("IS_VALID", c));
		// Properties go as one semicolon-separated string, and the ApplicationName setting is read
		// back through a query on that connection.
		int p = i("CONNECT_WITH_PROP_STRING", URL, "user=" + USER + ";ApplicationName=jg_props");
		assertEquals("jg_props", query(p, "select current_setting('application_name')"));

		exec(c, "drop table if exists jg_conn; create table jg_conn(n int)");
		// With auto-commit off, the first insert is rolled back and the second stays invisible to
		// connection p until COMMIT.
		assertEquals(0, m("SET_AUTO_COMMIT", c, false));
		exec(c, "insert into jg_conn values (?)", "1", Types.INTEGER);
		assertEquals(0, m("ROLLBACK", c));
		exec(c, "insert into jg_conn values (?)", "2", Types.INTEGER);
		assertEquals("0", query(p, "select count(*) from jg_conn"));
		assertEquals(0, m("COMMIT", c));
		assertEquals("2", query(p, "select string_agg(n::text, ',') from jg_conn"));
		assertEquals(0, m("SET_AUTO_COMMIT", c, true));
		exec(c, "insert into jg_conn values (?)", "3", Types.INTEGER);
		// Back in auto-commit, 3 is committed at once, so p sees 2 and 3 but never 1.
		assertEquals("2,3", query(p, "select string_agg(n::text, ',' order by n) from jg_conn"));

		assertEquals(0, m("REMOVE_CONNECTION", c));
		// A removed handle answers -1 and sets the error text.
		assertEquals(-1, m("IS_VALID", c));
		assertError("No connection for handle " + c);
		// An unknown URL scheme fails in DriverManager, whose message is passed through.
		assertEquals(-1, m("CONNECT", "jdbc:jg_nosuchdriver://x", USER, ""));
		assertError("No suitable driver");
		// the server trusts loopback logins, so a bad user stands for a bad password
		assertEquals(-1, m("CONNECT", URL, "jg_nosuchuser", "x"));
		assertError("jg_nosuchuser");
		// The failed connects leave p usable, and by now the error flag reads false again.
		assertEquals(1, m("IS_VALID", p));
		assertEquals(false, m("WAS_ERROR"));

		// disconnecting closes the connections the client left open
		gw.close();
		gw = new GatewayClient(GatewayClient.sharedPort(), false);
		int left = 1;
		// Polls up to 50 times, 100 ms apart, for the server to drop the jg_props session the
		// closed client left open; each try connects anew, and those connections stay open until
		// CLOSE_ALL.
		for (int tries = 0; left > 0 && tries < 50; tries++, Thread.sleep(100))
			left = Integer.parseInt(query(connect(), "select count(*) from pg_stat_activity where application_name = ?",
					"jg_props", Types.VARCHAR));
		assertEquals(0, left);
		assertEquals(0, m("CLOSE_ALL"));
		// After CLOSE_ALL, handle 1 is no longer valid either.
		assertEquals(-1, m("IS_VALID", 1));
	}

	@Test
	public void preparedStatements() throws Exception {
		int c = connect();
		exec(c, "drop table if exists jg_ps; create table jg_ps(id serial primary key, t text, n int, num numeric(8,2), d date,"
				+ " ts timestamp, b bytea, s bytea, cs text)");
		// The GK variant asks for generated keys, which GET_GENERATED_KEYS later reads on the same
		// handle.
		int s = i("PREPARE_STATEMENT_GK", c, "insert into jg_ps(t, n, num, d, ts, b, s, cs) values (?, ?, ?, ?, ?, ?, ?, ?)");
		assertEquals(0, m("SET_STRING", s, 1, "text"));
		assertEquals(0, m("SET_VALUE", s, 2, "42", Types.INTEGER));
		assertEquals(0, m("SET_VALUE", s, 3, "12.5", Types.NUMERIC));
		assertEquals(0, m("SET_VALUE", s, 4, "2024-02-29", Types.DATE));
		assertEquals(0, m("SET_VALUE", s, 5, "2024-02-29 12:34:56", Types.TIMESTAMP));
		assertEquals(0, m("SET_VALUE", s, 6, new byte[] {0, 1, -1}, Types.VARBINARY));
		// Between INIT_STR_CONT and RM_STR_CONT the added bytes become parameter 7's binary stream
		// and the added strings parameter 8's character stream, as the query below shows with
		// \x010203 and Grüße, Welt.
		assertEquals(0, m("INIT_STR_CONT", s));
		assertEquals(0, m("ADD_BYTE", s, new byte[] {1, 2}));
		assertEquals(0, m("ADD_BYTE", s, new byte[] {3}));
		assertEquals(0, m("ADD_STRING", s, "Grüße, "));
		assertEquals(0, m("ADD_STRING", s, "Welt"));
		assertEquals(0, m("SET_BINARY_STREAM", s, 7));
		assertEquals(0, m("SET_CHARACTER_STREAM", s, 8));
		assertEquals(0, m("RM_STR_CONT", s));
		assertEquals(1, m("EXEC_UPDATE", s));
		// The generated keys come back as a result set on statement s, so NEXT and GET_STRING read
		// the new id.
		assertEquals(0, m("GET_GENERATED_KEYS", s));
		assertEquals(true, m("NEXT", s));
		String id = (String) m("GET_STRING", s, 1);
		// the same statement again, all values in one list, a null among them
		assertEquals(0, m("SET_VALUES", s, 8, list("t2", Types.VARCHAR, "7", Types.INTEGER, null, Types.NUMERIC,
				"2024-03-01", Types.DATE, "2024-03-01 00:00:00", Types.TIMESTAMP, new byte[] {9}, Types.VARBINARY,
				new byte[] {8}, Types.BINARY, "cs2", Types.VARCHAR)));
		assertEquals(1, m("EXEC_UPDATE", s));
		assertEquals(1, m("GET_UPDATE_COUNT", s));
		// binding stops at the first value that fails
		assertEquals(-1, m("SET_VALUES", s, 2, list("t3", Types.VARCHAR, "x", Types.INTEGER)));
		assertError("int");

		int q = prepare(c, "select id, t, n, num, d, ts, b, s, cs from jg_ps where n = ?", "42", Types.INTEGER);
		assertEquals(0, m("EXEC_QUERY", q));
		// Each row in a GET_N_ROWS reply starts with its column count, here 9, followed by the
		// values as text, with bytea in hex form and numeric with its scale; -1 ends the reply.
		assertEquals(Arrays.asList(9, id, "text", "42", "12.50", "2024-02-29", "2024-02-29 12:34:56", "\\x0001ff",
				"\\x010203", "Grüße, Welt", -1), batch("GET_N_ROWS", q, 5));
		// The null NUMERIC bound through SET_VALUES comes back as null.
		assertEquals(Arrays.asList(8, "t2", "7", null, "2024-03-01", "2024-03-01 00:00:00", "\\x09", "\\x08", "cs2", -1),
				batch("GET_N_ROWS", prepareQuery(c, "select t, n, num, d, ts, b, s, cs from jg_ps where n = 7"), 5));

		// Two statements in one: the update's count comes first, then GET_MORE_RESULTS moves to
		// the select and answers 1 for a result set.
		int more = i("PREPARE_STATEMENT", c, "update jg_ps set n = n + 1; select count(*) from jg_ps");
		assertEquals(0, m("EXECUTE", more));
		assertEquals(2, m("GET_UPDATE_COUNT", more));
		assertEquals(1, m("GET_MORE_RESULTS", more));
		assertEquals(Arrays.asList(1, "2", -1), batch("GET_N_ROWS", more, 5));
		// Past the last result, GET_MORE_RESULTS answers 0 and the update count is -1.
		assertEquals(0, m("GET_MORE_RESULTS", more));
		assertEquals(-1, m("GET_UPDATE_COUNT", more));
		assertEquals(0, m("REMOVE_STATEMENT", more));
		assertEquals(-1, m("EXEC_UPDATE", more));
		assertError("No statement for handle " + more);
	}

	private int prepareQuery(int c, String sql) throws Exception {
		int s = i("PREPARE_STATEMENT", c, sql);
		assertEquals(0, m("EXEC_QUERY", s));
		return s;
	}

	@Test
	public void rows() throws Exception {
		int c = connect();
		exec(c, "drop table if exists jg_rows; create table jg_rows(n int, t text, b bytea)");
		// Odd n get thirty x characters and the bytes {1, 2}, even n get nulls, for n from 1 to
		// 1000.
		exec(c, "insert into jg_rows select g, case when g % 2 = 1 then repeat(?, 30) end, case when g % 2 = 1 then ? end"
				+ " from generate_series(1, ?) g", "x", Types.VARCHAR, new byte[] {1, 2}, Types.VARBINARY, "1000", Types.INTEGER);
		int s = prepareQuery(c, "select n, t, b from jg_rows order by n");
		assertEquals(true, m("NEXT", s));
		assertEquals("1", m("GET_STRING", s, 1));
		assertArrayEquals(new byte[] {1, 2}, (byte[]) m("GET_BINARY", s, 3));
		assertEquals(true, m("NEXT", s));
		// Row 2 holds nulls, which GET_STRING and GET_BINARY return as null without setting the
		// error flag.
		assertNull(m("GET_STRING", s, 2));
		assertNull(m("GET_BINARY", s, 3));
		assertEquals(false, m("WAS_ERROR"));
		String x30 = new String(new char[30]).replace('\0', 'x');
		// Rows 3 and 4 as two entries of 3 columns each, with null columns as null, then -1.
		assertEquals(Arrays.asList(3, "3", x30, "\\x0102", 3, "4", null, null, -1), batch("GET_N_ROWS", s, 2));

		// the rest in batches of about 24000 bytes, no row lost or repeated
		int expected = 5;
		List<Integer> lengths = new ArrayList<Integer>();
		// Runs until a reply holds nothing but its end mark; each row is its column count plus 3
		// values, so n sits at offset r + 1 in steps of 4, and each reply's byte length is
		// recorded.
		for (List<Object> rows; (rows = batch("GET_ROWS", s)).size() > 1; lengths.add(gw.in.wire.getLength())) {
			for (int r = 0; r + 1 < rows.size(); r += 4)
				assertEquals(String.valueOf(expected++), rows.get(r + 1));
			assertEquals(-1, rows.get(rows.size() - 1));
		}
		// expected passed 1000, so all 996 remaining rows came in order across two replies.
		assertEquals(1001, expected);
		assertEquals(2, lengths.size());
		// a reply stops at the first row that takes it to 24000 bytes (a row is at most 56 bytes, the end mark 5)
		assertTrue(lengths.toString(), lengths.get(0) >= 24000 + 5 && lengths.get(0) < 24000 + 56 + 5 && lengths.get(1) < 24000);
		// The result set is used up once GET_ROWS has returned every row.
		assertEquals(false, m("NEXT", s));
	}

	@Test
	public void metadata() throws Exception {
		int c = connect();
		exec(c, "drop table if exists jg_meta; create table jg_meta(id serial primary key, price money, amount numeric(7,2) not null,"
				+ " name varchar(20))");
		int s = prepare(c, "select id, price, amount, name from jg_meta where amount > ? and name = ?", "1", Types.NUMERIC,
				"a", Types.VARCHAR);
		assertEquals(0, m("EXEC_QUERY", s));
		assertEquals(4, m("GET_COLUMN_COUNT", s));
		// Column 3 is amount, numeric(7,2), which gives precision 7 and scale 2.
		assertEquals(Types.NUMERIC, m("GET_COLUMN_TYPE", s, 3));
		assertEquals(7, m("GET_PRECISION", s, 3));
		assertEquals(2, m("GET_SCALE", s, 3));
		assertEquals("name", m("GET_COLUMN_NAME", s, 4));
		assertEquals("varchar", m("GET_COLUMN_TYPE_NAME", s, 4));
		// Only price, of type money, counts as currency.
		assertEquals(Arrays.asList(0, 1, 0), Arrays.asList(m("IS_CURRENCY", s, 1), m("IS_CURRENCY", s, 2), m("IS_CURRENCY", s, 3)));
		assertEquals(Arrays.asList(0, 1), Arrays.asList(m("IS_NULLABLE", s, 3), m("IS_NULLABLE", s, 4)));
		assertEquals(20, m("GET_COLUMN_DISPLAY_SIZE", s, 4));
		// The serial id is auto-increment; amount is not.
		assertEquals(Arrays.asList(1, 0), Arrays.asList(m("IS_AUTOINCREMENT", s, 1), m("IS_AUTOINCREMENT", s, 3)));
		assertEquals(1, m("IS_CASESENSITIVE", s, 4));
		assertEquals(0, m("IS_READONLY", s, 4));
		// A column index past the 4 columns fails with -1 and an error naming that index.
		assertEquals(-1, m("GET_COLUMN_TYPE", s, 9));
		assertError("9");

		// Parameter metadata comes from the prepared statement, as the PostgreSQL driver reports
		// it for the two placeholders.
		assertEquals(2, m("GET_PARAMETER_COUNT", s));
		assertEquals(Types.NUMERIC, m("GET_PARAMETER_TYPE", s, 1));
		assertEquals("varchar", m("GET_PARAMETER_TYPE_NAME", s, 2));
		assertEquals("java.math.BigDecimal", m("GET_PARAMETER_CLASS_NAME", s, 1));
		assertEquals(1, m("GET_PARAMETER_MODE", s, 1));
		assertEquals(0, m("GET_PARAMETER_PRECISION", s, 1));
		assertEquals(0, m("GET_PARAMETER_SCALE", s, 1));
		assertEquals(2, m("IS_PARAMETER_NULLABLE", s, 1));
		assertEquals(1, m("IS_PARAMETER_SIGNED", s, 1));
	}

	@Test
	public void catalog() throws Exception {
		int c = connect();
		exec(c, "drop table if exists jg_cat_c, jg_cat_p; create table jg_cat_p(id int primary key);"
				+ " create table jg_cat_c(id int primary key, p int references jg_cat_p); create index jg_cat_c_p on jg_cat_c(p);"
				+ " create or replace procedure jg_cat_pr(a int, inout b text) language sql as 'select a::text'");
		// Column 3 of a getTables row is TABLE_NAME; with TABLE only the two tables match, and
		// with INDEX only the three indexes.
		assertEquals(Arrays.asList("jg_cat_c", "jg_cat_p"), column(i("GET_TABLES", c, null, "public", "jg_cat_%", 1, "TABLE"), 3));
		assertEquals(Arrays.asList("jg_cat_c_p", "jg_cat_c_pkey", "jg_cat_p_pkey"),
				column(i("GET_TABLES", c, null, "public", "jg_cat_%", 1, "INDEX"), 3));
		// With -1 and no type name, all five relations match.
		assertEquals(5, column(i("GET_TABLES", c, null, "public", "jg_cat_%", -1), 3).size());
		// Column 4 is COLUMN_NAME in getColumns and getPrimaryKeys results.
		assertEquals(Arrays.asList("id", "p"), column(i("GET_COLUMNS", c, null, "public", "jg_cat_c", "%"), 4));
		assertEquals(Arrays.asList("id"), column(i("GET_PRIMARY_KEYS", c, null, "public", "jg_cat_p"), 4));
		assertEquals(Arrays.asList("jg_cat_pr"), column(i("GET_PROCEDURES", c, null, "public", "jg_cat_pr"), 3));
		assertEquals(Arrays.asList("a", "b"), column(i("GET_PROCEDURE_COLUMNS", c, null, "public", "jg_cat_pr", "%"), 4));
		// Column 6 of getIndexInfo is INDEX_NAME; with the unique flag true, only the primary-key
		// index remains.
		assertEquals(Arrays.asList("jg_cat_c_pkey", "jg_cat_c_p"),
				column(i("GET_INDEX_INFO", c, null, "public", "jg_cat_c", false, false), 6));
		assertEquals(Arrays.asList("jg_cat_c_pkey"), column(i("GET_INDEX_INFO", c, null, "public", "jg_cat_c", true, false), 6));
		int h = i("GET_CROSSREFERENCE", c, null, "public", "jg_cat_p", null, "public", "jg_cat_c");
		// Metadata requests work on catalog result sets too, where column 8 is FKCOLUMN_NAME.
		assertEquals("FKCOLUMN_NAME", m("GET_COLUMN_NAME", h, 8));
		assertEquals(Arrays.asList("p"), column(h, 8));
		assertEquals(Arrays.asList("jg_cat_c"), column(i("GET_EXPORTED_KEYS", c, null, "public", "jg_cat_p"), 7));
		assertEquals(Arrays.asList("jg_cat_p"), column(i("GET_IMPORTED_KEYS", c, null, "public", "jg_cat_c"), 3));
		// GET_TABLES on an unknown connection handle answers -1.
		assertEquals(-1, m("GET_TABLES", 9999, null, null, "%", -1));
		assertError("No connection for handle 9999");
	}

	@Test
	public void callableStatements() throws Exception {
		int c = connect();
		exec(c, "create or replace function jg_call(x int, out t text, out d date, out tm time, out ts timestamp, out b bytea) as"
				+ " $$ select 'x=' || x * 2, date '2020-01-02', time '03:04:05', timestamp '2020-01-02 03:04:05', '\\x0102'::bytea $$"
				+ " language sql; create or replace function jg_cur(n int) returns refcursor as $$ declare r refcursor; begin"
				+ " open r for select g, case when g = 2 then null else 'row ' || g end as t from generate_series(1, n) g; return r;"
				+ " end $$ language plpgsql");
		int s = i("PREPARE_CALL", c, "{call jg_call(?, ?, ?, ?, ?, ?)}");
		assertEquals(0, m("SET_VALUE", s, 1, "21", Types.INTEGER));
		int[] types = {Types.VARCHAR, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.BINARY};
		// OUT parameters are 2 to 6, after the IN value in parameter 1.
		for (int p = 0; p < types.length; p++)
			assertEquals(0, m("REGISTER_OUT_PARAMETER", s, p + 2, types[p]));
		assertEquals(0, m("EXECUTE", s));
		// x is 21, so the function returns x=42.
		assertEquals("x=42", m("STGETSTRING", s, 2));
		assertEquals("2020-01-02", m("STGETDATE", s, 3));
		assertEquals("03:04:05", m("STGETTIME", s, 4));
		// The timestamp comes back with its fraction, here .0.
		assertEquals("2020-01-02 03:04:05.0", m("STGETTIMESTAMP", s, 5));
		assertArrayEquals(new byte[] {1, 2}, (byte[]) m("STGET_BINARY", s, 6));
		// Parameter 9 lies past the 6 declared, so the getter returns null and records the error.
		assertNull(m("STGETDATE", s, 9));
		assertError("out of bounds");
		// a number OUT value, which the driver will not give with getString, as its plain text
		int n = i("PREPARE_CALL", c, "{? = call numeric_add(?, ?)}");
		assertEquals(0, m("REGISTER_OUT_PARAMETER", n, 1, Types.NUMERIC));
		assertEquals(0, m("SET_VALUE", n, 2, "0.00000005", Types.NUMERIC));
		assertEquals(0, m("SET_VALUE", n, 3, "0.00000005", Types.NUMERIC));
		assertEquals(0, m("EXECUTE", n));
		// 0.00000005 plus 0.00000005 keeps its eighth decimal: 0.00000010.
		assertEquals("0.00000010", m("STGETSTRING", n, 1));

		// a result set handed back through an OUT parameter, read with the "c" calls
		assertEquals(0, m("SET_AUTO_COMMIT", c, false));
		int r = i("PREPARE_CALL", c, "{? = call jg_cur(?)}");
		assertEquals(0, m("REGISTER_OUT_PARAMETER", r, 1, Types.OTHER));
		assertEquals(0, m("SET_VALUE", r, 2, "2", Types.INTEGER));
		assertEquals(0, m("EXECUTE", r));
		// GET_ARG_RS turns the cursor in OUT parameter 1 into a handle for the COLUMN_ and C_
		// requests.
		int h = i("GET_ARG_RS", r, 1);
		assertEquals(2, m("COLUMN_COUNT", h));
		assertEquals("int4", m("COLUMN_TYPE_NAME", h, 1));
		assertEquals(true, m("C_NEXT", h));
		assertEquals(Arrays.asList("1", "row 1"), Arrays.asList(m("C_GET_STRING", h, 1), m("C_GET_STRING", h, 2)));
		assertEquals(true, m("C_NEXT", h));
		// Row 2's null text column comes back as null.
		assertEquals(Arrays.asList("2", null), Arrays.asList(m("C_GET_STRING", h, 1), m("C_GET_STRING", h, 2)));
		assertEquals(false, m("C_NEXT", h));
		assertEquals(0, m("REMOVE_RESULT_SET", h));
		// After removal the handle is gone, so C_NEXT answers false and sets the error.
		assertEquals(false, m("C_NEXT", h));
		assertError("No cursor for handle " + h);
		// Parameter 2 of jg_call is text, not a cursor, so no handle is made.
		assertEquals(-1, m("GET_ARG_RS", s, 2));
		assertError("holds no result set");
		assertEquals(0, m("COMMIT", c));
	}

	@Test
	public void lobs() throws Exception {
		int c = connect();
		// Unlinks the large objects of earlier runs before deleting their rows, so they are not
		// left behind in the database.
		exec(c, "create table if not exists jg_lob(b oid, c oid); select lo_unlink(b), lo_unlink(c) from jg_lob; delete from jg_lob;"
				+ " create or replace function jg_lobcur() returns refcursor as $$ declare r refcursor; begin"
				+ " open r for select b, c from jg_lob; return r; end $$ language plpgsql;"
				+ " create or replace function jg_lobout(out b oid, out c oid) as 'select b, c from jg_lob' language sql");
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		// The blob's bytes are 0 to 99, each equal to its index.
		for (int b = 0; b < 100; b++)
			blob.write(b);
		String clob = "a character large object, read in pieces";
		// PostgreSQL large objects can be used only inside a transaction, so auto-commit goes off.
		assertEquals(0, m("SET_AUTO_COMMIT", c, false));
		exec(c, "insert into jg_lob values (lo_from_bytea(0, ?), lo_from_bytea(0, convert_to(?, 'UTF8')))",
				blob.toByteArray(), Types.VARBINARY, clob, Types.VARCHAR);

		int s = prepareQuery(c, "select b, c from jg_lob");
		assertEquals(true, m("NEXT", s));
		// GET_BLOB answers the blob's length in bytes.
		assertEquals(100, m("GET_BLOB", s, 1));
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		// Positions are 1-based: the reads at 1, 41 and 81 each ask for 40 bytes, and the last
		// returns only the 20 that remain.
		for (int pos = 1; pos <= 100; pos += 40)
			read.write((byte[]) m("GETBLOB_BYTES", s, 1, pos, 40));
		assertArrayEquals(blob.toByteArray(), read.toByteArray());
		assertEquals(clob.length(), m("GET_CLOB", s, 2));
		// The 40-character text is read in two 20-character pieces, from positions 1 and 21.
		assertEquals(clob, "" + m("GET_CLOB_SUBSTR", s, 2, 1, 20) + m("GET_CLOB_SUBSTR", s, 2, 21, 40));
		assertEquals(0, m("REMOVE_LOB", s, 1));
		// After REMOVE_LOB the blob of column 1 is gone, so the read gives null and an error.
		assertNull(m("GETBLOB_BYTES", s, 1, 1, 1));
		assertError("No LOB");

		int r = i("PREPARE_CALL", c, "{? = call jg_lobcur()}");
		assertEquals(0, m("REGISTER_OUT_PARAMETER", r, 1, Types.OTHER));
		assertEquals(0, m("EXECUTE", r));
		int h = i("GET_ARG_RS", r, 1);
		assertEquals(true, m("C_NEXT", h));
		assertEquals(100, m("CGET_BLOB", h, 1));
		// Position 51 is index 50, so 50 bytes cover indexes 50 to 99.
		assertArrayEquals(Arrays.copyOfRange(blob.toByteArray(), 50, 100), (byte[]) m("CGETBLOB_BYTES", h, 1, 51, 50));
		assertEquals(clob.length(), m("CGET_CLOB", h, 2));
		// Nine characters from position 3 match substring(2, 11).
		assertEquals(clob.substring(2, 11), m("CGET_CLOB_SUBSTR", h, 2, 3, 9));
		assertEquals(0, m("REMOVE_LOB", h, 2));

		// PostgreSQL hands the LOBs back as oids
		int o = i("PREPARE_CALL", c, "{call jg_lobout(?, ?)}");
		// The OUT values are registered as BIGINT to hold the oids, which the ARG LOB requests
		// then read as LOBs.
		assertEquals(0, m("REGISTER_OUT_PARAMETER", o, 1, Types.BIGINT));
		assertEquals(0, m("REGISTER_OUT_PARAMETER", o, 2, Types.BIGINT));
		assertEquals(0, m("EXECUTE", o));
		assertEquals(100, m("GET_ARGBLOB", o, 1));
		assertArrayEquals(blob.toByteArray(), (byte[]) m("GET_ARGBLOB_BYTES", o, 1, 1, 100));
		assertEquals(clob.length(), m("GET_ARGCLOB", o, 2));
		assertEquals(clob.substring(0, 5), m("GET_ARGCLOB_SUBSTR", o, 2, 1, 5));
		assertEquals(0, m("REMOVE_ARGLOB", o, 1));
		// A second removal of the same LOB fails with -1.
		assertEquals(-1, m("REMOVE_ARGLOB", o, 1));
		assertEquals(0, m("COMMIT", c));
	}

	@Test
	public void xa() throws Exception {
		int c = connect();
		exec(c, "drop table if exists jg_xa; create table jg_xa(n int)");
		assertEquals(false, m("IS_XA"));
		// XA mode is on from here, and CONNECT_XA builds a connection from the named data source
		// class and its semicolon-separated properties.
		assertEquals(0, m("SET_XA_MODE", 1));
		assertEquals(true, m("IS_XA"));
		int x = i("CONNECT_XA", "org.postgresql.xa.PGXADataSource", "url=" + URL + ";user=" + USER);
		assertTrue(x > 0);
		exec(x, "insert into jg_xa values (?)", "1", Types.INTEGER);
		// Work on x stays invisible to c until COMMIT_XA.
		assertEquals("0", query(c, "select count(*) from jg_xa"));
		assertEquals(0, m("COMMIT_XA"));
		assertEquals("1", query(c, "select string_agg(n::text, ',') from jg_xa"));
		exec(x, "insert into jg_xa values (?)", "2", Types.INTEGER);
		// ROLLBACK_XA drops 2, so only 1 remains.
		assertEquals(0, m("ROLLBACK_XA"));
		assertEquals("1", query(c, "select string_agg(n::text, ',') from jg_xa"));
		// a branch whose commit fails: the others are committed all the same, and the next global transaction starts
		int y = i("CONNECT_XA", "org.postgresql.xa.PGXADataSource", "url=" + URL + ";user=" + USER);
		exec(x, "insert into jg_xa values (?)", "3", Types.INTEGER);
		assertEquals(-1, m("EXECUTE", i("PREPARE_STATEMENT", y, "select 1 / 0")));
		// COMMIT_XA answers -1 because branch y failed.
		assertEquals(-1, m("COMMIT_XA"));
		exec(x, "insert into jg_xa values (?)", "4", Types.INTEGER);
		assertEquals(0, m("ROLLBACK_XA"));
		// 3 was committed despite the failed commit, and 4 was rolled back.
		assertEquals("1,3", query(c, "select string_agg(n::text, ',' order by n) from jg_xa"));
		// No prepared transaction whose gid starts with the test's prefix is left in the database.
		assertEquals("0", query(c, "select count(*) from pg_prepared_xacts where database = current_database()"
				+ " and gid like ?", "19015_%", Types.VARCHAR));
		assertEquals(0, m("SET_XA_MODE", 0));
		assertEquals(false, m("IS_XA"));

		// An unknown property name makes the connect fail with -1.
		assertEquals(-1, m("CONNECT_XA", "org.postgresql.xa.PGXADataSource", "url=" + URL + ";jgNoSuchProperty=1"));
		assertError("No property jgNoSuchProperty");
	}
}
