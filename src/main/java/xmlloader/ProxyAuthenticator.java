/*
 * Hands the user and password given to the constructor to every credential request, without
 * checking the requestor type, so it answers a server as readily as a proxy.
 */
package xmlloader;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/** Informa usuario e senha ao proxy que pede autenticacao. */
public class ProxyAuthenticator extends Authenticator {
    private final String user;
    private final String password;

    public ProxyAuthenticator(String user, String password) {
        this.user = user;
        this.password = password;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password.toCharArray());
    }
}
