/*
 * A connection to a remote host and port, of a given transport type, that can be opened and
 * described in log lines.
 */
package net.rim.utility.transport.channel;

import java.io.IOException;

import net.rim.utility.logging.attribute.PaneLogAttribute;

public interface TransportChannel {
    public String getType();

    public boolean isConnectionOriented();

    public void appendLogAttributes(PaneLogAttribute attr);

    public void handleMessage(Object o);

    public void connect() throws IOException;

    public String getHostAddress();

    public int getPortNumber();

    public void setHostAddress(String address);

    public void setPortNumber(int port);

    public long getTimeOut();
}
