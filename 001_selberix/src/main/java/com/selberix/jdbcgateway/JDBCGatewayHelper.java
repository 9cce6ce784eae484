/*
 * Handles one request from the gateway peer. It reads a numeric message id from the incoming
 * SysList, reads that message's arguments in a fixed order, calls the matching JDBCGateway method
 * and writes the result into the wire owned by the outgoing stream. It then sends the reply. The
 * incoming list is consumed strictly in order, so the sender must write each message's items in
 * exactly the order its case reads them. The gateway instance holds all connection, statement,
 * result-set and LOB state; this code only moves values between the wire and that instance.
 */
package com.selberix.jdbcgateway;

import com.selberix.gateway.JavaGateway;
import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysList;
import com.selberix.jdbc.SysListProxy;

import java.sql.ResultSet;
import java.sql.Types;

/**
 * Static-only dispatcher; it keeps no state of its own between calls, so every request depends
 * only on its message and on the state held by the JDBCGateway passed in.
 */
public class JDBCGatewayHelper {
	/**
	 * Message ids that the peer sends as the first integer of each request; both sides must agree
	 * on these values, and the switch below selects its branch by exact match against them.
	 */
	private static final int GET_ERROR_TEXT = 1;
	private static final int GET_STRING = 2;
	private static final int SET_STRING = 3;
	private static final int SET_VALUE = 4;
	private static final int REGISTER_OUT_PARAMETER = 5;
	private static final int WAS_ERROR = 6;
	private static final int NEXT = 7;
	private static final int C_NEXT = 8;
	private static final int C_GET_STRING = 9;
	private static final int EXEC_UPDATE = 10;
	private static final int CONNECT = 11;
	private static final int CONNECT_WITH_PROP_STRING = 12;
	private static final int EXEC_QUERY = 13;
	private static final int GET_TABLES = 14;
	private static final int GET_COLUMNS = 15;
	private static final int GET_PRIMARY_KEYS = 16;
	private static final int GET_PROCEDURE_COLUMNS = 17;
	private static final int GET_PROCEDURES = 18;
	private static final int COLUMN_COUNT = 19;
	private static final int GET_COLUMN_TYPE = 20;
	private static final int GET_PRECISION = 21;
	private static final int GET_SCALE = 22;
	private static final int GET_COLUMN_NAME = 23;
	private static final int COLUMN_TYPE_NAME = 24;
	private static final int REMOVE_STATEMENT = 25;
	private static final int REMOVE_RESULT_SET = 26;
	private static final int CLOSE_ALL = 27;
	private static final int REMOVE_CONNECTION = 28;
	private static final int SET_AUTO_COMMIT = 29;
	private static final int COMMIT = 30;
	private static final int ROLLBACK = 31;
	private static final int GET_COLUMN_COUNT = 32;
	private static final int PREPARE_STATEMENT = 33;
	private static final int PREPARE_CALL = 34;
	private static final int GET_N_ROWS = 35;
	private static final int GET_ROWS = 36;
	private static final int SET_VALUES = 37;
	private static final int GET_UPDATE_COUNT = 38;
	private static final int GET_RESULT_SET = 39;
	private static final int GET_MORE_RESULTS = 40;
	private static final int EXECUTE = 41;
	private static final int STGETSTRING = 42;
	private static final int IS_CURRENCY = 43;
	private static final int GET_COLUMN_TYPE_NAME = 44;
	private static final int IS_NULLABLE = 45;
	private static final int GET_COLUMN_DISPLAY_SIZE = 46;
	private static final int IS_AUTOINCREMENT = 47;
	private static final int IS_CASESENSITIVE = 48;
	private static final int IS_READONLY = 49;
	private static final int STGETTIME = 50;
	private static final int STGETTIMESTAMP = 51;
	private static final int STGETDATE = 52;
	private static final int GET_ARG_RS = 53;
	private static final int GET_DB_NAME = 54;
	private static final int IS_XA = 55;
	private static final int SET_XA_MODE = 56;
	private static final int CONNECT_XA = 57;
	private static final int ROLLBACK_XA = 58;
	private static final int COMMIT_XA = 59;
	private static final int CGET_BLOB = 60;
	private static final int CGETBLOB_BYTES = 61;
	private static final int CGET_CLOB = 62;
	private static final int CGET_CLOB_SUBSTR = 63;
	private static final int REMOVE_LOB = 64;
	private static final int GET_BLOB = 65;
	private static final int GETBLOB_BYTES = 66;
	private static final int GET_CLOB = 67;
	private static final int GET_CLOB_SUBSTR = 68;
	private static final int INIT_STR_CONT = 69;
	private static final int SET_BINARY_STREAM = 70;
	private static final int SET_CHARACTER_STREAM = 71;
	private static final int ADD_BYTE = 72;
	private static final int ADD_STRING = 73;
	private static final int RM_STR_CONT = 74;
	private static final int GET_PARAMETER_COUNT = 75;
	private static final int GET_PARAMETER_CLASS_NAME = 76;
	private static final int GET_PARAMETER_TYPE_NAME = 77;
	private static final int GET_PARAMETER_MODE = 78;
	private static final int GET_PARAMETER_TYPE = 79;
	private static final int GET_PARAMETER_PRECISION = 80;
	private static final int GET_PARAMETER_SCALE = 81;
	private static final int IS_PARAMETER_NULLABLE = 82;
	private static final int IS_PARAMETER_SIGNED = 83;
	private static final int GET_INDEX_INFO = 84;
	private static final int GET_CROSSREFERENCE = 85;
	private static final int GET_EXPORTED_KEYS = 86;
	private static final int GET_IMPORTED_KEYS = 87;
	private static final int GET_ARGBLOB = 88;
	private static final int GET_ARGCLOB = 89;
	private static final int REMOVE_ARGLOB = 90;
	private static final int GET_ARGBLOB_BYTES = 91;
	private static final int GET_ARGCLOB_SUBSTR = 92;
	private static final int SET_VALUE_DIRECT = 93;
	private static final int PREPARE_STATEMENT_GK = 94;
	private static final int GET_GENERATED_KEYS = 95;
	private static final int GET_QUOTE_STRING = 96;
	private static final int GET_BINARY = 97;
	private static final int STGET_BINARY = 98;
	private static final int IS_VALID = 99;
	/**
	 * Sits outside the contiguous range above and is handled by its own case, which echoes a
	 * string back.
	 */
	private static final int TEST = 1000;

	/**
	 * Decodes and answers a single message. Exceptions from the argument readers, from imp or from
	 * a ResultSet are not caught. The header is then already written to outWire, but send is never
	 * reached, so the caller gets the exception instead of a reply.
	 */
	public static void processMessage(JDBCGateway imp, SysList inWire, OutStream outMessage, LogFileStream logFile) throws Exception {
		// Results are appended to this list, and it is what outMessage.send transmits at the end.
		SysList outWire = outMessage.wire;

		// Logging is optional; a null logFile simply skips every log call.
		if (logFile != null ) logFile.logApi(" >> MESSAGE: ");
		// The id must be the first item read, because each SysListProxy getter consumes the next
		// item of inWire and every case reads its arguments after it.
		int messageId = SysListProxy.getInteger(inWire);
		// These scratch locals are shared by all cases and reassigned per message; cases that need
		// more or differently typed arguments declare block-local variables instead.
		int arg1;
		int arg2;
		int arg3;
		int arg4;
		String str;
		if (logFile != null ) logFile.logApi("  msgId: " + messageId);

		// Written before dispatch so every reply carries the gateway message tag first, including
		// the replies to TEST and unknown ids.
		SysListProxy.writeHeader(outWire, JavaGateway.MESSAGE_JDBC_GATEWAY);

		switch (messageId) {

		// Takes no arguments; the reply is a single string.
		case GET_ERROR_TEXT:
			SysListProxy.setString(outWire, imp.getErrorText());
			break;
		// Typical two-integer pattern: both integers go to imp in the order received, and the
		// method's return value is written as the single reply item.
		case GET_STRING:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setString(outWire, imp.getString(arg1, arg2));
			break;
		// Two integers and then a string; the reply is the integer status returned by
		// imp.setString.
		case SET_STRING:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			str = SysListProxy.getString(inWire);
			SysListProxy.setInteger(outWire, imp.setString(arg1, arg2, str));
			break;
		// The value comes before its type code on the wire, so it is read as an untyped item first
		// and converted only after the type code is known.
		case SET_VALUE:
			{
				int rc=0;
				arg1 = SysListProxy.getInteger(inWire);
				arg2 = SysListProxy.getInteger(inWire);
				Object item = SysListProxy.getWrappedItem(inWire);
				arg3 = SysListProxy.getInteger(inWire);
				// types -2 and -3 carry raw bytes, everything else is sent as a string
				if (arg3 == Types.BINARY || arg3 == Types.VARBINARY) {
				        byte[] barg=SysListProxy.getByte(item);
					rc = imp.setValueBinary(arg1, arg2, barg);
				}
				else {
				        str=SysListProxy.getString(item);
				        rc = imp.setValue(arg1, arg2, str, arg3);
				}
				// The reply is the status of whichever setter ran.
				SysListProxy.setInteger(outWire, rc);
				break;
			}
		// Three integers are forwarded in order and the integer result is returned.
		case REGISTER_OUT_PARAMETER:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			arg3 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.registerOutParameter(arg1, arg2,
					arg3));
			break;
		// No arguments; the reply is a boolean.
		case WAS_ERROR:
			SysListProxy.setBoolean(outWire, imp.wasError());
			break;
		// Replies with the boolean returned by imp.next for the given integer.
		case NEXT:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setBoolean(outWire, imp.next(arg1));
			break;
		case C_NEXT:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setBoolean(outWire, imp.cnext(arg1));
			break;
		case C_GET_STRING:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setString(outWire, imp.cgetString(arg1, arg2));
			break;
		case EXEC_UPDATE:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.execUpdate(arg1));
			break;
		// Three strings read in sequence; the reply is imp.connect's integer result.
		case CONNECT:
			{
				String arg_1 = SysListProxy.getString(inWire);
				String arg_2 = SysListProxy.getString(inWire);
				String arg_3 = SysListProxy.getString(inWire);
				SysListProxy.setInteger(outWire, imp.connect(arg_1, arg_2, arg_3));
			}
			break;
		// Same as CONNECT but with two strings read.
		case CONNECT_WITH_PROP_STRING:
			{
				String arg_1 = SysListProxy.getString(inWire);
				String arg_2 = SysListProxy.getString(inWire);
				SysListProxy.setInteger(outWire, imp.connectWithPropString(arg_1, arg_2));
			}
			break;
		case EXEC_QUERY:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.execQuery(arg1));
			break;
		// An integer and three strings come first, then a length-prefixed string array.
		case GET_TABLES:
			{
				arg1 = SysListProxy.getInteger(inWire);
				String arg_2 = SysListProxy.getString(inWire);
				String arg_3 = SysListProxy.getString(inWire);
				String arg_4 = SysListProxy.getString(inWire);
				// A length of -1 sends null to imp.getTables and reads no strings. Any other
				// length allocates an array of that size and reads that many strings. Example: 2
				// reads two more strings into a two-element array, and 0 passes an empty array.
				int size = SysListProxy.getInteger(inWire);
				String arg_5[] = null;
				if (size != -1) {
					arg_5 = new String[size];
					for (int ii = 0; ii < size; ++ii)
						arg_5[ii] = SysListProxy.getString(inWire);
				}
				SysListProxy.setInteger(outWire, imp.getTables(arg1, arg_2, arg_3, arg_4, arg_5));
			}
			break;
		// An integer and four strings, forwarded unchanged.
		case GET_COLUMNS:
			{
				arg1 = SysListProxy.getInteger(inWire);
				String arg_2 = SysListProxy.getString(inWire);
				String arg_3 = SysListProxy.getString(inWire);
				String arg_4 = SysListProxy.getString(inWire);
				String arg_5 = SysListProxy.getString(inWire);
				SysListProxy.setInteger(outWire, imp.getColumns(arg1, arg_2, arg_3, arg_4, arg_5));
			}
			break;
		// An integer and three strings, forwarded unchanged.
		case GET_PRIMARY_KEYS:
			{
				arg1 = SysListProxy.getInteger(inWire);
				String arg_2 = SysListProxy.getString(inWire);
				String arg_3 = SysListProxy.getString(inWire);
				String arg_4 = SysListProxy.getString(inWire);
				SysListProxy.setInteger(outWire, imp.getPrimaryKeys(arg1, arg_2, arg_3, arg_4));
			}
			break;
		case GET_PROCEDURE_COLUMNS:
			{
				arg1 = SysListProxy.getInteger(inWire);
				String arg_2 = SysListProxy.getString(inWire);
				String arg_3 = SysListProxy.getString(inWire);
				String arg_4 = SysListProxy.getString(inWire);
				String arg_5 = SysListProxy.getString(inWire);
				SysListProxy.setInteger(outWire, imp.getProcedureColumns(arg1, arg_2, arg_3, arg_4, arg_5));
			}
			break;
		case GET_PROCEDURES:
			{
				arg1 = SysListProxy.getInteger(inWire);
				String arg_2 = SysListProxy.getString(inWire);
				String arg_3 = SysListProxy.getString(inWire);
				String arg_4 = SysListProxy.getString(inWire);
				SysListProxy.setInteger(outWire, imp.getProcedures(arg1, arg_2, arg_3, arg_4));
			}
			break;
		// Metadata queries from here on follow the one- or two-integer pattern and differ only in
		// the imp method called and in whether the reply is an integer or a string.
		case COLUMN_COUNT:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.columnCount(arg1));
			break;
		case GET_COLUMN_TYPE:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getColumnType(arg1, arg2));
			break;
		case GET_PRECISION:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getPrecision(arg1, arg2));
			break;
		case GET_SCALE:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getScale(arg1, arg2));
			break;
		case GET_COLUMN_NAME:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setString(outWire, imp.getColumnName(arg1, arg2));
			break;
		case COLUMN_TYPE_NAME:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setString(outWire, imp.columnTypeName(arg1, arg2));
			break;
		// The removal and close cases reply with the integer status from imp and read at most one
		// integer.
		case REMOVE_STATEMENT:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.removeStatement(arg1));
			break;
		case REMOVE_RESULT_SET:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.removeResultSet(arg1));
			break;
		case CLOSE_ALL:
			SysListProxy.setInteger(outWire, imp.closeAll());
			break;
		case REMOVE_CONNECTION:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.removeConnection(arg1));
			break;
		// Reads an integer and then a boolean; the boolean is passed through as the second
		// argument of imp.setAutoCommit.
		case SET_AUTO_COMMIT:
			{
				arg1 = SysListProxy.getInteger(inWire);
				boolean arg_2 = SysListProxy.getBoolean(inWire);
				SysListProxy.setInteger(outWire, imp.setAutoCommit(arg1, arg_2));
			}
			break;
		case COMMIT:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.commit(arg1));
			break;
		case ROLLBACK:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.rollback(arg1));
			break;
		case GET_COLUMN_COUNT:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getColumnCount(arg1));
			break;
		// Reads an integer and the statement text as a string; the reply is imp.prepareStatement's
		// integer result.
		case PREPARE_STATEMENT:
			arg1 = SysListProxy.getInteger(inWire);
			str = SysListProxy.getString(inWire);
			SysListProxy.setInteger(outWire, imp.prepareStatement(arg1, str));
			break;
		case PREPARE_CALL:
			arg1 = SysListProxy.getInteger(inWire);
			str = SysListProxy.getString(inWire);
			SysListProxy.setInteger(outWire, imp.prepareCall(arg1, str));
			break;
		// Sends at most numRows rows from the result set that imp.getRS returns for the index
		// sind. The rows are read from that live ResultSet, so its cursor stays where this loop
		// stops and a later call continues from there.
		case GET_N_ROWS:
			{
				int sind = SysListProxy.getInteger(inWire);
				int numRows = SysListProxy.getInteger(inWire);
				ResultSet rs = imp.getRS(sind);
				// The column count is fetched once and written before each row, so the reader
				// knows how many strings follow; -1 cannot be a count, which keeps the terminator
				// unambiguous.
				int numCols = imp.getColumnCount(sind);
				for (int irows = 0; irows < numRows; irows++) {
					// Stops early when the result set is exhausted. Example: numRows 3, two
					// columns and one row left gives 2, the two column strings, then the
					// terminator.
					if (rs.next()) {
						SysListProxy.setInteger(outWire, numCols);
						for (int icols = 0; icols < numCols; icols++) {
							// JDBC columns are 1-based, hence icols + 1; each value is sent as the
							// string returned by getString.
							SysListProxy.setString(outWire, rs.getString(icols + 1));
						}
					} else
						break;
				}
				// -1 marks the end of the row data
				SysListProxy.setInteger(outWire, -1);
				break;
			}
		// Same row layout as GET_N_ROWS, but the caller gives no row count; rows are added until
		// the reply grows past the size limit or the result set is exhausted.
		case GET_ROWS:
			{
				int sind = SysListProxy.getInteger(inWire);
				ResultSet rs = imp.getRS(sind);
				int numCols = imp.getColumnCount(sind);

				// fill the reply with rows until it reaches about 24000 bytes
				while (outWire.getLength() < 24000) {
					if (rs.next()) {
						SysListProxy.setInteger(outWire, numCols);
						for (int icols = 0; icols < numCols; icols++) {
							SysListProxy.setString(outWire, rs.getString(icols + 1));
						}
					} else
						break;
				}
				SysListProxy.setInteger(outWire, -1);
				break;
			}
		// Binds arg2 parameters in one message. The values and type codes come as pairs inside one
		// nested list, which is read from separately from inWire.
		case SET_VALUES:
			{
				arg1 = SysListProxy.getInteger(inWire);
				arg2 = SysListProxy.getInteger(inWire);
				Object list = SysListProxy.getSysList(inWire);

				// Starts at zero, so an arg2 of zero or less binds nothing and replies 0.
				int rc = 0;
				// Parameter positions are 1-based, so the ii-th pair is bound to position ii + 1.
				for (int ii = 0; ii < arg2; ++ii) {
					Object item = SysListProxy.getWrappedItem(list);
					arg3 = SysListProxy.getInteger(list);

					// Same binary-or-text choice as SET_VALUE, made per pair from that pair's type
					// code.
					if (arg3 == Types.BINARY || arg3 == Types.VARBINARY) {
					        byte[] barg=SysListProxy.getByte(item);
						rc = imp.setValueBinary(arg1, ii + 1, barg);
					}
					else {
						str=SysListProxy.getString(item);
						rc = imp.setValue(arg1, ii + 1, str, arg3);
					}
					// Binding stops at the first nonzero status and that status is the reply.
					// Example: with three pairs, a nonzero result from the second leaves the third
					// unbound.
					if (rc != 0)
						break;
				}
				SysListProxy.setInteger(outWire, rc);
				break;
			}
		// Statement result navigation: each case takes one integer and replies with imp's integer
		// result.
		case GET_UPDATE_COUNT:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getUpdateCount(arg1));
			break;
		case GET_RESULT_SET:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getResultSet(arg1));
			break;
		case GET_MORE_RESULTS:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getMoreResults(arg1));
			break;
		case EXECUTE:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.execute(arg1));
			break;
		// The stget* cases take two integers and reply with a string produced by imp for that
		// position.
		case STGETSTRING:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setString(outWire, imp.stgetString(arg1, arg2));
			break;
		// The column attribute cases reply with integers rather than booleans; the value is
		// whatever imp returns.
		case IS_CURRENCY:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.isCurrency(arg1, arg2));
			break;
		case GET_COLUMN_TYPE_NAME:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setString(outWire, imp.getColumnTypeName(arg1, arg2));
			break;
		case IS_NULLABLE:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.isNullable(arg1, arg2));
			break;
		case GET_COLUMN_DISPLAY_SIZE:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getColumnDisplaySize(arg1, arg2));
			break;
		case IS_AUTOINCREMENT:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.isAutoIncrement(arg1, arg2));
			break;
		case IS_CASESENSITIVE:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.isCaseSensitive(arg1, arg2));
			break;
		case IS_READONLY:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.isReadOnly(arg1, arg2));
			break;
		case STGETTIME:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setString(outWire, imp.stgetTime(arg1, arg2));
			break;
		case STGETTIMESTAMP:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);																
			SysListProxy.setString(outWire, imp.stgetTimestamp(arg1, arg2));
			break;
		case STGETDATE:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setString(outWire, imp.stgetDate(arg1, arg2));
			break;
		// Two integers are forwarded in order; the reply is the integer from imp.getArgResultSet.
		case GET_ARG_RS:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getArgResultSet(arg1,arg2));
			break;
		// One integer in; the reply is the product name string.
		case GET_DB_NAME:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setString(outWire, imp.getDatabaseProductName(arg1));
		        break;
                // No arguments; replies with a boolean.
                case IS_XA:
		  	SysListProxy.setBoolean(outWire, imp.isXA());
			break;
		// One integer is forwarded to imp.setXAMode and its integer status is returned.
		case SET_XA_MODE:
		  	arg1 = SysListProxy.getInteger(inWire);
		  	SysListProxy.setInteger(outWire, imp.setXAMode(arg1));
			break;
		// Two strings, forwarded in order to imp.connectXA.
		case CONNECT_XA:
		  	{
		  		String arg_1 = SysListProxy.getString(inWire);
		  		String arg_2 = SysListProxy.getString(inWire);
		  		SysListProxy.setInteger(outWire, imp.connectXA(arg_1, arg_2));
		  	}
		  	break;
            	// The XA commit and rollback cases read no arguments and reply with imp's integer
            	// status.
            	case ROLLBACK_XA:
		  	SysListProxy.setInteger(outWire, imp.rollbackXA());
		  	break;
                case COMMIT_XA:
		  	SysListProxy.setInteger(outWire, imp.commitXA());
		  	break;
 		// Replies with the integer imp returns for the two integers; the matching bytes, substring
 		// and remove cases use the same first two integers.
 		case CGET_BLOB:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.cgetBLOB(arg1, arg2));
			break;
                // Four integers are forwarded in order; the reply is a single byte-array item.
                case CGETBLOB_BYTES:
			{
				arg1 = SysListProxy.getInteger(inWire);
				arg2 = SysListProxy.getInteger(inWire);
				arg3 = SysListProxy.getInteger(inWire);
				arg4 = SysListProxy.getInteger(inWire);
				SysListProxy.setByte(outWire, imp.cgetBLOBBytes(arg1, arg2, arg3, arg4));
			}
			break;
                case CGET_CLOB:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.cgetCLOB(arg1, arg2));
			break;
                // Four integers are forwarded in order; the reply is the string imp returns.
                case CGET_CLOB_SUBSTR:
			{
				arg1 = SysListProxy.getInteger(inWire);
				arg2 = SysListProxy.getInteger(inWire);
				arg3 = SysListProxy.getInteger(inWire);
				arg4 = SysListProxy.getInteger(inWire);
				SysListProxy.setString(outWire, imp.cgetCLOBSubstr(arg1, arg2, arg3, arg4));
			}
			break;
                // Replies with the integer status from imp.removeLOB for the two integers.
                case REMOVE_LOB:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.removeLOB(arg1, arg2));
			break;
                // Same shape as the CGET LOB cases above, but calling the getBLOB/getCLOB family
                // on imp.
                case GET_BLOB:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getBLOB(arg1, arg2));
			break;
                case GETBLOB_BYTES:
			{
				arg1 = SysListProxy.getInteger(inWire);
				arg2 = SysListProxy.getInteger(inWire);
				arg3 = SysListProxy.getInteger(inWire);
				arg4 = SysListProxy.getInteger(inWire);
				SysListProxy.setByte(outWire, imp.getBLOBBytes(arg1, arg2, arg3, arg4));
			}
			break;
                case GET_CLOB:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getCLOB(arg1, arg2));
			break;
                case GET_CLOB_SUBSTR:
			{
				arg1 = SysListProxy.getInteger(inWire);
				arg2 = SysListProxy.getInteger(inWire);
				arg3 = SysListProxy.getInteger(inWire);
				arg4 = SysListProxy.getInteger(inWire);
				SysListProxy.setString(outWire, imp.getCLOBSubstr(arg1, arg2, arg3, arg4));
			}
			break;
		// The stream-container cases forward an integer plus at most one more item to imp and
		// reply with its integer status.
		case INIT_STR_CONT:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.initStrCont(arg1));
			break;
		case SET_BINARY_STREAM:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.setBinaryStream(arg1, arg2));
			break;
		case SET_CHARACTER_STREAM:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.setCharacterStream(arg1, arg2));
			break;
		// The byte array is read straight from inWire, not as a wrapped item, and passed to
		// imp.addBytes with the integer before it.
		case ADD_BYTE:
			{
				arg1 = SysListProxy.getInteger(inWire);
				byte[] barg = SysListProxy.getByte(inWire);
				SysListProxy.setInteger(outWire, imp.addBytes(arg1, barg));
			}
			break;
		// An integer and a string are passed to imp.addString; the reply is its integer status.
		case ADD_STRING:
			arg1 = SysListProxy.getInteger(inWire);
			str = SysListProxy.getString(inWire);
			SysListProxy.setInteger(outWire, imp.addString(arg1, str));
			break;
		case RM_STR_CONT:
			 arg1 = SysListProxy.getInteger(inWire);
			 SysListProxy.setInteger(outWire, imp.rmStrCont(arg1));
			 break;
		// The parameter metadata cases take one or two integers; name lookups reply with strings
		// and all others with integers.
		case GET_PARAMETER_COUNT:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getParameterCount(arg1));
			break;
		case GET_PARAMETER_CLASS_NAME:
			 arg1 = SysListProxy.getInteger(inWire);
			 arg2 = SysListProxy.getInteger(inWire);
			 SysListProxy.setString(outWire, imp.getParameterClassName(arg1, arg2));
			 break;
		case GET_PARAMETER_TYPE_NAME:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setString(outWire, imp.getParameterTypeName(arg1, arg2));
			break;
		case GET_PARAMETER_MODE:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getParameterMode(arg1, arg2));
			break;
		case GET_PARAMETER_TYPE:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getParameterType(arg1, arg2));
			break;
		case GET_PARAMETER_PRECISION:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getParameterPrecision(arg1, arg2));
			break;
		case GET_PARAMETER_SCALE:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getParameterScale(arg1, arg2));
			break;
		case IS_PARAMETER_NULLABLE:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.isParameterNullable(arg1, arg2));
			break;
		case IS_PARAMETER_SIGNED:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.isParameterSigned(arg1, arg2));
			break;
		// Three strings are followed by two booleans; the booleans are passed through in the order
		// read.
		case GET_INDEX_INFO:
			{
				arg1 = SysListProxy.getInteger(inWire);
				String arg_2 = SysListProxy.getString(inWire);
				String arg_3 = SysListProxy.getString(inWire);
				String arg_4 = SysListProxy.getString(inWire);
				boolean arg_5 = SysListProxy.getBoolean(inWire);
				boolean arg_6 = SysListProxy.getBoolean(inWire);
				
				SysListProxy.setInteger(outWire, imp.getIndexInfo(arg1, arg_2, arg_3, arg_4, arg_5, arg_6));
			}
			break;
		// One integer and six strings, passed positionally to imp.getCrossReference.
		case GET_CROSSREFERENCE:
			{
				arg1 = SysListProxy.getInteger(inWire);
				String arg_2 = SysListProxy.getString(inWire);
				String arg_3 = SysListProxy.getString(inWire);
				String arg_4 = SysListProxy.getString(inWire);
				String arg_5 = SysListProxy.getString(inWire);
				String arg_6 = SysListProxy.getString(inWire);
				String arg_7 = SysListProxy.getString(inWire);
				SysListProxy.setInteger(outWire, imp.getCrossReference(arg1, arg_2, arg_3, arg_4, arg_5, arg_6, arg_7));
			}
			break;
		// The exported and imported key cases share the integer-plus-three-strings layout.
		case GET_EXPORTED_KEYS:
			{
				arg1 = SysListProxy.getInteger(inWire);
				String arg_2 = SysListProxy.getString(inWire);
				String arg_3 = SysListProxy.getString(inWire);
				String arg_4 = SysListProxy.getString(inWire);
				SysListProxy.setInteger(outWire, imp.getExportedKeys(arg1, arg_2, arg_3, arg_4));
			}
			break;
		case GET_IMPORTED_KEYS:
			{
				arg1 = SysListProxy.getInteger(inWire);
				String arg_2 = SysListProxy.getString(inWire);
				String arg_3 = SysListProxy.getString(inWire);
				String arg_4 = SysListProxy.getString(inWire);
				SysListProxy.setInteger(outWire, imp.getImportedKeys(arg1, arg_2, arg_3, arg_4));
			}
			break;
   		// The argument LOB cases mirror the result-set LOB cases: two integers for the handle
   		// calls and four for bytes or substrings.
   		case GET_ARGBLOB:
 			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getArgBLOB(arg1, arg2));
			break;
   		case GET_ARGCLOB:
 			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getArgCLOB(arg1, arg2));
			break;
                case REMOVE_ARGLOB:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.removeArgLOB(arg1, arg2));
			break;
                case GET_ARGBLOB_BYTES:
			{
				arg1 = SysListProxy.getInteger(inWire);
				arg2 = SysListProxy.getInteger(inWire);
				arg3 = SysListProxy.getInteger(inWire);
				arg4 = SysListProxy.getInteger(inWire);
				SysListProxy.setByte(outWire, imp.getArgBLOBBytes(arg1, arg2, arg3, arg4));
			}
			break;
		case GET_ARGCLOB_SUBSTR:
 			{
				arg1 = SysListProxy.getInteger(inWire);
				arg2 = SysListProxy.getInteger(inWire);
				arg3 = SysListProxy.getInteger(inWire);
				arg4 = SysListProxy.getInteger(inWire);
				SysListProxy.setString(outWire, imp.getArgCLOBSubstr(arg1, arg2, arg3, arg4));
			}
			break;
		// Unlike SET_VALUE, the value is read as a plain string and there is no binary branch; the
		// type code is passed through to imp whatever it is.
		case SET_VALUE_DIRECT:
			 {
				   int rc = 0;
				   arg1 = SysListProxy.getInteger(inWire);
				   arg2 = SysListProxy.getInteger(inWire);
				   str = SysListProxy.getString(inWire);
				   arg3 = SysListProxy.getInteger(inWire);
				   rc = imp.setValueDirect(arg1, arg2, str, arg3);
				   SysListProxy.setInteger(outWire, rc);
				   break;
				 }
		// Same layout as PREPARE_STATEMENT but calls imp.prepareStatementGK.
		case PREPARE_STATEMENT_GK:
			 arg1 = SysListProxy.getInteger(inWire);
			str = SysListProxy.getString(inWire);
			SysListProxy.setInteger(outWire, imp.prepareStatementGK(arg1, str));
			break;
		// One integer in; the reply is the integer from imp.getGeneratedKeys.
		case GET_GENERATED_KEYS:
			arg1 = SysListProxy.getInteger(inWire);
			SysListProxy.setInteger(outWire, imp.getGeneratedKeys(arg1));
			break;
		// One integer in; the reply is the quote string imp returns.
		case GET_QUOTE_STRING:
			 arg1 = SysListProxy.getInteger(inWire);
			 SysListProxy.setString(outWire, imp.getIdentifierQuoteString(arg1));
			break;
		// Both binary reads reply with a byte array instead of a string.
		case GET_BINARY:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setByte(outWire, imp.getBinary(arg1, arg2));
			break;
		case STGET_BINARY:
			arg1 = SysListProxy.getInteger(inWire);
			arg2 = SysListProxy.getInteger(inWire);
			SysListProxy.setByte(outWire, imp.stgetBinary(arg1, arg2));
			break;
		// The reply is an integer, not a boolean, even though the name reads like a test.
		case IS_VALID:
			 arg1 = SysListProxy.getInteger(inWire);
			 SysListProxy.setInteger(outWire, imp.isValid(arg1));		         
		         break;
		// Does not touch imp; it echoes the received string after a fixed prefix, which lets the
		// peer check the round trip.
		case TEST:
			str = SysListProxy.getString(inWire);
			SysListProxy.setString(outWire, "Test message: " + str);
			break;
		// An unrecognized id still consumes one string and answers with it after a fixed text, so
		// the peer gets a reply; the id itself is not echoed.
		default:
			str = SysListProxy.getString(inWire);
			SysListProxy.setString(outWire, "Unkown message: " + str);
		}
		// Only reached when no exception was thrown, so a reply goes out once per successfully
		// handled message.
		outMessage.send(0);
		if (logFile != null ) logFile.logApi(" << MESSAGE");
	}
}
