// Stand-in: part of the relocation of the served j2ssh-maverick 1.5.5 SSH library onto the Maverick Legacy API names
// the app imports (see stubs/maverick-legacy-compat/pom.xml); the shade step moves this class into the com.maverick packages.

package com.sshtools.ssh;

/** Becomes com.maverick.ssh.LicenseManager; j2ssh-maverick needs no licence. */
public final class LicenseManager {
    private LicenseManager() { }
    public static void addLicense(String license) { }
}
