/*
 * Plays the callers' part for the three parts of the library. Run it over the built classes, as
 * README.md shows:
 *   trust HOST PORT          TLS handshake checked by RecordingTrustManager over BlacklistTrustManager
 *   tcp HOST PORT TEXT       sends TEXT over a TcpChannel and prints what the peer answers
 *   wap FILE CONTENT-TYPE    converts a multipart body to the WAP binary form
 */
import java.io.PipedInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.rim.protocol.http.content.transcoder.HttpContentTranscoder;
import net.rim.protocol.iplayer.connection.handler.common.http.utility.HttpContentTranscodersList;
import net.rim.security.trust.BlacklistTrustManager;
import net.rim.security.trust.CertificateChainException;
import net.rim.security.trust.RecordingTrustManager;
import net.rim.utility.transport.channel.tcp.PipeHandler;
import net.rim.utility.transport.channel.tcp.TcpChannel;
import net.rim.web.retrieval.protocol.HttpHeader;
import net.rim.web.retrieval.protocol.HttpRequest;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.transport.socket.nio.SocketConnector;

public class Example {
    public static void main(String[] args) throws Exception {
        String command = args.length > 0 ? args[0] : "";
        if (command.equals("trust") && args.length == 3) {
            // Integer.parseInt throws NumberFormatException on a port such as "443x", which ends
            // main with a stack trace before System.exit is reached.
            trust(args[1], Integer.parseInt(args[2]));
        } else if (command.equals("tcp") && args.length == 4) {
            tcp(args[1], Integer.parseInt(args[2]), args[3]);
        } else if (command.equals("wap") && args.length == 3) {
            wap(args[1], args[2]);
        } else {
            System.out.println("usage: Example trust HOST PORT | tcp HOST PORT TEXT | wap FILE CONTENT-TYPE");
        }
        // MINA's worker threads would keep the JVM alive for a while.
        System.exit(0);
    }

    static void trust(String host, int port) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust anchors; the cast
        // below relies on the first trust manager it returns being an X509TrustManager.
        tmf.init((KeyStore) null);
        // The variable keeps the recording wrapper rather than just the SSLContext, so the catch
        // block can later ask it for the failure of the chain check.
        RecordingTrustManager tm = new RecordingTrustManager(
            new BlacklistTrustManager((X509TrustManager) tmf.getTrustManagers()[0]), host);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only tm checks the server's chain; the null key managers send no client certificate, and
        // the null SecureRandom takes the default source.
        context.init(null, new TrustManager[] { tm }, null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port)) {
            // Forcing the handshake here makes a rejected chain fail at this line rather than on
            // the first read or write.
            socket.startHandshake();
            System.out.println("trusted: " + host + ":" + port);
        } catch (Exception e) {
            // A failure recorded by the trust manager is printed as its type and its cause's
            // message; without one, as for a refused connection, the exception itself is printed.
            CertificateChainException failure = tm.getLastFailure();
            System.out.println(failure != null
                ? failure.getClass().getSimpleName() + ": " + failure.getCause().getMessage()
                : e.toString());
        }
    }

    static void tcp(String host, int port, String text) throws Exception {
        PipedInputStream pis = new PipedInputStream();
        TcpChannel channel = new TcpChannel();
        channel.setConnector(new SocketConnector());
        channel.setCallback(new PipeHandler(pis));
        channel.setHostAddress(host);
        channel.setPortNumber(port);
        // Sent before the session opens: PipeHandler.opened flushes it.
        channel.send(ByteBuffer.wrap(text.getBytes()));
        channel.connect();
        byte[] answer = new byte[4096];
        // The read blocks until PipeHandler writes into the pipe, returns at most 4096 bytes of
        // the first chunk, and gives -1 once the writing side is closed.
        int n = pis.read(answer);
        System.out.println(n < 0 ? "(no answer)" : new String(answer, 0, n));
        channel.disconnect();
    }

    static void wap(String file, String contentType) throws Exception {
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setVersion("HTTP/1.1");
        request.setRequestURI("http://localhost/example");
        // The device id header lets the transcoder fill in its device id before converting.
        request.setHeader(new HttpHeader("x-rim-deviceid", "2100000a"));
        request.setHeader(new HttpHeader("Accept", "application/vnd.wap.multipart.mixed, "
            + "application/vnd.wap.multipart.alternative, application/vnd.wap.multipart.related"));
        request.setHeader(new HttpHeader("Content-Type", contentType));
        request.setContent(Files.readAllBytes(Paths.get(file)));
        HttpContentTranscoder transcoder = HttpContentTranscodersList.create("vnd.wap.multipart");
        // With a null response the transcoder converts this request in place, so its headers and
        // content are read back from it below.
        transcoder.transcodeServer(request, null);
        System.out.println("Content-Type: " + request.getHeader("Content-Type").getValue());
        HttpHeader length = request.getHeader("Content-Length");
        // The transcoder may leave Content-Length unset, so a missing header is reported as
        // unchanged.
        System.out.println("Content-Length: " + (length == null ? "(unchanged)" : length.getValue()));
        StringBuilder hex = new StringBuilder();
        for (byte b : request.getContent()) {
            // Masking with 0xff turns the signed byte into 0..255, so -1 prints as "ff" instead of
            // a sign-extended value.
            hex.append(String.format("%02x", b & 0xff));
        }
        System.out.println(hex);
    }
}
