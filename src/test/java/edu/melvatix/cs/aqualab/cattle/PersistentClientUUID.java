/*
 * Tests that the filesystem layer persists the client UUID: writing null clears it so a read
 * returns null, and a written UUID reads back equal to the original. setUp points the filesystem
 * at a valid root through Common and clears any stored ID. tearDown clears the ID again, so one
 * test's ID never carries over into another test.
 */
package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.filesystem.Filesystem;
import edu.melvatix.cs.aqualab.cattle.filesystem.FilesystemImpl;

import java.util.UUID;

import junit.framework.TestCase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PersistentClientUUID extends TestCase {

    Filesystem filesystem = FilesystemImpl.getInstance();
    private void clearClientUUID() {
        filesystem.writeClientUUID(null);
    }

    @Before
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        Common.setValidRoot(filesystem);
        clearClientUUID();
    }

    @After
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
        clearClientUUID();
    }

    @Test
    public void test_clearThenRead() {
        clearClientUUID();
        assertNull(filesystem.readClientUUID());
    }

    @Test
    public void test_writeThenRead() {
        UUID garbage = UUID.randomUUID();
        filesystem.writeClientUUID(garbage);
        UUID readGarbage = filesystem.readClientUUID();
        assertEquals(garbage, readGarbage);
    }


}
