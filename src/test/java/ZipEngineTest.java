import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The zip writers (ZipWriter for packing and the ZipMe engine,
 * DeflateZipWriter for the other engine) and the two readers (ZipArchive, ZipReader), over
 * MicroEmulator's own FileConnection.
 */
public class ZipEngineTest {
	static File root;
	/**
	 * Insertion order matters: empty.txt, dir/small.txt, dir/big.bin, one.txt; assertReadsBack
	 * expects entry 2 of every listing to be dir/big.bin.
	 */
	static final Map<String, byte[]> CONTENT = new LinkedHashMap<String, byte[]>();
	static final Map<String, String> EXPECTED = new LinkedHashMap<String, String>();

	@BeforeClass
	public static void fileSystem() throws Exception {
		root = Files.createTempDirectory("fs").toFile();
		new File(root, "root1").mkdirs();
		Map<String, String> props = new HashMap<String, String>();
		props.put("fsRoot", root.getPath());
		new org.microemu.cldc.file.FileSystem().registerImplementation(props);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 300; i++) {
			// The 300 lines cycle through only 17 numbers, so the text deflates well.
			text.append("line ").append(i % 17).append(" of some text\n");
		}
		// over 64 KiB, half random and half repeating, so the headers leave the writers' buffers
		byte[] big = new byte[200000];
		// The fixed seed makes every run produce the same bytes.
		new Random(7).nextBytes(big);
		for (int i = 100000; i < big.length; i++) {
			// From index 100000 on, a byte whose i % 251 is below 120 becomes one of the letters
			// 'a' to 'g'. Otherwise it repeats the byte 99990 places back. For example, i = 100120
			// has i % 251 = 222, so it copies big[130].
			big[i] = (byte) (i % 251 < 120 ? 'a' + i % 7 : big[i - 99990]);
		}
		CONTENT.put("empty.txt", new byte[0]);
		CONTENT.put("dir/small.txt", text.toString().getBytes("UTF-8"));
		CONTENT.put("dir/big.bin", big);
		CONTENT.put("one.txt", new byte[] { 'x' });
		for (Map.Entry<String, byte[]> e : CONTENT.entrySet()) {
			// Contents are kept as ISO-8859-1 strings, so map equality compares bytes exactly.
			EXPECTED.put(e.getKey(), s(e.getValue()));
		}
	}

	static File file(String name) {
		return new File(root, "root1/" + name);
	}

	static String url(String name) {
		return "file:///root1/" + name;
	}

	@Test
	public void zipWriterArchivesReadBackEverywhere() throws Exception {
		// Runs with method 0 and then method 8, the zip codes for stored and deflated entries.
		for (int method = 0; method <= 8; method += 8) {
			ZipWriter writer = new ZipWriter(url("w" + method + ".zip"));
			writer.setMethod(method);
			writer.setLevel(9);
			for (Map.Entry<String, byte[]> e : CONTENT.entrySet()) {
				writer.putEntry(e.getKey());
				writer.write(e.getValue());
			}
			writer.close();
			assertReadsBack("w" + method + ".zip");
		}
	}

	/** Levels 1 to 4 on repetitive text, where a block fills up with matches alone. */
	@Test
	public void zipWriterFastLevelsReadBack() throws Exception {
		StringBuffer text = new StringBuffer();
		Random r = new Random(3);
		// Concatenates 60000 tokens drawn from three short strings, about 140 KB with only a few
		// distinct patterns.
		for (int i = 0; i < 60000; i++) {
			text.append(new String[] { "ab", "cde", "fg" }[r.nextInt(3)]);
		}
		byte[] data = text.toString().getBytes("UTF-8");
		for (int level = 1; level <= 4; level++) {
			ZipWriter writer = new ZipWriter(url("l" + level + ".zip"));
			writer.setMethod(8);
			writer.setLevel(level);
			writer.putEntry("t.txt");
			writer.write(data);
			writer.close();
			// Only java.util.zip checks these archives; each level writes its own file.
			ZipFile z = new ZipFile(file("l" + level + ".zip"));
			assertEquals(s(data), s(readAll(z.getInputStream(z.getEntry("t.txt")))));
			z.close();
		}
	}

	/** The deflater's counts: input taken in and output given out; a sync flush at level 0 ends. */
	@Test
	public void deflaterCountsAndSyncFlush() throws Exception {
		byte[] data = CONTENT.get("dir/small.txt");
		ZlibDeflater deflater = new ZlibDeflater(0, true);
		deflater.setLevel(9);
		deflater.setInput(data, 0, data.length);
		deflater.finish();
		// The output buffer is as large as the input, and the loop relies on level 9 output of
		// this repetitive text fitting in it.
		byte[] out = new byte[data.length];
		int n = 0;
		while (!deflater.finished()) {
			n += deflater.deflate(out, n, out.length - n);
		}
		assertEquals(data.length, deflater.getTotalIn());
		assertEquals(n, deflater.getTotalOut());

		deflater = new ZlibDeflater(0, true);
		deflater.setInput(data, 0, 100);
		deflater.requestSync();
		n = deflater.deflate(out, 0, out.length);
		assertEquals(1 + 4 + 100, n); // one stored block: header byte, LEN and NLEN, the data
		// A nowrap Inflater takes a bare deflate stream, with no zlib header or checksum. It
		// returns the 100 bytes even though no final block follows.
		Inflater inflater = new Inflater(true);
		inflater.setInput(out, 0, n);
		byte[] back = new byte[200];
		assertEquals(100, inflater.inflate(back));
		assertEquals(s(Arrays.copyOf(data, 100)), s(Arrays.copyOf(back, 100)));
	}

	/** The inflating stream over a file: a zlib stream with its header, then a cut-off raw one. */
	@Test(timeout = 20000)
	public void inflatingStreamReadsHeaderAndStopsAtEnd() throws Exception {
		byte[] data = CONTENT.get("dir/big.bin");
		ByteArrayOutputStream zlib = new ByteArrayOutputStream();
		DeflaterOutputStream out = new DeflaterOutputStream(zlib);
		out.write(data);
		out.close();
		Files.write(file("s.z").toPath(), zlib.toByteArray());
		// DeflaterOutputStream's default Deflater writes a zlib header and trailer, which
		// ZlibInflater(false) must read past.
		assertEquals(s(data), s(readAll(new FileBufferedInputStream(url("s.z"), new ZlibInflater(false), 4096))));

		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		out = new DeflaterOutputStream(raw, new Deflater(9, true));
		out.write(data);
		out.close();
		// Only the first half of the raw stream is kept, so the end-of-stream block is missing.
		Files.write(file("cut.raw").toPath(), Arrays.copyOf(raw.toByteArray(), raw.size() / 2));
		try {
			// Reading must end in an IOException; the 20-second timeout fails the test if it loops
			// instead.
			readAll(new FileBufferedInputStream(url("cut.raw"), new ZlibInflater(true), 4096));
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void deflateZipWriterArchivesReadBackEverywhere() throws Exception {
		DeflateZipWriter writer = new DeflateZipWriter(url("d.zip"));
		for (Map.Entry<String, byte[]> e : CONTENT.entrySet()) {
			writer.openEntry(e.getKey());
			writer.write(e.getValue());
			writer.closeEntry();
		}
		writer.finish();
		assertReadsBack("d.zip");
	}

	/** Stored entries and deflated ones with data descriptors, then copied raw by both writers. */
	@Test
	public void javaZipsReadAndCopyRaw() throws Exception {
		writeJavaZip("j.zip");
		assertReadsBack("j.zip");

		ZipReader reader = new ZipReader(url("j.zip"));
		ZipWriter copy = new ZipWriter(url("c1.zip"));
		FileEntry fe;
		while ((fe = reader.nextEntry()) != null) {
			copy.putRawEntry(fe, reader);
		}
		copy.close();
		reader.close();
		assertReadsBack("c1.zip");

		ZipArchive zip = new ZipArchive(url("j.zip"));
		DeflateZipWriter copy2 = new DeflateZipWriter(url("c2.zip"));
		// Starts at index 1; the archive's entries sit from there on, as assertReadsBack also
		// assumes.
		for (int k = 1; k < zip.entries.size(); k++) {
			copy2.addRawEntry((PathText) zip.entries.elementAt(k), zip);
		}
		copy2.finish();
		zip.release();
		assertReadsBack("c2.zip");
	}

	/** A name the platform charset re-encodes (GBK bytes on a UTF-8 host) keeps the copy valid. */
	@Test
	public void rawCopyOfReencodedNameStaysValid() throws Exception {
		// GBK gives the two Chinese characters a byte form different from UTF-8.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file("g.zip")), Charset.forName("GBK"));
		out.putNextEntry(new ZipEntry("\u4e2d\u6587.txt"));
		out.write(new byte[] { 'h', 'i' });
		out.putNextEntry(new ZipEntry("b.txt"));
		// b.txt is left empty, so the copies must also carry a zero-length entry after the
		// re-encoded one.
		out.close();
		ZipReader reader = new ZipReader(url("g.zip"));
		ZipWriter copy = new ZipWriter(url("g1.zip"));
		FileEntry fe;
		while ((fe = reader.nextEntry()) != null) {
			copy.putRawEntry(fe, reader);
		}
		copy.close();
		reader.close();
		ZipArchive zip = new ZipArchive(url("g.zip"));
		DeflateZipWriter copy2 = new DeflateZipWriter(url("g2.zip"));
		for (int k = 1; k < zip.entries.size(); k++) {
			copy2.addRawEntry((PathText) zip.entries.elementAt(k), zip);
		}
		copy2.finish();
		for (String name : new String[] { "g1.zip", "g2.zip" }) {
			// ISO-8859-1 decodes any name bytes without error, so the first entry is found by its
			// position, not by its name.
			ZipFile z = new ZipFile(file(name), Charset.forName("ISO-8859-1"));
			assertEquals("hi", s(readAll(z.getInputStream(z.entries().nextElement()))));
			assertNotNull(z.getEntry("b.txt"));
			z.close();
		}
	}

	/** What loadArchive catches (IOException) for a cut-off archive, with either engine. */
	@Test
	public void damagedArchiveGivesIOException() throws Exception {
		writeJavaZip("cut.zip");
		byte[] whole = Files.readAllBytes(file("cut.zip").toPath());
		FileOutputStream cut = new FileOutputStream(file("cut.zip"));
		// Keeping half the bytes drops the central directory at the end of the file.
		cut.write(whole, 0, whole.length / 2);
		cut.close();
		try {
			ZipArchive.readEntries(url("cut.zip"));
			fail();
		} catch (IOException expected) {
		}
		try {
			ZipReader.readEntries(url("cut.zip"));
			fail();
		} catch (IOException expected) {
		}
	}

	static void writeJavaZip(String name) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file(name)));
		int i = 0;
		for (Map.Entry<String, byte[]> e : CONTENT.entrySet()) {
			ZipEntry ze = new ZipEntry(e.getKey());
			// Entries 0 and 2 (empty.txt and dir/big.bin) are stored, and entries 1 and 3 are
			// deflated.
			if (i++ % 2 == 0) {
				CRC32 crc = new CRC32();
				crc.update(e.getValue());
				// ZipOutputStream needs the size and CRC of a stored entry before its data. The
				// deflated entries get data descriptors after their data instead.
				ze.setMethod(ZipEntry.STORED);
				ze.setSize(e.getValue().length);
				ze.setCrc(crc.getValue());
			}
			out.putNextEntry(ze);
			out.write(e.getValue());
		}
		out.close();
	}

	static void assertReadsBack(String name) throws Exception {
		// ZipFile reads the central directory, while the ZipInputStream below walks the local
		// headers in order, so both header sets are checked.
		assertEquals(EXPECTED, readZipFile(file(name)));
		Map<String, String> seq = new LinkedHashMap<String, String>();
		ZipInputStream in = new ZipInputStream(Files.newInputStream(file(name).toPath()));
		ZipEntry ze;
		while ((ze = in.getNextEntry()) != null) {
			seq.put(ze.getName(), s(readAll(in)));
		}
		assertEquals(EXPECTED, seq);

		ZipArchive zip = new ZipArchive(url(name));
		Map<String, String> viaArchive = new LinkedHashMap<String, String>();
		Vector entries = zip.entries;
		// Index 0 is skipped; the four file entries are taken from index 1 on.
		for (int i = 1; i < entries.size(); i++) {
			PathText e = (PathText) entries.elementAt(i);
			viaArchive.put(e.path, s(zip.readEntryData(e)));
		}
		zip.release();
		assertEquals(EXPECTED, viaArchive);

		ZipReader reader = new ZipReader(url(name));
		Map<String, String> viaReader = new LinkedHashMap<String, String>();
		FileEntry fe;
		while ((fe = reader.nextEntry()) != null) {
			// the small entry is skipped unread, to check that the next header is still found
			viaReader.put(fe.path, s(fe.path.endsWith("small.txt") ? CONTENT.get(fe.path) : reader.readData()));
		}
		reader.close();
		assertEquals(EXPECTED, viaReader);

		// The static listings from both readers must report the same count, order, uncompressed
		// size and compressed size.
		ZipResource[][] listings = { ZipArchive.readEntries(url(name)), ZipReader.readEntries(url(name)) };
		for (ZipResource[] list : listings) {
			assertEquals(CONTENT.size(), list.length);
			assertEquals("dir/big.bin", list[2].name);
			assertEquals(200000, list[2].size);
			// The compressed size is checked against the value java.util.zip reads from the
			// central directory.
			assertEquals(zipFileEntry(name, "dir/big.bin").getCompressedSize(), list[2].compressedSize);
		}
	}

	static ZipEntry zipFileEntry(String zip, String entry) throws IOException {
		ZipFile z = new ZipFile(file(zip));
		ZipEntry e = z.getEntry(entry);
		// The ZipEntry keeps its fields after the ZipFile is closed, so callers can still read
		// getCompressedSize.
		z.close();
		return e;
	}

	static Map<String, String> readZipFile(File f) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		ZipFile z = new ZipFile(f);
		for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements();) {
			ZipEntry e = en.nextElement();
			m.put(e.getName(), s(readAll(z.getInputStream(e))));
		}
		z.close();
		return m;
	}

	static String s(byte[] b) throws IOException {
		// ISO-8859-1 maps each byte to exactly one char, so equal strings mean equal bytes.
		return new String(b, "ISO-8859-1");
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		// The loop stops when read returns -1 at end of stream; with a non-empty buffer, a
		// blocking read never returns 0.
		while ((n = in.read(buf)) > 0) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}
}
