/*
 * Handles the server-to-client direction of one proxied connection. start() connects to the
 * configured remote host synchronously, and only then starts the thread, so the creating
 * InboundThread can fetch the socket right away. run() reads the remote stream through an
 * InflaterInputStream and writes the decompressed bytes to the local client socket, optionally
 * appending them to the fix dump. When a zlib dump is configured, the raw remote stream is first
 * wrapped in a BranchInputStream together with that dump stream.
 */
package br.com.fennetia.umdftcp.sample;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.InflaterInputStream;

/**
 * 
 * Thread that opens a remote TCP connection and 
 * downflows the unzipped TCP traffic into a socket 
 * 
 */
public class OutboundThread extends Thread {
	
	/**
	 * Local client socket; this thread writes to it, while InboundThread reads from it. Both close it.
	 */
	private Socket inboundSocket = null;
    private Socket outboundSocket = null;
    private ProxyConfig config = null; 
    public static final Logger log = Logger.getLogger("InflatorProxy");
    /**
     * Comes from the singleton config, so every connection appends to the same file stream.
     */
    private FileOutputStream fixDump = null;

    
    public OutboundThread(Socket client) {
        super("OutboundThread");
        config = ProxyConfig.getInstance();
        this.fixDump = config.getFixDump();
        this.inboundSocket = client;
    }
    
    public void start() {
        log.log(Level.CONFIG,""+(new StringBuffer("Connecting to remote host at ")).append(config.getRemoteHost()).append(":").append(config.getRemotePort()));
        try {
    		outboundSocket = new Socket();
    		// Disables Nagle's algorithm so that small writes to the remote host are sent without
    		// waiting to be coalesced.
    		outboundSocket.setTcpNoDelay(true);
    		// Blocks for up to timeout milliseconds; per the Socket API a timeout of 0 waits
    		// indefinitely.
    		outboundSocket.connect(new InetSocketAddress(config.getRemoteHost(),config.getRemotePort()),config.getTimeout());
    	} catch (UnknownHostException e) {
    		log.log(Level.SEVERE, ""+(new StringBuffer("Unknown or unreachable host:")).append(config.getRemoteHost()));
    	} catch (IOException e) {
			e.printStackTrace();
		}
        super.start();
    }

    public void run() {
        byte[] buffer = new byte[32768];

        InflaterInputStream remote_in = null;
        try {
        	if (config.getZlibDump() != null)  { 
        		BranchInputStream tee = new BranchInputStream(outboundSocket.getInputStream(),config.getZlibDump()); 
        		remote_in = new InflaterInputStream(tee);
        	} else {
        		remote_in = new InflaterInputStream(outboundSocket.getInputStream());
        	}
        	OutputStream local_out = inboundSocket.getOutputStream();
        	int read_bytes = 0;  
        	do {
	            // Returns decompressed bytes; -1 means the zlib stream or the underlying socket
	            // has ended, and corrupt compressed input surfaces as an IOException.
	            read_bytes = remote_in.read(buffer);
  	            if (read_bytes > 0) {
	            	local_out.write(buffer, 0, read_bytes);
	            	log.log(Level.FINE,""+(new StringBuffer("RECEIVED BYTES:[")).append(new String(buffer,0,read_bytes)).append("]"));
	            	if (fixDump != null) {
	            		fixDump.write(buffer, 0, read_bytes);
	            	}
            	}
        	} while (read_bytes != -1) ;        		        	
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	try {
        		// Closes both sockets, so the client sees the end of the stream; closing remote_in
        		// also frees its Inflater.
        		this.outboundSocket.close();
        		this.inboundSocket.close();
        		remote_in.close();
        	} catch (Exception e) {
        		//ignore
        	}
        }
    }

	/**
	 * Returns null until start() has run.
	 */
	public Socket getOutboundSocket() {
		return outboundSocket;
	}
}
