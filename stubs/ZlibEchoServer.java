/*
 * Stand-in for the remote zlib server, for runs by hand; not part of the Maven build.
 * Run: java stubs/ZlibEchoServer.java <port>
 * Listens on the given port on this machine and serves each connection in its own thread: every
 * chunk of bytes read from the connection is written back through one DeflaterOutputStream per
 * connection, sync-flushed after each chunk. A connection ends when the peer closes it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.DeflaterOutputStream;

public class ZlibEchoServer {

    public static void main(String[] args) throws IOException {
        ServerSocket serverSocket = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        while (true) {
            Socket socket = serverSocket.accept();
            new Thread(() -> echo(socket)).start();
        }
    }

    static void echo(Socket socket) {
        byte[] buffer = new byte[32768];
        try (socket) {
            InputStream in = socket.getInputStream();
            DeflaterOutputStream out = new DeflaterOutputStream(socket.getOutputStream(), true);
            int read_bytes;
            while ((read_bytes = in.read(buffer)) != -1) {
                out.write(buffer, 0, read_bytes);
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
