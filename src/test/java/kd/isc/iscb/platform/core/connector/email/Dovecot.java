/*
 * Runs a real dovecot daemon for the email tests. The constructor writes a passwd file and a
 * config into a new temp folder, starts dovecot with that config, then waits for the IMAP port to
 * accept connections. close stops the daemon through the same config file, so callers must close
 * the instance or the daemon keeps running.
 */
package kd.isc.iscb.platform.core.connector.email;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * A dovecot serving IMAP and POP3 on free loopback ports, from a config in a temp folder; each
 * user's password is "secret".
 */
class Dovecot implements AutoCloseable {
    /**
     * Field initializers run before the constructor body, so both ports are chosen before the
     * config that names them is written.
     */
    final int imapPort = freePort();
    final int pop3Port = freePort();
    final Path dir;
    private final Path conf;

    Dovecot(String... users) throws Exception {
        dir = Files.createTempDirectory("dovecot");
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
        Path mail = Files.createDirectories(dir.resolve("mail"));
        // The mail folder is world-writable because the userdb runs every mailbox as uid nobody,
        // which must be able to create maildirs under it.
        Files.setPosixFilePermissions(mail, PosixFilePermissions.fromString("rwxrwxrwx"));
        StringBuilder passwd = new StringBuilder();
        for (String user : users) {
            // One passwd-file line per user, e.g. "pop@localhost:{PLAIN}secret", which passdb
            // reads with scheme=PLAIN.
            passwd.append(user).append(":{PLAIN}secret\n");
        }
        Files.writeString(dir.resolve("passwd"), passwd);
        conf = dir.resolve("dovecot.conf");
        // %u in mail_location and home gives each user a separate maildir under mail; imap_id_log
        // = * writes client ID fields to dovecot.log, which the tests read through log().
        Files.writeString(conf, String.join("\n",
                "base_dir = " + dir.resolve("run"), "state_dir = " + dir.resolve("state"), "log_path = " + dir.resolve("dovecot.log"),
                "protocols = imap pop3", "listen = 127.0.0.1", "ssl = no", "disable_plaintext_auth = no", "auth_mechanisms = plain login", "auth_failure_delay = 0",
                "imap_id_log = *", "default_login_user = nobody", "default_internal_user = nobody", "default_internal_group = nogroup",
                "mail_location = maildir:" + mail + "/%u",
                "passdb {", "  driver = passwd-file", "  args = scheme=PLAIN username_format=%u " + dir.resolve("passwd"), "}",
                "userdb {", "  driver = static", "  args = uid=nobody gid=nogroup home=" + mail + "/%u", "}",
                "service imap-login {", "  chroot =", "  inet_listener imap {", "    port = " + imapPort, "  }",
                "  inet_listener imaps {", "    port = 0", "  }", "}",
                "service pop3-login {", "  chroot =", "  inet_listener pop3 {", "    port = " + pop3Port, "  }",
                "  inet_listener pop3s {", "    port = 0", "  }", "}",
                "service anvil {", "  chroot =", "}", ""));
        run("dovecot", "-c", conf.toString());
        // Polls only the IMAP port, up to 50 tries 100 ms apart (about 5 seconds); if it never
        // opens, the constructor still returns normally.
        for (int i = 0; i < 50 && !listening(imapPort); i++) {
            Thread.sleep(100);
        }
    }

    String log() throws IOException {
        return Files.readString(dir.resolve("dovecot.log"));
    }

    /**
     * Any connect failure, such as a refused connection, counts as not listening; a successful
     * socket is closed at once.
     */
    private static boolean listening(int port) {
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Port 0 makes the OS pick an unused port; the socket is closed on return so the caller can
     * bind that port itself.
     */
    static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void run(String... command) throws Exception {
        Path out = dir.resolve("command.out");
        // stdout and stderr go together into command.out, overwritten by each call, so a non-zero
        // exit can report the command's own output.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + Files.readString(out));
        }
    }

    @Override
    public void close() throws Exception {
        // Stopping needs the same config so dovecot finds the base_dir it started with; the temp
        // folder stays behind.
        run("dovecot", "-c", conf.toString(), "stop");
    }
}
