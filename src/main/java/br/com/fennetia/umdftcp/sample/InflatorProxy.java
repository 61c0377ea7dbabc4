/*
 * Entry point of the proxy: loads the config file named by the only argument, then listens on
 * localPort. Every accepted client socket gets a new InboundThread, whose start() also creates the
 * OutboundThread for the same connection. The two threads then carry the two directions of traffic
 * independently while this loop keeps accepting clients.
 */
package br.com.fennetia.umdftcp.sample;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Reads a config file and listens to TCP traffic passing it through a 
 * <code>InflaterInputStream</code>. This traffic should be compressed with Zlib.
 * If the config file provides a dump file name, will dump decompressed data in it.
 * 
 */
public class InflatorProxy {
	
    public static final Logger log = Logger.getLogger("InflatorProxy");
    static ProxyConfig config = null;
    
    
    public static void main(String[] args) {
        try {
        	// With no argument this throws ArrayIndexOutOfBoundsException, which is answered by
        	// the usage message below.
        	String configPath = args[0];
            ProxyConfig.loadConfig(configPath);
            config = ProxyConfig.getInstance();
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            System.out.println("Usage: InflatorProxy <configFilePath>" );
            System.exit(0);
        }
        
        try {
        	log.log(Level.CONFIG,""+(new StringBuffer("Starting InflatorProxy on port ")).append(config.getLocalPort()));
            ServerSocket serverSocket = new ServerSocket(config.getLocalPort());
            // Accepts clients forever; each accept blocks until a client connects, and an
            // IOException here leaves through the catch below.
            while (true) {
                new InboundThread(serverSocket.accept()).start();
            }
        } catch (IOException e) {
        	// A failure of new ServerSocket, such as a port already in use, or of a later accept,
        	// ends up here.
        	log.log(Level.SEVERE, ""+(new StringBuffer("Could not listen on port")).append(config.getLocalPort()));
            System.exit(-1);
        } finally {
        	try {
				// Exceptions are swallowed below, so a dump stream that was never configured
				// (null) ends the closing attempt.
				config.getFixDump().close();
				config.getZlibDump().close();
				System.err.println("Files closed.");
        	} catch (Exception e) {
        		//ignore
        	}
        }

    }
}
