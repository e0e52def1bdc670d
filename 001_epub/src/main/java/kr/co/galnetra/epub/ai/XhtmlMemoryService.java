package kr.co.galnetra.epub.ai;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.stream.Collectors;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class XhtmlMemoryService implements AutoCloseable {
	/**
	 * The one connection all methods share; it stays null until initIfNeeded opens it.
	 */
	private Connection conn;
	/**
	 * Passed to both the insert and the query embedding calls.
	 */
	private String modelName = "mxbai-embed-large"; // embedding model

	/**
	 * Synchronized so two threads cannot both see a null connection and open two; any later call
	 * returns at once.
	 */
	public synchronized void initIfNeeded() {
		if (conn != null)
			return; // already initialized
		try {
			String jdbcUrl = defaultJdbcUrl();
			// Loads the SQLite JDBC driver class; if it is absent this throws, and the catch below
			// wraps the error.
			Class.forName("org.sqlite.JDBC");
			// The folder must exist and be writable before the connection opens the file.
			ensureDbDir(jdbcUrl);
			conn = DriverManager.getConnection(jdbcUrl);
			// PRAGMA
			exec("PRAGMA foreign_keys=ON");
			// Waits up to 5000 ms on a locked database instead of failing at once.
			exec("PRAGMA busy_timeout=5000");
			exec("PRAGMA synchronous=NORMAL");
			// Setting journal_mode returns the mode actually in force, so the log shows whether
			// WAL was accepted.
			String mode = scalar("PRAGMA journal_mode=WAL");
			System.out.println("[DB] journal_mode \u2192 " + mode);
			// version / compile options (FTS5)
			System.out.println("[DB] sqlite_version = " + scalar("select sqlite_version()"));
			// The build options are only logged, for example to see whether FTS5 is compiled in,
			// which the schema step needs.
			try (var st = conn.createStatement(); var rs = st.executeQuery("PRAGMA compile_options")) {
				StringBuilder sb = new StringBuilder();
				while (rs.next())
					sb.append(rs.getString(1)).append(", ");
				System.out.println("[DB] compile_options = " + sb);
			}
			createSchemaIfAbsent();
		} catch (Throwable e) {
			StringBuilder sb = new StringBuilder("Init DB failed: ").append(e);
			for (Throwable c = e.getCause(); c != null; c = c.getCause()) {
				sb.append(" | cause: ").append(c);
			}
			System.err.println(sb);
			throw new RuntimeException(sb.toString(), e);
		}
	}

	/**
	 * Builds an absolute path under the user's home, e.g. home /home/u gives
	 * jdbc:sqlite:/home/u/.goms/gomsbook.db.
	 */
	private static String defaultJdbcUrl() {
		String home = System.getProperty("user.home");
		Path p = Paths.get(home, ".goms", "gomsbook.db");
		return "jdbc:sqlite:" + p.toAbsolutePath();
	}

	/**
	 * Returns the first column of the first row as text, or null when the query yields no row.
	 */
	private String scalar(String sql) throws SQLException {
		try (var st = conn.createStatement(); var rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Rejects non-SQLite URLs and blank or in-memory paths, creates missing parent folders, and
	 * throws IOException when the parent is not writable.
	 */
	private void ensureDbDir(String jdbcUrl) throws IOException {
		if (!jdbcUrl.startsWith("jdbc:sqlite:")) {
			throw new IllegalArgumentException("Invalid SQLite JDBC URL: " + jdbcUrl);
		}
		String path = jdbcUrl.substring("jdbc:sqlite:".length());
		if (path.isBlank() || path.startsWith(":memory:")) {
			throw new IllegalArgumentException("WAL/\ud30c\uc77c IO\ub97c \uc4f0\ub824\uba74 \ud30c\uc77c \uae30\ubc18 \uc808\ub300 \uacbd\ub85c\uac00 \ud544\uc694\ud569\ub2c8\ub2e4. url=" + jdbcUrl);
		}
		Path p = Paths.get(path).toAbsolutePath();
		Path parent = p.getParent();
		if (parent != null && !Files.exists(parent))
			Files.createDirectories(parent);
		if (parent != null && !Files.isWritable(parent))
			throw new IOException("DB \uc0c1\uc704 \ud3f4\ub354\uc5d0 \uc4f0\uae30 \uad8c\ud55c\uc774 \uc5c6\uc2b5\ub2c8\ub2e4: " + parent);
	}

	private void exec(String sql) throws SQLException {
		try (var st = conn.createStatement()) {
			st.execute(sql);
		}
	}

	/**
	 * Every statement uses IF NOT EXISTS, so a repeated startup leaves existing tables and data in
	 * place.
	 */
	private void createSchemaIfAbsent() throws SQLException {
		// snippet table (+ vector BLOB)
		conn.createStatement().execute("""
				    CREATE TABLE IF NOT EXISTS xhtml_snippets (
				      id INTEGER PRIMARY KEY AUTOINCREMENT,
				      file_path TEXT NOT NULL,
				      anchor TEXT,
				      text TEXT NOT NULL,
				      vec BLOB NOT NULL,
				      dim INTEGER NOT NULL,
				      created_at DATETIME DEFAULT CURRENT_TIMESTAMP
				    );
				""");

		// FTS5 virtual table backed by xhtml_snippets
		conn.createStatement().execute("""
				    CREATE VIRTUAL TABLE IF NOT EXISTS xhtml_snippets_fts
				    USING fts5(text, content='xhtml_snippets', content_rowid='id');
				""");

		// triggers keeping the FTS index in sync with the snippet table
		conn.createStatement().execute("""
				    CREATE TRIGGER IF NOT EXISTS xhtml_snippets_ai AFTER INSERT ON xhtml_snippets BEGIN
				      INSERT INTO xhtml_snippets_fts(rowid, text) VALUES (new.id, new.text);
				    END;
				""");
		// An external-content FTS5 table drops an entry when the special 'delete' command row is
		// inserted with the old id and text.
		conn.createStatement().execute("""
				    CREATE TRIGGER IF NOT EXISTS xhtml_snippets_ad AFTER DELETE ON xhtml_snippets BEGIN
				      INSERT INTO xhtml_snippets_fts(xhtml_snippets_fts, rowid, text) VALUES('delete', old.id, old.text);
				    END;
				""");
		// An update removes the old index entry and then adds the new text, so edited snippets
		// stay searchable by their current wording.
		conn.createStatement().execute("""
				    CREATE TRIGGER IF NOT EXISTS xhtml_snippets_au AFTER UPDATE ON xhtml_snippets BEGIN
				      INSERT INTO xhtml_snippets_fts(xhtml_snippets_fts, rowid, text) VALUES('delete', old.id, old.text);
				      INSERT INTO xhtml_snippets_fts(rowid, text) VALUES (new.id, new.text);
				    END;
				""");

		// file state table
		conn.createStatement().execute("""
				    CREATE TABLE IF NOT EXISTS xhtml_file_state (
				      file_path TEXT PRIMARY KEY,
				      sha1 TEXT NOT NULL,
				      updated_at DATETIME DEFAULT CURRENT_TIMESTAMP
				    );
				""");
		// Index on sha1 supports lookups by hash value.
		conn.createStatement()
				.execute("    CREATE INDEX IF NOT EXISTS idx_file_state_sha ON xhtml_file_state(sha1);\n");
	}

	/** Creates the embedding and stores the snippet (the FTS trigger syncs the text). */
	public long addSnippet(String text, String filePath, String anchor) throws Exception {
		// The embedding is computed before the insert, so a failed embedding call writes nothing.
		check();
		float[] vec = OllamaClient.embedding(modelName, text);
		try (PreparedStatement ps = conn.prepareStatement(
				"INSERT INTO xhtml_snippets(file_path, anchor, text, vec, dim) VALUES(?,?,?,?,?)",
				Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, filePath);
			ps.setString(2, anchor);
			ps.setString(3, text);
			// Stored as little-endian 4-byte floats, with the count saved in dim so blobToFloats
			// can read them back.
			ps.setBytes(4, floatsToBlob(vec));
			ps.setInt(5, vec.length);
			ps.executeUpdate();
			try (ResultSet rs = ps.getGeneratedKeys()) {
				// Returns the new row id, or -1 when the driver gives no generated key.
				return rs.next() ? rs.getLong(1) : -1;
			}
		}
	}

	/**
	 * Read-only view of one hit; score is the dot product computed during the search.
	 */
	public static class Result {
		public final long id;
		public final String filePath;
		public final String anchor;
		public final String text;
		public final float score;

		public Result(long id, String fp, String an, String tx, float s) {
			this.id = id;
			this.filePath = fp;
			this.anchor = an;
			this.text = tx;
			this.score = s;
		}

		@Override
		public String toString() {
			// Prints the score to four decimals, then path#anchor, then the text on the next line;
			// a null anchor prints as empty.
			return "score=%.4f | %s#%s%n%s".formatted(score, filePath, anchor == null ? "" : anchor, text);
		}
	}

	/** Two-stage search: FTS candidates, then exact scoring by embedding similarity. */
	public java.util.List<Result> searchSimilarFts(String query, int prefilterN, int topK) throws Exception {
		check();
		float[] q = OllamaClient.embedding(modelName, query);
		// Scales the query to unit length; stored vectors are scored as read.
		q = normalize(q);

		// 1) candidate rowids from the FTS match
		java.util.List<Long> cand = new java.util.ArrayList<>();
		try (PreparedStatement ps = conn.prepareStatement("""
				    SELECT rowid FROM xhtml_snippets_fts
				    WHERE xhtml_snippets_fts MATCH ?
				    LIMIT ?
				""")) {
			// The cleaned query joins its words with AND, so a candidate must contain every word.
			ps.setString(1, normalizeFtsQuery(query));
			// The candidate cap is at least three times topK, e.g. prefilterN 20 and topK 10 give
			// LIMIT 30.
			ps.setInt(2, Math.max(prefilterN, topK * 3));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next())
					cand.add(rs.getLong(1));
			}
		}

		// 2) fallback: no match, take the most recent snippets
		if (cand.isEmpty()) {
			// When the text match finds nothing, the newest rows by created_at are ranked instead,
			// so a query sharing no words still returns results.
			try (PreparedStatement ps = conn.prepareStatement("""
					    SELECT id FROM xhtml_snippets ORDER BY created_at DESC LIMIT ?
					""")) {
				ps.setInt(1, Math.max(prefilterN, topK * 3));
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next())
						cand.add(rs.getLong(1));
				}
			}
		}

		// Reached when both lookups return no ids.
		if (cand.isEmpty())
			return java.util.List.of();

		// 3) load the candidate rows and score them
		String in = cand.stream().map(id -> "?").collect(Collectors.joining(","));
		// Keyed by id, so each snippet appears once in the ranking.
		java.util.Map<Long, Item> map = new java.util.HashMap<>();
		try (PreparedStatement ps = conn.prepareStatement("""
				SELECT id, file_path, anchor, text, vec, dim
				FROM xhtml_snippets WHERE id IN (%s)""".formatted(in))) {
			int i = 1;
			for (Long id : cand)
				ps.setLong(i++, id);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					long id = rs.getLong("id");
					String file = rs.getString("file_path");
					String anchor = rs.getString("anchor");
					String txt = rs.getString("text");
					byte[] blob = rs.getBytes("vec");
					int dim = rs.getInt("dim");
					// Reads dim floats back from the blob and scores them against the unit query.
					float[] v = blobToFloats(blob, dim);
					float score = dot(q, v);
					map.put(id, new Item(id, file, anchor, txt, score));
				}
			}
		}

		// Sorts by descending score and keeps at most topK entries.
		return map.values().stream().sorted((a, b) -> Float.compare(b.score, a.score)).limit(topK)
				.map(i -> new Result(i.id, i.filePath, i.anchor, i.text, i.score)).collect(Collectors.toList());
	}

	// FTS5 query: strip special characters and join the words with AND
	private static String normalizeFtsQuery(String q) {
		// Turns anything that is not a letter, digit or whitespace into a space, e.g. "foo-bar?"
		// becomes "foo AND bar".
		String s = q.replaceAll("[^\\p{L}\\p{N}\\s]", " ");
		s = s.trim();
		// Input made only of symbols or blanks yields "*".
		if (s.isEmpty())
			return "*";
		return String.join(" AND ", s.split("\\s+"));
	}

	/**
	 * Guard called by every public data method before it touches the connection.
	 */
	private void check() {
		if (conn == null)
			throw new IllegalStateException("XhtmlMemoryService not initialized. Call initIfNeeded().");
	}

	// ===== helpers
	private static byte[] floatsToBlob(float[] v) {
		// Four bytes per float in little-endian order, matching blobToFloats.
		var bb = ByteBuffer.allocate(v.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (float x : v)
			bb.putFloat(x);
		return bb.array();
	}

	private static float[] blobToFloats(byte[] b, int dim) {
		int need = dim * 4;
		// The blob must hold at least dim floats; any extra trailing bytes are ignored.
		if (b == null || b.length < need) {
			throw new IllegalStateException("Invalid vector blob length: need=" + need + ", got="
					+ (b == null ? 0 : b.length));
		}
		FloatBuffer fb = ByteBuffer.wrap(b, 0, need).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
		float[] out = new float[dim];
		fb.get(out);
		return out;
	}

	private static float dot(float[] a, float[] b) {
		// Loops over the length of a, so b must be at least as long.
		float s = 0f;
		for (int i = 0; i < a.length; i++)
			s += a[i] * b[i];
		return s;
	}

	@Override
	public void close() {
		// Closes an open connection and swallows errors; conn is not reset, so a later
		// initIfNeeded returns early.
		try {
			if (conn != null && !conn.isClosed())
				conn.close();
		} catch (Exception ignore) {
		}
	}

	/**
	 * Mutable holder used inside the search before conversion to Result.
	 */
	private static class Item {
		long id;
		String filePath;
		String anchor;
		String text;
		float score;

		Item(long i, String fp, String an, String tx, float s) {
			id = i;
			filePath = fp;
			anchor = an;
			text = tx;
			score = s;
		}
	}

	/** Deletes all stored snippets of the given file. */
	public void deleteSnippetsByFile(String filePath) {
		check();
		// The delete trigger removes the matching full-text entries as well; an SQLException is
		// rethrown unchecked.
		try (PreparedStatement ps = conn.prepareStatement("DELETE FROM xhtml_snippets WHERE file_path = ?")) {
			ps.setString(1, filePath);
			ps.executeUpdate(); // FTS index follows via the delete trigger
		} catch (SQLException e) {
			throw new RuntimeException("deleteSnippetsByFile \uc2e4\ud328: " + e.getMessage(), e);
		}
	}

	/** Returns the stored SHA1 of the file, or null if none. */
	public String getStoredSha1(String filePath) {
		check();
		try (PreparedStatement ps = conn.prepareStatement("SELECT sha1 FROM xhtml_file_state WHERE file_path = ?")) {
			ps.setString(1, filePath);
			try (ResultSet rs = ps.executeQuery()) {
				// Null when the path has no row.
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			throw new RuntimeException("getStoredSha1 \uc2e4\ud328: " + e.getMessage(), e);
		}
	}

	/** Inserts or updates the file state. */
	public void upsertFileSha1(String filePath, String sha1) {
		check();
		// Inserts the path, or for an existing path replaces the hash and refreshes updated_at, so
		// each path keeps one row.
		final String sql = """
				    INSERT INTO xhtml_file_state(file_path, sha1, updated_at)
				    VALUES(?, ?, CURRENT_TIMESTAMP)
				    ON CONFLICT(file_path) DO UPDATE SET sha1=excluded.sha1, updated_at=CURRENT_TIMESTAMP
				""";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, filePath);
			ps.setString(2, sha1);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new RuntimeException("upsertFileSha1 \uc2e4\ud328: " + e.getMessage(), e);
		}
	}

	/**
	 * Sums squares in double precision and scales to unit length, e.g. (3,4) becomes (0.6,0.8); a
	 * zero vector comes back as the same array.
	 */
	private static float[] normalize(float[] v) {
		double ss = 0.0;
		for (float x : v)
			ss += (double) x * x;
		double norm = Math.sqrt(ss);
		if (norm == 0.0)
			return v;
		float inv = (float) (1.0 / norm);
		float[] out = new float[v.length];
		for (int i = 0; i < v.length; i++)
			out[i] = v[i] * inv;
		return out;
	}

}
