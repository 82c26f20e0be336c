/*
 * Backend stand-in (stubs/server, not part of the app): the front door on 127.0.0.1:8080. The JDK's
 * HttpServer refuses request targets that java.net.URI rejects, such as the literal brackets that the
 * app puts in its query keys (genres_id[]=, locale[]=, types[]=), and answers those with an HTML 400.
 * So this relay accepts each connection, percent-encodes such characters in the request line, asks for
 * Connection: close, and pipes the bytes both ways to the HttpServer on an internal port.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;

class Front {
    private static final String URI_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~!$&'()*+,;=:@/?%";

    private final ServerSocket mSocket;
    private final int mBackendPort;
    private final ExecutorService mExecutor;

    Front(String host, int port, int backendPort, ExecutorService executor) throws IOException {
        mSocket = new ServerSocket();
        mSocket.setReuseAddress(true);
        // A server that was just stopped (by a test class in another sandbox) may hold the port a moment longer.
        for (int tries = 1; ; tries++) {
            try {
                mSocket.bind(new java.net.InetSocketAddress(InetAddress.getByName(host), port), 50);
                break;
            } catch (java.net.BindException e) {
                if (tries == 50) throw e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
        mBackendPort = backendPort;
        mExecutor = executor;
        Thread accept = new Thread(this::acceptLoop, "stubserver-front");
        accept.setDaemon(true);
        accept.start();
    }

    void close() {
        try {
            mSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private void acceptLoop() {
        while (!mSocket.isClosed()) {
            try {
                Socket client = mSocket.accept();
                mExecutor.execute(() -> relay(client));
            } catch (IOException e) {
                // socket closed by close(), or a failed accept: go on until closed
            }
        }
    }

    private void relay(Socket client) {
        try (Socket c = client; Socket backend = new Socket(InetAddress.getLoopbackAddress(), mBackendPort)) {
            InputStream in = c.getInputStream();
            String head = readHead(in);
            if (head == null) return;
            String[] line = head.substring(0, head.indexOf("\r\n")).split(" ", 3);
            if (line.length == 3) line[1] = encode(line[1]);
            String request = withClose(head, String.join(" ", line));
            backend.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            backend.getOutputStream().flush();
            // The rest of the request (its body) goes through as it comes.
            mExecutor.execute(() -> {
                try {
                    in.transferTo(backend.getOutputStream());
                } catch (IOException ignored) {
                    // the exchange ended
                }
            });
            InputStream backIn = backend.getInputStream();
            String responseHead = readHead(backIn);
            if (responseHead == null) return;
            OutputStream out = c.getOutputStream();
            out.write(withClose(responseHead, null).getBytes(StandardCharsets.ISO_8859_1));
            backIn.transferTo(out);
            out.flush();
        } catch (IOException ignored) {
            // the client or the server went away
        }
    }

    /** Reads up to and including the blank line that ends an HTTP head; null at end of stream. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b, state = 0;
        while (state < 4 && (b = in.read()) != -1) {
            head.write(b);
            state = (b == '\r' && (state == 0 || state == 2)) || (b == '\n' && (state == 1 || state == 3)) ? state + 1 : (b == '\r' ? 1 : 0);
        }
        return state == 4 ? head.toString(StandardCharsets.ISO_8859_1) : null;
    }

    /** The head with its first line replaced (unless null) and any Connection header made "close". */
    private static String withClose(String head, String firstLine) {
        String[] lines = head.split("\r\n");
        StringBuilder out = new StringBuilder(firstLine == null ? lines[0] : firstLine).append("\r\n");
        for (int i = 1; i < lines.length; i++) {
            if (!lines[i].isEmpty() && !lines[i].toLowerCase().startsWith("connection:")) out.append(lines[i]).append("\r\n");
        }
        return out.append("Connection: close\r\n\r\n").toString();
    }

    private static String encode(String target) {
        StringBuilder out = new StringBuilder();
        for (byte b : target.getBytes(StandardCharsets.ISO_8859_1)) {
            char ch = (char) (b & 0xff);
            if (URI_CHARS.indexOf(ch) >= 0) out.append(ch);
            else out.append(String.format("%%%02X", b & 0xff));
        }
        return out.toString();
    }
}
