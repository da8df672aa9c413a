/*
 * Exercises the static helpers in HNKUtils. It round-trips AES text with a key and checks that the
 * cipher text is a single line, round-trips NumberEncoder codes and checks that plain or altered
 * text is rejected, zips a directory tree and unzips it again, and deletes a folder recursively.
 * The zip and delete tests build real files under a JUnit temporary folder, which is removed after
 * each test.
 */
package net.quarino.kream.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HNKUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aesRoundTripSurvivesLineWiseReading() throws Exception {
		// Line breaks and non-ASCII text together show that both survive the UTF round trip.
		String xml = "<layout>\n  <widget name=\"clock\">한글</widget>\n</layout>";
		String enc = HNKUtils.AES_Encode("project-key", xml);
		// The encoded form has no line break, so it fits on a single line of a project file.
		assertFalse(enc.contains("\n"));
		assertNotEquals(xml, enc);
		// the project reader adds "\n" after every line it reads
		assertEquals(xml, HNKUtils.AES_Decode("project-key", enc + "\n"));
	}

	@Test
	public void aesDecodeWithAnotherKeyFails() throws Exception {
		String enc = HNKUtils.AES_Encode("project-key", "secret text");
		// Either outcome passes: an exception from decoding, or a result that differs from the
		// plain text; only getting the plain text back fails the test.
		try {
			// a wrong key usually breaks the padding, and otherwise gives other text
			assertNotEquals("secret text", HNKUtils.AES_Decode("other-key", enc));
		} catch (Exception expected) {
		}
	}

	@Test
	public void numberEncoderRoundTripAndRejectsPlainText() {
		// The samples include 0, small and mid values and Integer.MAX_VALUE, so the range ends are
		// covered.
		for (int n : new int[] { 0, 7, 31, 32, 12345, Integer.MAX_VALUE }) {
			String code = HNKUtils.NumberEncoder.encode(n);
			assertEquals(n, HNKUtils.NumberEncoder.decode(code));
			// The decode must trim spaces and ignore letter case, since the padded lower-case form
			// gives the same number.
			assertEquals(n, HNKUtils.NumberEncoder.decode(" " + code.toLowerCase() + " "));
		}
		// Any rejected input comes back as a negative number, not as an exception: a word, plain
		// digits and the empty string all do.
		assertTrue(HNKUtils.NumberEncoder.decode("love") < 0);
		assertTrue(HNKUtils.NumberEncoder.decode("12345") < 0);
		assertTrue(HNKUtils.NumberEncoder.decode("") < 0);
		// one wrong character is not another theme's code
		String code = HNKUtils.NumberEncoder.encode(12345);
		// Swaps the first character for a different letter: 'B' when it was 'A', otherwise 'A', so
		// the code always changes.
		String changed = (code.charAt(0) == 'A' ? "B" : "A") + code.substring(1);
		assertTrue(HNKUtils.NumberEncoder.decode(changed) < 0);
	}

	@Test
	public void zipDirectoryAndUnzipRoundTrip() throws Exception {
		File dir = tmp.newFolder("project");
		Files.write(new File(dir, "preview.jpg").toPath(), new byte[] { 1, 2, 3 });
		new File(dir, "res/fonts").mkdirs();
		Files.write(new File(dir, "res/fonts/a.ttf").toPath(), "font".getBytes("UTF-8"));
		File zip = new File(tmp.getRoot(), "project.zip");

		// Zips the contents of dir into a file that lies outside it.
		HNKUtils.zipDirectory(dir, zip);

		List<String> names = new ArrayList<String>();
		try (ZipFile zf = new ZipFile(zip)) {
			for (ZipEntry e : Collections.list(zf.entries())) names.add(e.getName());
		}
		// Entry names are relative to dir and have no "project/" prefix; nested files keep their
		// sub-path with forward slashes.
		assertTrue(names.toString(), names.contains("preview.jpg"));
		assertTrue(names.toString(), names.contains("res/fonts/a.ttf"));

		File out = tmp.newFolder("out");
		// The target folder is given with a trailing slash, and entries are written under it with
		// their relative paths.
		HNKUtils.unzip(zip.getPath(), out.getPath() + "/");
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(out, "preview.jpg").toPath()));
		assertEquals("font", new String(Files.readAllBytes(new File(out, "res/fonts/a.ttf").toPath()), "UTF-8"));
	}

	@Test
	public void deleteRemovesAFolderWithAllItHolds() throws Exception {
		File dir = tmp.newFolder("locker");
		new File(dir, "a/b").mkdirs();
		Files.write(new File(dir, "a/b/c.txt").toPath(), new byte[] { 9 });
		Files.write(new File(dir, "top.txt").toPath(), new byte[] { 9 });

		HNKUtils.delete(dir);
		assertFalse(dir.exists());
		// Deleting a path that no longer exists must not throw.
		HNKUtils.delete(dir); // missing: nothing happens
	}
}
