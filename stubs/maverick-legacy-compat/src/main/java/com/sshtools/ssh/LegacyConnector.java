// Stand-in: part of the relocation of the served j2ssh-maverick 1.5.5 SSH library onto the Maverick Legacy API names
// the app imports (see stubs/maverick-legacy-compat/pom.xml); the shade step moves this class into the com.maverick packages.

package com.sshtools.ssh;

import com.sshtools.events.EventListener;
import com.sshtools.ssh1.Ssh1Context;

/** Becomes com.maverick.ssh.SshConnector in the shaded jar (j2ssh's own SshConnector becomes J2SshConnector). */
public final class LegacyConnector {
    private final SshConnector delegate;
    private final Ssh1Context ssh1 = new Ssh1Context();

    private LegacyConnector(SshConnector delegate) { this.delegate = delegate; }

    public static LegacyConnector createInstance() throws SshException {
        return new LegacyConnector(SshConnector.createInstance());
    }

    public static void addEventListener(EventListener listener) {
        SshConnector.addEventListener(listener);
    }

    /** 2 gives the real Ssh2Context; 1 gives an inert holder, as j2ssh-maverick has no SSH1. */
    public SshContext getContext(int version) throws SshException {
        return version == 1 ? ssh1 : delegate.getContext();
    }

    public SshClient connect(SshTransport transport, String username) throws SshException {
        return delegate.connect(transport, username);
    }
}
