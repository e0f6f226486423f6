/*
 * Exercises SeeyonDB against small JSON files written into a temporary folder: connection lists
 * that map names to URLs, data files whose top-level keys are data sets, and the cursor and typed
 * readers over the rows of the open data set. Most tests build a connected instance through
 * connected(), select a data set with open, then step rows with next before reading fields by
 * 1-based index. Reader tests pin the fallbacks (null, 0 or false) for null values, unparsable
 * text and reads made before the first next.
 */
package com.solronor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class SeeyonDBTest {

	/**
	 * Three data sets: t1 has two rows, the first with parsable values and a null x, the second
	 * with text no reader can convert; t2 has one numeric row; t3 has no rows.
	 */
	private static final String DATA = "[{\"t1\":["
			+ "{\"n\":\"5\",\"s\":\"abc\",\"b\":\"TRUE\",\"d\":\"1700000000000\",\"f\":\"2.5\",\"x\":null},"
			+ "{\"n\":\"x\",\"s\":\"def\",\"b\":\"yes\",\"d\":\"2024-01-01\",\"f\":\"-\",\"x\":\"1\"}]},"
			+ "{\"t2\":[{\"k\":1}]},{\"t3\":[]}]";

	/**
	 * The rule gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * TemporaryFolder.newFile throws if the name already exists, so a test that writes twice must
	 * use distinct names, as nextMovesOverEachRowAndResets does with data.json and again.json.
	 */
	private String write(String name, String text) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/**
	 * Leaves the instance connected but with no data set open.
	 */
	private SeeyonDB connected() throws Exception {
		SeeyonDB db = new SeeyonDB();
		assertTrue(db.connect("c", write("data.json", DATA)));
		return db;
	}

	/** 1-based index of a field of the open data set, found by its name. */
	private int index(SeeyonDB db, String name) {
		// Field indexes start at 1 and run up to getFieldCount inclusive; an unknown name fails
		// the test with that name as the message.
		for (int i = 1; i <= db.getFieldCount(); i++) {
			if (name.equals(db.getFieldNameByIndex(i))) return i;
		}
		throw new AssertionError(name);
	}

	@Test
	public void setConnFileNameKeysEntriesByNameLaterWins() throws Exception {
		String path = write("conn.json", "[{\"name\":\"a\",\"url\":\"u1\"},\n{\"name\":\"b\",\"url\":\"u2\"},\n{\"name\":\"a\",\"url\":\"u3\"}]");
		SeeyonDB db = new SeeyonDB();
		assertTrue(db.setConnFileName(path));
		// The third entry reuses the name a, so it replaces u1 while b keeps its own URL.
		assertEquals("u3", db.getConnURL("a"));
		assertEquals("u2", db.getConnURL("b"));
		// The recorded update time equals the file's modification time, not the time of the call.
		assertEquals(new File(path).lastModified(), db.getLastUpdateTime());
	}

	@Test
	public void setConnObjectAndGetConnURL() {
		SeeyonDB db = new SeeyonDB();
		// An already parsed array is accepted directly, with no file involved.
		db.setConnObject(JSONArray.parseArray("[{\"name\":\"a\",\"url\":\"file.json\"}]"));
		assertEquals("file.json", db.getConnURL("a"));
		assertNull(db.getConnURL("nope"));
	}

	@Test
	public void getConnURLLoadsEachDatabaseDriver() {
		String[] urls = { "jdbc:sqlite:x.db", "jdbc:postgresql://h/d", "jdbc:oracle:thin:@h:1521:d",
				"jdbc:mysql://h/d", "jdbc:sqlserver://h", "jdbc:odbc:d", "Microsoft Excel Driver", "Microsoft Access Driver",
				"jdbc:db2://h/d", "jdbc:informix-sqli://h", "jdbc:hive2://h", "jdbc:sap://h", "jdbc:ignite://h" };
		JSONArray entries = new JSONArray();
		// Each URL is also its own entry name, so every lookup must hand the same URL back
		// unchanged.
		for (String url : urls) {
			JSONObject entry = new JSONObject();
			entry.put("name", url);
			entry.put("url", url);
			entries.add(entry);
		}
		SeeyonDB db = new SeeyonDB();
		db.setConnObject(entries);
		for (String url : urls) {
			assertEquals(url, db.getConnURL(url));
		}
	}

	@Test
	public void testConnectionReadsFile() throws Exception {
		// A json connection succeeds for any existing file, even one whose content is not valid
		// JSON, and fails for a missing path.
		assertTrue(SeeyonDB.testConnection("json", write("any.json", "x"), null, null));
		assertFalse(SeeyonDB.testConnection("json", new File(folder.getRoot(), "none").getPath(), null, null));
	}

	@Test
	public void getTableNameListsKeys() throws Exception {
		JSONObject res = JSONObject.parseObject(SeeyonDB.getTableName("json", write("data.json", DATA), null, null, 1, 10, null));
		assertEquals(3, res.getIntValue("total"));
		assertEquals(JSONArray.parseArray("[\"t1\",\"t2\",\"t3\"]"), res.getJSONArray("page"));
		// A top-level object instead of an array yields null rather than an empty result.
		assertNull(SeeyonDB.getTableName("json", write("obj.json", "{\"a\":1}"), null, null, 1, 10, null));
	}

	@Test
	public void connectCachesEachDataSetAndRecordsTime() throws Exception {
		SeeyonDB db = new SeeyonDB();
		long before = System.currentTimeMillis();
		assertTrue(db.connect("c", write("data.json", DATA)));
		long after = System.currentTimeMillis();
		// resultMap is read directly, which works because the test shares the package of SeeyonDB.
		assertTrue(db.resultMap.containsKey("t1") && db.resultMap.containsKey("t2"));
		assertTrue(db.getLastConnectTime() >= before && db.getLastConnectTime() <= after);
		long connected = db.getLastConnectTime();
		// A failed connect returns false and leaves the previous connect time in place.
		assertFalse(db.connect("c", write("bad.json", "[{")));
		assertEquals(connected, db.getLastConnectTime());
	}

	@Test
	public void openSelectsDataSetByName() throws Exception {
		SeeyonDB db = connected();
		assertTrue(db.open("t2", 0));
		assertEquals(1, db.getFieldCount());
		// A failed open keeps the data set opened before it, so t2's single field is still
		// reported.
		assertFalse(db.open("nope", 0));
		assertEquals("[\"k\"]", db.getFieldNames(null));
	}

	@Test
	public void nextMovesOverEachRowAndResets() throws Exception {
		SeeyonDB db = connected();
		db.open("t1", 0);
		assertTrue(db.next());
		assertTrue(db.next());
		// Past the last row next returns false, and reads still see the last row.
		assertFalse(db.next());
		assertEquals("def", db.getStringValueByIndex(index(db, "s")));
		db.open("t2", 0);
		assertTrue(db.next());
		// Reopening a data set moves the cursor back before the first row.
		db.open("t1", 0);
		assertTrue(db.next());
		assertEquals("abc", db.getStringValueByIndex(index(db, "s")));
		db.next();
		// disConnect keeps the open data set but resets the cursor, so next starts again at the
		// first row.
		db.disConnect();
		assertTrue(db.next());
		assertEquals("abc", db.getStringValueByIndex(index(db, "s")));
		// Reconnecting likewise resets the cursor while t1 stays selected.
		db.connect("c", write("again.json", DATA));
		assertTrue(db.next());
		assertEquals("abc", db.getStringValueByIndex(index(db, "s")));
	}

	@Test
	public void fieldMetadata() throws Exception {
		SeeyonDB db = connected();
		// With no data set open, both the field count and the field type are 0.
		assertEquals(0, db.getFieldTypeByIndex(1));
		assertEquals(0, db.getFieldCount());
		db.open("t1", 0);
		assertEquals(6, db.getFieldCount());
		assertEquals(1, db.getFieldTypeByIndex(1));
		JSONArray names = JSONArray.parseArray(db.getFieldNames(null));
		assertEquals(6, names.size());
		for (int i = 1; i <= 6; i++) {
			assertEquals(names.get(i - 1), db.getFieldNameByIndex(i));
		}
		// An index past the field count gives null.
		assertNull(db.getFieldNameByIndex(7));
		db.open("t3", 0);
		// A data set with no rows reports no fields.
		assertEquals(0, db.getFieldCount());
	}

	@Test
	public void readersGiveCurrentRowValues() throws Exception {
		SeeyonDB db = connected();
		db.open("t1", 0);
		db.next();
		assertEquals("5", db.getValueByIndex(index(db, "n"), 0));
		assertEquals("abc", db.getStringValueByIndex(index(db, "s")));
		assertEquals(5, db.getIntValueByIndex(index(db, "n")));
		assertEquals(5L, db.getLongValueByIndex(index(db, "n")));
		assertEquals(2.5, db.getDoubleValueByIndex(index(db, "f")), 0);
		assertTrue(db.getBooleanValueByIndex(index(db, "b")));
		// A numeric string is returned as that number by both date readers.
		assertEquals(1700000000000L, db.getDateValueByIndex(index(db, "d")));
		assertEquals(1700000000000L, db.getDateTimeValueByIndex(index(db, "d")));
		assertFalse(db.getIsNullByIndex(index(db, "s"), 0));
	}

	@Test
	public void readersFallBackOnUnparsableAndNullValues() throws Exception {
		SeeyonDB db = connected();
		db.open("t1", 0);
		db.next();
		int x = index(db, "x");
		// A JSON null counts as null, reads as a null string and as 0 for numbers.
		assertTrue(db.getIsNullByIndex(x, 0));
		assertNull(db.getStringValueByIndex(x));
		assertEquals(0, db.getLongValueByIndex(x));
		// The text 2.5 read as an int gives 0 rather than 2.
		assertEquals(0, db.getIntValueByIndex(index(db, "f")));
		db.next();
		// Second row: x, -, yes and the date text all fall back to 0 or false.
		assertEquals(0, db.getIntValueByIndex(index(db, "n")));
		assertEquals(0, db.getDoubleValueByIndex(index(db, "f")), 0);
		assertFalse(db.getBooleanValueByIndex(index(db, "b")));
		assertEquals(0, db.getDateValueByIndex(index(db, "d")));
		assertEquals(0, db.getDateTimeValueByIndex(index(db, "d")));
	}

	@Test
	public void readsBeforeFirstNextFallBack() throws Exception {
		SeeyonDB db = connected();
		db.open("t1", 0);
		int n = index(db, "n");
		// Before the first next there is no current row, so every reader returns its fallback and
		// the field counts as null.
		assertNull(db.getValueByIndex(n, 0));
		assertNull(db.getStringValueByIndex(n));
		assertEquals(0, db.getIntValueByIndex(n));
		assertFalse(db.getBooleanValueByIndex(index(db, "b")));
		assertTrue(db.getIsNullByIndex(n, 0));
	}

	@Test
	public void missingOrMalformedFilesFail() throws Exception {
		String missing = new File(folder.getRoot(), "none.json").getPath();
		String malformed = write("bad.json", "[{\"name\":");
		SeeyonDB db = new SeeyonDB();
		assertFalse(db.setConnFileName(missing));
		// A failed load leaves the update time at its initial 0.
		assertEquals(0, db.getLastUpdateTime());
		assertFalse(db.setConnFileName(malformed));
		assertFalse(db.connect("c", missing));
		assertFalse(db.connect("c", malformed));
		assertNull(SeeyonDB.getTableName("json", missing, null, null, 1, 10, null));
	}

	@Test
	public void getResultsByPageGivesFirstRowsAndTotal() throws Exception {
		SeeyonDB db = connected();
		db.open("t1", 0);
		// The last argument caps the rows in list while total counts all of them; a cap of 5 over
		// two rows returns both.
		JSONObject res = db.getResultsByPage("c", null, 1);
		assertEquals(2, res.getIntValue("total"));
		assertEquals(1, res.getJSONArray("list").size());
		assertEquals("abc", res.getJSONArray("list").getJSONObject(0).getString("s"));
		assertEquals(2, db.getResultsByPage("c", null, 5).getJSONArray("list").size());
	}

	@Test
	public void mainPrintsSampleRows() throws Exception {
		// Standard output is captured so the printed rows can be checked, and it is restored in
		// finally even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			// The path is relative, so the test depends on the working directory holding the
			// examples folder.
			SeeyonDB.main(new String[] { "examples/DATA.txt" });
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString("UTF-8");
		assertTrue(printed, printed.contains("name=Alice") && printed.contains("note=late") && printed.contains("name=Carol"));
	}
}
