/*
 * Holds the proxy settings as one lazily created instance shared by all threads. loadConfig must
 * run first: it reads the properties file, configures the shared logger, then opens the optional
 * dump files in append mode. The numeric getters parse their property on every call and turn a
 * missing or non-numeric value into a RuntimeException. getRemoteHost throws in the same way when
 * the key is missing, while the dump getters simply return null when no path was given.
 */
package br.com.fennetia.umdftcp.sample;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Reads the .cfg file and provides the config data to {@link InboundThread} {@link OutboundThread}
 */
public class ProxyConfig {
	
	/* Singleton instance */
	private static ProxyConfig instance = null;
	
	/* Properties Map */
	private Properties  config = null;

	/* Dump OutputStreams */
	private FileOutputStream fixDump = null;
	private FileOutputStream zlibDump = null;
	
	/* Constructor */
	protected ProxyConfig() {
		config = new Properties();
	}
	
	/* Getters */
	public int getLocalPort() {
		try {
			// For example, localPort=9000 yields 9000; with the key absent getProperty returns
			// null, parseInt throws NumberFormatException, and the method reports it as missing.
			return Integer.parseInt(config.getProperty("localPort"));
		} catch (NumberFormatException e){
			throw new RuntimeException("Missing localPort config.");
		}
	}
	
	public int getRemotePort() {
		try {
			return Integer.parseInt(config.getProperty("remotePort"));
		} catch (NumberFormatException e){
			throw new RuntimeException("Missing remotePort config.");
		}
	}

	/**
	 * Milliseconds, passed to Socket.connect by OutboundThread.
	 */
	public int getTimeout() {
		try {
			return Integer.parseInt(config.getProperty("timeout"));
		} catch (NumberFormatException e){
			throw new RuntimeException("Missing timeout config.");
		}
	}
	
	public String getRemoteHost() {
		String val = config.getProperty("remoteHost");
		if (val == null) {
			throw new RuntimeException("Missing remoteHost config.");
		}
		return val;
	}

	public FileOutputStream getFixDump() {
		return fixDump;
	}

	public FileOutputStream getZlibDump() {
		return zlibDump;
	}

	
	/* Static Methods */
	public static ProxyConfig getInstance() {
		// Created on first call; main calls loadConfig before any connection thread exists, so all
		// threads receive this same instance.
		if (instance == null) {
			instance = new ProxyConfig();
		}
		return instance;
	}
	
	
	/**
	 * Adds a new ConsoleHandler on every call. The level and file handler are applied only when
	 * logPath is set.
	 */
	static void logSetup() {
		instance = getInstance();		
		Logger log = Logger.getLogger("InflatorProxy");
		log.addHandler(new ConsoleHandler());
		String logPath =  instance.config.getProperty("logPath");
		if (logPath != null) {
			try {
				String logLevel = instance.config.getProperty("logLevel");
				if (logLevel==null) {
					// With logPath set but no logLevel, every level is logged.
					logLevel = "ALL";
				}
				// Accepts level names like FINE or integer values; anything else makes Level.parse
				// throw IllegalArgumentException, which is not caught here.
				log.setLevel(Level.parse(logLevel));
				
		        SimpleFormatter formatterTxt = new SimpleFormatter();
		        // Rotates across 10 files of up to 20,000,000 bytes each, appending to existing
		        // logs.
		        FileHandler fileTxt = new FileHandler(logPath , 20000000,10,true);
		        fileTxt.setFormatter( formatterTxt );
		        log.addHandler(fileTxt);
							
			} catch (IOException e) {
				System.err.println("Bad logPath:"+logPath);
			}
		}
	}
	
	static void loadConfig(String path) {
		
		instance = getInstance();		
		try {
			FileInputStream in = new FileInputStream(path);
			instance.config.load( in );
			in.close();
			// Must follow the load, because it reads logPath and logLevel from the loaded
			// properties.
			logSetup();
			String fixDumpPath =  instance.config.getProperty("fixDumpPath");
			if (fixDumpPath!=null) {
				// Append mode keeps earlier dumps when the proxy restarts.
				instance.fixDump  =  new FileOutputStream(fixDumpPath,true);
			}
			String zlibDumpPath = instance.config.getProperty("zlibDumpPath");
			if (zlibDumpPath!=null) {
				instance.zlibDump =  new FileOutputStream(zlibDumpPath,true); 
			}

		} catch (IOException e) {
			// An unreadable config file or a dump file that cannot be opened stops the proxy.
			e.printStackTrace();
			throw new RuntimeException("Could not load config.");
		}
	}
}
