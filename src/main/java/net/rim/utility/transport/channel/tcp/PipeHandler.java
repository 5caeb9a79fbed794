/*
 * Feeds channel traffic into a piped stream pair so that another thread can read it as an ordinary
 * input stream. Each received MINA buffer is copied into a byte array, written to a
 * PipedOutputStream that is connected to the given PipedInputStream, and flushed. Close, exception
 * and idle events all close both pipe ends. Opening the channel flushes the messages the channel
 * queued before its session existed.
 */
package net.rim.utility.transport.channel.tcp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.mina.common.ByteBuffer;

/**
 * This class implements <code>ChannelCallback</code> for piped input and output streams.
 *
 */
public class PipeHandler implements ChannelCallback {
    /**
     * Null with the no-arg constructor or when connecting the pipe failed; receive then drops
     * every message.
     */
    OutputStream output = null;
    PipedInputStream input = null;

    /**
     * Default constructor.
     */
    public PipeHandler() {
    }

    /**
     *
     * @param pis the <code>PipedInputStream</code> to route data to
     */
    public PipeHandler(PipedInputStream pis) {
        input = pis;
        try {
            // Connecting ties the two ends together, so bytes written to output become readable
            // from pis; a failure is swallowed and leaves output null.
            output = new PipedOutputStream(pis);
        } catch (IOException ioe) {
        }
    }

    @Override
    public void receive(Channel channel, Object o) throws IOException {
        if (output != null) {
            // Each message must be a MINA ByteBuffer; get copies its remaining bytes and advances
            // the buffer's position to its limit.
            ByteBuffer buffer = (ByteBuffer) o;
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            output.write(bytes);
            // Flushing wakes any reader blocked on the piped input.
            output.flush();
        }
    }

    /**
     * The writing end is closed before the reading end; if closing output throws, input is left
     * open and the trace is printed.
     */
    public void closePipes() {
        try {
            if (output != null) {
                output.close();
            }

            if (input != null) {
                input.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

    }

    // ChannelCallback methods

    @Override
    public void sent(Channel channel, Object o) {
    }

    @Override
    public void connected(Channel channel) {
    }

    @Override
    public void opened(Channel channel) {
        // Messages passed to send before the session connected are written now, in the order they
        // were queued.
        channel.flushPending();
    }

    @Override
    public void closed(Channel channel) {
        try {

            if (output != null) {
                output.close();
            }

            if (input != null) {
                input.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    @Override
    public void exception(Channel channel, Throwable t) {
        try {

            if (output != null) {
                output.close();
            }

            if (input != null) {
                input.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    @Override
    public void idle(Channel channel, IdleType type) {
        // Any idle status ends the pipe, just as close and exception events do.
        try {

            if (output != null) {
                output.close();
            }

            if (input != null) {
                input.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

}
