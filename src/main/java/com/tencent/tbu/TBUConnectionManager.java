/*
 * Acts as a file agent for a workbench process on the same device. connectWorkbench opens a TCP
 * socket to localhost and starts a reader task that loops over framed requests until the link
 * fails. Every frame in both directions is a 4-byte little-endian byte count followed by that many
 * UTF-8 bytes. A request's fields are split on semicolons, and the first field names the command.
 * Each handler runs on the reader thread, acts on the file system and replies through Send, which
 * writes to the output stream of the latest link. Replies start with 0 on success, or with 1 and a
 * message on failure.
 */
package com.tencent.tbu;

import android.text.TextUtils;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TBUConnectionManager {
    /**
     * Created lazily by getInstance and never cleared, so the socket, buffer and thread pool
     * outlive the service that starts them.
     */
    private static TBUConnectionManager instance = null;

    private Socket socket;
    private OutputStream outputStream;
    /**
     * Allocated lazily at 1024 bytes by the reader loop and reused across links; it only grows,
     * never shrinks.
     */
    byte[] readBuffer;

    /**
     * Created on the first connect and reused, so each later link adds one task to the same cached
     * pool.
     */
    private ExecutorService executorService;

    public static TBUConnectionManager getInstance() {
        if (instance == null) {
            instance = new TBUConnectionManager();
        }
        return instance;
    }

    public void connectWorkbench(int port) {
        try {
            // A new link closes the last one, whose loop then ends.
            if (socket != null) socket.close();
            // The local copy lets this link's loop close its own socket later, not whatever newer
            // socket the field holds by then.
            final Socket linkSocket = socket = new Socket("127.0.0.1", port);
            final DataInputStream linkInput = new DataInputStream(socket.getInputStream());
            outputStream = socket.getOutputStream();

            if (executorService == null) {
                executorService = Executors.newCachedThreadPool();
            }
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            if (readBuffer == null) readBuffer = new byte[1024];
                            // readFully waits for a message that comes in parts, and throws
                            // EOFException when the workbench closes the connection, which ends
                            // the link.
                            linkInput.readFully(readBuffer, 0, 4);
                            // Example: the prefix bytes 10 00 00 00 give a length of 16; this byte
                            // order must match the workbench's framing.
                            int msgLength = ByteBuffer.wrap(readBuffer, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                            // A 3000-byte message with the 1024-byte buffer allocates 3256 bytes,
                            // leaving spare room so slightly larger messages later need no new
                            // array.
                            if (readBuffer.length < msgLength) {
                                readBuffer = new byte[msgLength + 256];
                            }
                            linkInput.readFully(readBuffer, 0, msgLength);
                            String msg = new String(readBuffer, 0, msgLength, StandardCharsets.UTF_8);
                            // split drops trailing empty fields, so a frame holding only
                            // semicolons yields no fields and gets no reply, while an empty frame
                            // yields one empty field and is answered as unrecognized.
                            String[] msgs = msg.split(";");
                            if (msgs.length > 0) {
                                if (msgs[0].equals("ListDirectoryEntries")) {
                                    Handle_S2C_ListDirectoryEntries(msgs);
                                } else if (msgs[0].equals("MoveFile")) {
                                    Handle_S2C_MoveFile(msgs);
                                } else if (msgs[0].equals("CopyFile")) {
                                    Handle_S2C_CopyFile(msgs);
                                } else if (msgs[0].equals("DeleteFile")) {
                                    Handle_S2C_DeleteFile(msgs);
                                } else if (msgs[0].equals("ClearFile")) {
                                    Handle_S2C_ClearFile(msgs);
                                } else  {
                                    // This reply carries no leading status field, unlike the
                                    // failure replies sent by the handlers.
                                    String response = "unrecognized s2c msg: " + msg;
                                    Log.e(getClass().getName(), "1;" + response);
                                    Send(response);
                                }
                            }
                        } catch (IOException e) {
                            // Any read failure, including the EOFException from a closed
                            // connection, ends this link's loop.
                            e.printStackTrace();
                            break;
                        }
                    }
                    try {
                        linkSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Replies 0 followed by three fields per entry: the name (with a trailing slash for
     * directories), the length in bytes and the last-modified time in epoch milliseconds. A
     * missing path, or a plain file for which listFiles gives null, yields just 0. For example, a
     * folder holding a 12-byte a.txt and a subfolder b gives 0;a.txt;12;<time>;b/;<length>;<time>.
     */
    private void Handle_S2C_ListDirectoryEntries(String[] msgs) {
        String filePath = msgs[1];
        File datFile = new File(filePath);
        List<String> list = new ArrayList<>();
        if (datFile.exists()) {
            File[] files = datFile.listFiles();
            if (files != null) {
                // Sorts by String.compareTo on names, which orders by UTF-16 code, so B comes
                // before a.
                Arrays.sort(files, (f1, f2) -> f1.getName().compareTo(f2.getName()));
                for (File file : files) {
                    if (file.isDirectory()) {
                        list.add(file.getName() + "/");
                    } else {
                        list.add(file.getName());
                    }

                    list.add(String.valueOf(file.length()));
                    list.add(String.valueOf(file.lastModified()));
                }
            }
        }
        List<String> finalList = new ArrayList<>();
        finalList.add("0");
        for (String i : list) {
            finalList.add(i);
        }
        String response = TextUtils.join(";", finalList);
        Send(response);
    }
    /**
     * Moves a file by copying its bytes into the target and then deleting the source; a failed
     * copy returns before the delete and leaves the source in place.
     */
    private void Handle_S2C_MoveFile(String[] msgs) {
        String sourceFilePath = msgs[1];
        String targetFilePath = msgs[2];
        File sourceFile = new File(sourceFilePath);
        File targetFile = new File(targetFilePath);
        if (!sourceFile.exists()) {
            String response = "文件不存在";
            Send( "1;"+response);
            return;
        }
        // Missing parent folders are created and an existing target is removed, so the copy
        // replaces it.
        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }
        if (targetFile.exists()) {
            targetFile.delete();
        }
        FileChannel input = null;
        FileChannel output = null;
        try {
            input = new FileInputStream(sourceFilePath).getChannel();
            output = new FileOutputStream(targetFilePath).getChannel();
            // Copies from offset 0 for the size the source has at the time of this call.
            input.transferTo(0, input.size(), output);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            Send("1;" + e.getMessage());
            return;
        } catch (IOException e) {
            e.printStackTrace();
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            Send("1;" + e.getMessage());
            return;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Reached only when the copy threw nothing.
        sourceFile.delete();
        Send("0");
    }
    /**
     * Follows the same steps as Handle_S2C_MoveFile but keeps the source. A missing source replies
     * 1 with a fixed text, and I/O failures reply 1 with the exception message.
     */
    private void Handle_S2C_CopyFile(String[] msgs) {
        String sourceFilePath = msgs[1];
        String targetFilePath = msgs[2];
        File sourceFile = new File(sourceFilePath);
        File targetFile = new File(targetFilePath);
        if (!sourceFile.exists()) {
            String response = "文件不存在";
            Send( "1;"+response);
            return;
        }
        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }
        if (targetFile.exists()) {
            targetFile.delete();
        }
        FileChannel input = null;
        FileChannel output = null;
        try {
            input = new FileInputStream(sourceFilePath).getChannel();
            output = new FileOutputStream(targetFilePath).getChannel();
            input.transferTo(0, input.size(), output);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            Send("1;" + e.getMessage());
            return;
        } catch (IOException e) {
            e.printStackTrace();
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            Send("1;" + e.getMessage());
            return;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        Send("0");
    }
    /**
     * Replies 0 whether or not the path existed and whether or not the delete succeeded.
     */
    private void Handle_S2C_DeleteFile(String[] msgs) {
        String sourceFilePath = msgs[1];
        File sourceFile = new File(sourceFilePath);
        if (sourceFile.exists()) {
            sourceFile.delete();
        }
        Send("0");
    }
    /**
     * Opening a FileWriter on the path truncates the file to zero length, or creates it if absent;
     * writing the empty string adds nothing.
     */
    private void Handle_S2C_ClearFile(String[] msgs) {
        String sourceFilePath = msgs[1];
        File sourceFile = new File(sourceFilePath);
        try {
            FileWriter fileWriter = new FileWriter(sourceFile);
            fileWriter.write("");
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
            Send("1;" + e.getMessage());
            return;
        }
        Send("0");

    }
    /**
     * The prefix counts UTF-8 bytes, not characters: sending 0 writes 01 00 00 00 and then the
     * single byte 0x30. Write errors are printed and otherwise dropped, so the handler never
     * learns that a reply failed.
     */
    private void Send(String msg) {
        byte[] s2cMsgBytes = msg.getBytes(StandardCharsets.UTF_8);
        try {
            byte[] sendBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(s2cMsgBytes.length).array();
            outputStream.write(sendBuffer);
            outputStream.write(s2cMsgBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
