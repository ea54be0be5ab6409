// Stand-in: part of the relocation of the served j2ssh-maverick 1.5.5 SSH library onto the Maverick Legacy API names
// the app imports (see stubs/maverick-legacy-compat/pom.xml); the shade step moves this class into the com.maverick packages.

package com.sshtools.ssh1;

import com.sshtools.ssh.ForwardingRequestListener;
import com.sshtools.ssh.HostKeyVerification;
import com.sshtools.ssh.SshContext;
import com.sshtools.ssh.SshException;

/** SSH1 settings holder; j2ssh-maverick has no SSH1, so nothing here reaches a connection. */
public class Ssh1Context implements SshContext {
    private int channelLimit = 100;
    private HostKeyVerification hkv;
    private String sftpProvider, x11Display;
    private byte[] x11Cookie, x11RealCookie;
    private ForwardingRequestListener x11Listener;

    public void setChannelLimit(int n) { channelLimit = n; }
    public int getChannelLimit() { return channelLimit; }
    public void setHostKeyVerification(HostKeyVerification h) { hkv = h; }
    public HostKeyVerification getHostKeyVerification() { return hkv; }
    public void setSFTPProvider(String p) { sftpProvider = p; }
    public String getSFTPProvider() { return sftpProvider; }
    public void setX11Display(String d) { x11Display = d; }
    public String getX11Display() { return x11Display; }
    public byte[] getX11AuthenticationCookie() throws SshException { return x11Cookie; }
    public void setX11AuthenticationCookie(byte[] c) { x11Cookie = c; }
    public void setX11RealCookie(byte[] c) { x11RealCookie = c; }
    public byte[] getX11RealCookie() throws SshException { return x11RealCookie; }
    public void setX11RequestListener(ForwardingRequestListener l) { x11Listener = l; }
    public ForwardingRequestListener getX11RequestListener() { return x11Listener; }
    public void enableFIPSMode() throws SshException { throw new SshException("FIPS mode not available", SshException.BAD_API_USAGE); }
}
