/*
 * Plain shared state with no methods, and any thread may read or replace these static fields. The
 * lists are copy-on-write, so iterating works on a snapshot while other threads add.
 */
package unnamed;

import com.stringee.common.SocketAddress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The servers the client may connect to, and which of them were used or failed.
 */
public final class ServerAddresses {
    public static List<SocketAddress> servers = new CopyOnWriteArrayList<>();
    public static SocketAddress defaultServer;
    public static SocketAddress currentServer;
    public static SocketAddress lastAddress;
    public static SocketAddress serverAddress;
    public static final List<String> failedIps = new CopyOnWriteArrayList<>();
    public static final List<String> usedIps = new CopyOnWriteArrayList<>();
}
