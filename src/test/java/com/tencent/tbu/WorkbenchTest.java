/*
 * Drives the connection service over a real loopback socket. The test opens a server on a free
 * port, starts TBUIntentService with that port as an extra, and waits for the app to connect back.
 * Each command and each answer is framed as a 4-byte little-endian length followed by that many
 * UTF-8 bytes, with fields split by semicolons. "0" means success and answers starting "1;" mean
 * failure. Setup and teardown share the socket, its input stream and a temp folder, and teardown
 * clears the manager's static instance so the next test gets a new link.
 */
package com.tencent.tbu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.TORVOZO.AppHost;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The test plays the workbench: it listens on this machine's loopback and sends commands. */
public class WorkbenchTest extends AppHost {
    private Socket device;
    private DataInputStream answers;
    private File dir;

    @Before
    public void connect() throws IOException {
        // A fresh temp folder per test means listings hold only the entries the test itself
        // creates.
        dir = Files.createTempDirectory("workbench").toFile();
        // Port 0 lets the OS pick a free port, the backlog of 1 allows one pending connection, and
        // loopback keeps the link on this machine; the server closes after accept while the
        // accepted socket stays open.
        try (ServerSocket workbench = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Without the 10-second timeouts, a service that never connects or never answers would
            // hang the test instead of failing it.
            workbench.setSoTimeout(10000);
            Intent start = new Intent().putExtra("a1", "connectWorkbench").putExtra("a2", "" + workbench.getLocalPort());
            // startCommand hands the intent to the service; accept below then waits for the
            // service's connection on the chosen port.
            Robolectric.buildService(TBUIntentService.class, start).create().startCommand(0, 1);
            device = workbench.accept();
        }
        device.setSoTimeout(10000);
        answers = new DataInputStream(device.getInputStream());
    }

    @After
    public void disconnect() throws IOException {
        device.close();
        ReflectionHelpers.setStaticField(TBUConnectionManager.class, "instance", null);
    }

    private static byte[] lengthOf(int length) {
        // Example: a length of 5 becomes the bytes 05 00 00 00, low byte first, matching how
        // answer() decodes headers.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(length).array();
    }

    private String ask(String command) throws IOException {
        byte[] bytes = command.getBytes(StandardCharsets.UTF_8);
        OutputStream out = device.getOutputStream();
        out.write(lengthOf(bytes.length));
        out.write(bytes);
        return answer();
    }

    private String answer() throws IOException {
        byte[] header = new byte[4];
        answers.readFully(header);
        // The decoded header sets the exact answer size; readFully blocks until every byte arrives
        // and throws EOFException if the link closes first.
        byte[] answer = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        answers.readFully(answer);
        return new String(answer, StandardCharsets.UTF_8);
    }

    private File file(String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void listsEntriesSortedWithFoldersMarked() throws IOException {
        File b = file("b.txt", "abc");
        File a = new File(dir, "a");
        a.mkdir();
        // The expected answer is "0" followed by name, size and modified time for each entry,
        // sorted by name, with a trailing slash on folders. A missing folder answers just "0" with
        // no entries.
        assertEquals("0;a/;" + a.length() + ";" + a.lastModified() + ";b.txt;3;" + b.lastModified(),
                ask("ListDirectoryEntries;" + dir));
        assertEquals("0", ask("ListDirectoryEntries;" + dir + "/missing"));
    }

    @Test
    public void copiesAndMovesIntoNewFolders() throws IOException {
        File source = file("save.dat", "progress");
        File copy = new File(dir, "backup/1/save.dat");
        assertEquals("0", ask("CopyFile;" + source + ";" + copy));
        assertEquals("progress", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertTrue(source.exists());

        File moved = new File(dir, "moved/save.dat");
        assertEquals("0", ask("MoveFile;" + source + ";" + moved));
        assertFalse(source.exists());
        assertEquals("progress", new String(Files.readAllBytes(moved.toPath()), StandardCharsets.UTF_8));
        // The source is gone after the move, so copying or moving it again must fail.
        assertTrue(ask("CopyFile;" + source + ";" + copy).startsWith("1;"));
        assertTrue(ask("MoveFile;" + source + ";" + copy).startsWith("1;"));
        // The target's folder is a file, so the target can't be written.
        File blocked = new File(copy, "save.dat");
        assertTrue(ask("CopyFile;" + moved + ";" + blocked).startsWith("1;"));
        assertTrue(ask("MoveFile;" + moved + ";" + blocked).startsWith("1;"));
        assertTrue(moved.exists());
    }

    @Test
    public void deletesAndClears() throws Exception {
        File log = file("log.txt", "lines");
        File old = file("old.txt", "x");
        assertEquals("0", ask("ClearFile;" + log));
        assertEquals(0, log.length());
        assertTrue(log.exists());
        // The command comes in two parts.
        byte[] bytes = ("DeleteFile;" + old).getBytes(StandardCharsets.UTF_8);
        OutputStream out = device.getOutputStream();
        out.write(lengthOf(bytes.length));
        // Sending 6 bytes, pausing, then sending the rest checks that the service waits for the
        // full frame length instead of acting on a partial read.
        out.write(bytes, 0, 6);
        out.flush();
        Thread.sleep(300);
        out.write(bytes, 6, bytes.length - 6);
        assertEquals("0", answer());
        assertFalse(old.exists());
    }

    @Test
    public void unknownCommandIsAnsweredAndAClosedWorkbenchEndsTheLink() throws IOException {
        assertEquals("unrecognized s2c msg: Reboot;now", ask("Reboot;now"));
        // Shutting down our sending side gives the service end of stream; it must then close its
        // end, which read() reports as -1.
        device.shutdownOutput();
        assertEquals(-1, answers.read());
    }

    @Test
    public void aNewLinkClosesTheOldOne() throws IOException {
        Socket old = device;
        DataInputStream oldAnswers = answers;
        // A second connect opens a new link. The old stream must reach end of stream, and the new
        // link must still answer commands.
        connect();
        assertEquals(-1, oldAnswers.read());
        old.close();
        assertEquals("0", ask("ListDirectoryEntries;" + dir + "/missing"));
    }
}
