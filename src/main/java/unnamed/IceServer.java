/*
 * An immutable value whose constructor runs no checks. It keeps urls as a single string and stores
 * the username and credential exactly as passed, nulls included.
 */
package unnamed;

/**
 * One ICE server from a connect or call reply: its urls and the credentials to use it.
 */
public final class IceServer {
    public final String urls;
    public final String username;
    public final String credential;

    public IceServer(String urls, String username, String credential) {
        this.urls = urls;
        this.username = username;
        this.credential = credential;
    }
}
