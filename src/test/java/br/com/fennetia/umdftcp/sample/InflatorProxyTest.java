/*
 * Runs InflatorProxy.main once, in a daemon thread, against a remote end played by the tests
 * themselves: each test accepts the proxy's remote connections on its own ServerSocket and answers
 * with zlib bytes sync-flushed by a Deflater.
 */
package br.com.fennetia.umdftcp.sample;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The static fields are shared by every test, so all tests talk to the single proxy started once
 * in startProxy, and its dump and log files keep growing across tests.
 */
public class InflatorProxyTest {

    /**
     * As a class rule, the folder exists before startProxy runs and stays until every test has
     * finished, so the config, dump and log paths stay valid for the whole class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static ServerSocket remote;
    static int localPort;
    static File fixDump, zlibDump, logFile;

    @BeforeClass
    public static void startProxy() throws Exception {
        // Port 0 lets the system pick a free port. The 5000 ms timeout makes accept throw
        // SocketTimeoutException instead of blocking forever if the proxy never connects.
        remote = new ServerSocket(0);
        remote.setSoTimeout(5000);
        // This socket is bound only to learn a free port number. It is closed right away so the
        // proxy can listen on that port.
        try (ServerSocket free = new ServerSocket(0)) {
            localPort = free.getLocalPort();
        }
        // Only paths are set here; these files are not created by the test, which is why
        // awaitContent first waits for them to exist.
        fixDump = new File(folder.getRoot(), "fix.dump");
        zlibDump = new File(folder.getRoot(), "zlib.dump");
        logFile = new File(folder.getRoot(), "proxy.log");
        File cfg = folder.newFile("proxy.cfg");
        try (FileWriter w = new FileWriter(cfg)) {
            w.write("localPort=" + localPort + "\nremoteHost=localhost\nremotePort=" + remote.getLocalPort()
                    + "\ntimeout=5000\nfixDumpPath=" + fixDump + "\nzlibDumpPath=" + zlibDump
                    + "\nlogPath=" + logFile + "\nlogLevel=FINE\n");
        }
        // The thread is a daemon, so it does not keep the JVM alive after the tests end.
        Thread proxy = new Thread(() -> InflatorProxy.main(new String[] { cfg.getPath() }));
        proxy.setDaemon(true);
        proxy.start();
    }

    /** Connects a client to the proxy once it listens. */
    static Socket connect() throws Exception {
        // The proxy starts asynchronously, so connection refusals are retried. There are at most
        // 51 attempts, 100 ms apart (about 5 seconds), before the last IOException propagates.
        for (int tries = 0; ; tries++) {
            try {
                Socket client = new Socket("localhost", localPort);
                client.setSoTimeout(5000);
                return client;
            } catch (IOException e) {
                if (tries == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Accepts the proxy's next remote connection. */
    static Socket accept() throws IOException {
        Socket server = remote.accept();
        server.setSoTimeout(5000);
        return server;
    }

    /**
     * readFully blocks until exactly length bytes arrive, or throws EOFException if the stream
     * ends first.
     */
    static byte[] read(Socket socket, int length) throws IOException {
        byte[] bytes = new byte[length];
        new DataInputStream(socket.getInputStream()).readFully(bytes);
        return bytes;
    }

    /** Client sends message, remote checks it and answers compressed; returns the compressed bytes sent. */
    static byte[] relay(Socket client, Socket server, Deflater deflater, String message, String answer) throws IOException {
        client.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
        // Using message.length() as the byte count holds only for ASCII text, where UTF-8 writes
        // one byte per character.
        assertEquals(message, new String(read(server, message.length()), StandardCharsets.UTF_8));
        deflater.setInput(answer.getBytes(StandardCharsets.UTF_8));
        byte[] buffer = new byte[1024];
        // SYNC_FLUSH emits all input given so far without ending the stream, so the proxy can
        // inflate this answer at once. Reusing one Deflater across calls keeps a single zlib
        // stream, whose header appears only in the first chunk.
        int length = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
        server.getOutputStream().write(buffer, 0, length);
        assertEquals(answer, new String(read(client, answer.length()), StandardCharsets.UTF_8));
        // The exact bytes sent are returned so the caller can compare them with the zlib dump.
        return Arrays.copyOf(buffer, length);
    }

    /** Waits until the file holds the given text. */
    static void awaitContent(File file, String text) throws Exception {
        // ISO-8859-1 maps each byte to one char, so arbitrary compressed bytes compare byte for
        // byte. The loop has no limit of its own; the test timeout ends it.
        while (!file.exists() || !new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains(text)) {
            Thread.sleep(50);
        }
    }

    @Test(timeout = 20000)
    public void relaysBothWaysWithDumpsAndLog() throws Exception {
        try (Socket client = connect(); Socket server = accept()) {
            Deflater deflater = new Deflater();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            compressed.write(relay(client, server, deflater, "first request\n", "first answer\n"));
            compressed.write(relay(client, server, deflater, "second request\n", "second answer\n"));
            awaitContent(fixDump, "first answer\nsecond answer\n");
            // The dump must hold both compressed chunks back to back, in the order they were sent.
            awaitContent(zlibDump, new String(compressed.toByteArray(), StandardCharsets.ISO_8859_1));
            File log = new File(logFile.getPath() + ".0");
            awaitContent(log, "SENT BYTES:[second request");
            awaitContent(log, "RECEIVED BYTES:[second answer");
        }
    }

    @Test(timeout = 20000)
    public void servesSeveralClientsAtOnce() throws Exception {
        // Both connections are open before any traffic, and the second is served first. That only
        // passes if one connection's pending reads do not hold up the other. Each connection gets
        // its own Deflater because each carries its own zlib stream.
        try (Socket client1 = connect(); Socket server1 = accept();
                Socket client2 = connect(); Socket server2 = accept()) {
            relay(client2, server2, new Deflater(), "from two\n", "to two\n");
            relay(client1, server1, new Deflater(), "from one\n", "to one\n");
        }
    }

    @Test(timeout = 20000)
    public void closesRemoteOnCorruptDataAndKeepsAccepting() throws Exception {
        try (Socket client = connect(); Socket server = accept()) {
            server.getOutputStream().write("not zlib".getBytes(StandardCharsets.UTF_8));
            // A read of -1 means the proxy closed its remote connection after the corrupt data.
            // The second block then shows the proxy still accepts new clients.
            assertEquals(-1, server.getInputStream().read());
        }
        try (Socket client = connect(); Socket server = accept()) {
            relay(client, server, new Deflater(), "again\n", "still here\n");
        }
    }

    @Test(timeout = 20000)
    public void closesEachSideWhenTheOtherEnds() throws Exception {
        // Closing one end must make the proxy close the opposite connection, seen as end of stream
        // there.
        try (Socket client = connect(); Socket server = accept()) {
            client.close();
            assertEquals(-1, server.getInputStream().read());
        }
        try (Socket client = connect(); Socket server = accept()) {
            server.close();
            assertEquals(-1, client.getInputStream().read());
        }
    }
}
