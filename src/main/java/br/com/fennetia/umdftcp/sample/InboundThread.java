/*
 * Relays the client-to-server direction of one proxied connection, copying bytes read from the
 * local client socket unchanged onto the remote socket. start() first creates and starts the
 * paired OutboundThread, which connects to the remote host before returning, so the remote socket
 * already exists when run() begins. Each thread closes both sockets when its direction ends, so
 * the other thread's blocked read ends too.
 */
package br.com.fennetia.umdftcp.sample;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * Thread that listens to TCP traffic from its client(local) 
 * and calls its OutboundThread right after starting to handle 
 * incoming TCP requests.
 *
 */
public class InboundThread extends Thread {
    
	private Socket inboundSocket = null;
    private Socket outboundSocket = null;
    public static final Logger log = Logger.getLogger("InflatorProxy");
    
    public InboundThread(Socket local) {
        super("InboundThread");
        this.inboundSocket = local;
    }

    public void start(){
    	OutboundThread outboundThread  = new OutboundThread(inboundSocket);
    	outboundThread.start();
        // Must follow outboundThread.start(), because the remote socket is created inside that
        // call and is null before it.
        outboundSocket = outboundThread.getOutboundSocket();
        super.start();
    }
    
    public void run() {
        byte[] buffer = new byte[32768];
        InputStream  in = null;
        OutputStream out = null;
        
        try {
            in = inboundSocket.getInputStream();
            out = outboundSocket.getOutputStream();
        	int read_bytes = 0; 
        	// read blocks until at least one byte arrives and returns -1 at end of stream, so the
        	// loop ends only when the client closes its side or an IOException occurs.
        	do {
        		read_bytes = in.read(buffer);
        		if (read_bytes > 0) {
        			out.write(buffer, 0, read_bytes);
        			// Logs the forwarded bytes decoded with the platform default charset.
        			log.log(Level.FINE,""+(new StringBuffer("SENT BYTES:[")).append(new String(buffer,0,read_bytes)).append("]"));
        		}
        	} while (read_bytes != -1) ;
        	
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
        	try {
        		this.inboundSocket.close();
        		this.outboundSocket.close();
        	} catch (Exception e) {
        		//ignore
        	}
        }
    }
}
