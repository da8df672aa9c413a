/*
 * Checks FileChunkManager's pack format through its public calls: genTMFFile packs a folder into
 * one file, decodeTMF reads that file back as a TMDirectory tree, and addFile merges a folder into
 * the tree. Both tests build their inputs in a JUnit TemporaryFolder, which is emptied after each
 * test.
 */
package net.quarino.kream.filechunk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.quarino.kream.filechunk.FileChunkManager.TMDirectory;

public class FileChunkManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void packingAMissingFolderFails() throws Exception {
		try {
			// The source path names a folder that was never created; any exception from genTMFFile
			// counts as the expected outcome, and a normal return reaches fail.
			new FileChunkManager("sign").genTMFFile(new File(tmp.getRoot(), "gone").getPath(), tmp.newFile("out.mlk").getPath());
			fail("packing reported success");
		} catch (Exception expected) {
		}
	}

	@Test
	public void filesAddedToADecodedPackKeepTheirFoldersAndBytes() throws Exception {
		File src = tmp.newFolder("src");
		Files.write(new File(src, "layout.xml").toPath(), "<locker/>".getBytes());
		File pack = tmp.newFile("project.mlk");
		FileChunkManager fcm = new FileChunkManager("sign");
		fcm.genTMFFile(src.getPath(), pack.getPath());
		TMDirectory root = fcm.decodeTMF(pack.getPath());

		File add = tmp.newFolder("add");
		File deep = new File(add, "images/icons");
		deep.mkdirs();
		Files.write(new File(deep, "a.png").toPath(), "icon bytes".getBytes());
		// addFile takes the contents of add rather than add itself, so its subfolder images/icons
		// becomes a path directly under the decoded root.
		assertTrue(root.addFile(add));

		assertArrayEquals("icon bytes".getBytes(), root.getFileByName("images/icons/a.png").getByte());
		// The same entry is found with backslashes, so getFileByName accepts either separator.
		assertArrayEquals("icon bytes".getBytes(), root.getFileByName("images\\icons\\a.png").getByte());
		// a folder whose name is taken is refused, not half added
		assertFalse(root.addFile(add));
		// A fresh decodeTMF of the same pack path still finds the added file, so the addition
		// reaches the pack file and not only the tree in memory.
		assertArrayEquals("icon bytes".getBytes(), fcm.decodeTMF(pack.getPath()).getFileByName("images/icons/a.png").getByte());
	}
}
