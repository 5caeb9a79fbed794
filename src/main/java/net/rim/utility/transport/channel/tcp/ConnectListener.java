/*
 * Finishes an asynchronous TcpChannel connect, running when MINA completes the connect future. On
 * success it applies the channel's idle timeout. On failure it asks the channel for a retry and
 * adds itself to the retry future, so attempts chain until retryConnect returns null. The callback
 * then gets an IOException naming the last target, and the channel is disconnected.
 */
package net.rim.utility.transport.channel.tcp;

import java.io.IOException;
import java.net.SocketAddress;

import net.rim.shared.SharedLogger;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoHandler;

/**
 * Listener class for asynchronous connect requests.
 */
class ConnectListener implements IoFutureListener {
    final SocketAddress address;
    final IoHandler handler;
    final TcpChannel channel;

    ConnectListener(TcpChannel channel, SocketAddress address, IoHandler handler) {
        this.channel = channel;
        this.address = address;
        this.handler = handler;
    }

    /**
     * Handles completion of an asynchronous connect attempt: retries or reports the failure if not connected,
     * otherwise applies the configured idle timeout.
     */
    public void operationComplete(IoFuture future) {
        if (!((ConnectFuture) future).isConnected()) {
            // perform 2nd attempt if needed and set listener on retries.
            IoFuture retryFuture = channel.retryConnect((ConnectFuture) future, address, handler);
            if (retryFuture != null) {
                // Re-entering this method for each retry is bounded by the channel's retryCount
                // against maxRetries.
                retryFuture.addListener(this);
            } else {
                IOException ioe = null;
                try {
                    // channel.connectTarget holds the host:port that connect last targeted, which is the
                    // proxy when one was chosen.
                    ioe = new IOException("Could not connect to configured " + channel.connectTarget);
                    channel.callback.exception(channel, ioe);
                } catch (IOException ex) {
                    SharedLogger.log(1,  ex.getMessage() );
                } finally {
                    try {
                        // The finally block disconnects the channel whether or not the callback
                        // threw; that marks it closed, so a session created later is closed at
                        // once.
                        channel.disconnect();
                    } catch (Throwable ex) {
                        SharedLogger.log(1,  ex.getMessage() != null ? ex.getMessage() : ".");
                    }
                }
            }
        } else {

            // timeOut is in milliseconds; applyIdleTimeout converts it to whole seconds.
            if (channel.timeOut > 0) {
                channel.applyIdleTimeout(IdleType.BOTH_IDLE, channel.timeOut);
            }

        }
    }
}
