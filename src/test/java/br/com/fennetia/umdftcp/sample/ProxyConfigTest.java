/*
 * ProxyConfig rules on a config file whose required keys are absent, empty or not numbers, and
 * that sets no dump path. Runs in a JVM of its own, since ProxyConfig is one instance per JVM.
 */
package br.com.fennetia.umdftcp.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProxyConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void assertMissing(Runnable getter, String message) {
        try {
            getter.run();
            fail("expected " + message);
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void missingKeysThrowAndUnsetDumpsAreNull() throws Exception {
        File cfg = folder.newFile("empty.cfg");
        Files.write(cfg.toPath(), "localPort=\nremotePort=none\n".getBytes());
        ProxyConfig.loadConfig(cfg.getPath());
        ProxyConfig config = ProxyConfig.getInstance();
        assertMissing(config::getLocalPort, "Missing localPort config.");
        assertMissing(config::getRemotePort, "Missing remotePort config.");
        assertMissing(config::getTimeout, "Missing timeout config.");
        assertMissing(config::getRemoteHost, "Missing remoteHost config.");
        assertNull(config.getFixDump());
        assertNull(config.getZlibDump());
    }
}
