package com.maverick.pool;

import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshConnector;
import com.maverick.ssh.SshException;
import com.maverick.ssh.SshTransport;

import java.io.IOException;

/**
 * Provides methods for creating, configuring and authenticating {@link SshClient} instances.
 */
public interface SshClientFactory {

	/**
	 * Creates a transport instance using the specified host and port details.
	 *
	 * @param host the remote host the client is trying to connect to
	 * @param port the port number
	 * @return an {@link com.maverick.ssh.SshTransport} instance
	 * @throws IOException throw if the transport could not be created for any reason
	 */
	SshTransport createTransport(String host, int port) throws IOException;

	/**
	 * Configures the connector instance for use.
	 *
	 * @param client a {@link com.maverick.ssh.SshConnector} instance
	 * @throws SshException if any configuration failed to be applied
	 */
	void configureConnector(SshConnector client) throws SshException;

	/**
	 * Authenticates the client.
	 *
	 * @param client the SSH client to authenticate
	 * @throws SshException if authentication was unable to complete for any reason
	 */
	void authenticateClient(SshClient client) throws SshException;
}
