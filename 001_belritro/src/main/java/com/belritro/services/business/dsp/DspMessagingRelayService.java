package com.belritro.services.business.dsp;

import com.belritro.io.StreamUtil;
import com.belritro.services.system.dsp.handler.CharHandler;
import com.belritro.services.system.dsp.handler.HexEncoderDecoder;
import com.belritro.services.system.dsp.handler.PackedDecimalHandler;
import com.belritro.util.Utilities;
import com.belritro.util.io.FileUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DspMessagingRelayService {
    
    private static Log log = LogFactory.getLog(DspMessagingRelayService.class);
    private static final int PORT_NUMBER = 6004;
    private Thread runningThread;
    private ServerSocket serverSocket;

	/**
	 * Copy-on-write lets stop iterate over the list while client threads add and remove sockets
	 * concurrently.
	 */
	private List<Socket> clientSocketList = new CopyOnWriteArrayList<Socket>();
    private Integer lengthWidthOverride = null;
    private Integer transactionCodeOffsetOverride;
    private Integer transactionCodeWidthOverride;
    private Random random = new Random();
    
    /**
     * handleRequest reads these overrides once, when it starts, so they only affect a relay
     * started after this call. All three overrides are set together.
     */
    public void setConfigurationOverrides(int lengthWidth, int transactionCodeOffset, int transactionCodeLength){    	
    	lengthWidthOverride = lengthWidth;
    	transactionCodeOffsetOverride = transactionCodeOffset;
    	transactionCodeWidthOverride = transactionCodeLength;
    }
    
    private Properties loadProperties() throws IOException{
    	return Utilities.load(DspMessagingService.DSP_CONFIGURATION_FILE_NAME);
    }
        
    /**
     * Never returns normally: it loops on accept until stop closes the server socket, which makes
     * accept throw.
     */
    private void handleRequest() throws Exception{
    	Properties prop = loadProperties();
    	final int lengthFieldWidth;
    	if(lengthWidthOverride != null){
    		lengthFieldWidth = lengthWidthOverride;
    	} else {
        	// Each setting is taken from the override first, then the property, then the default.
        	// With defaults, the code begins 331 + 4 = 335 bytes into the request.
        	lengthFieldWidth = Integer.parseInt(prop.getProperty("dsp.messagelengthfieldwidth", "4"));    		
    	}
    	final int transactionCodeOffset;
    	if(transactionCodeOffsetOverride == null){
        	transactionCodeOffset = Integer.parseInt(prop.getProperty("dsp.relaytransactioncodeoffset", "331")); // Default transaction code offset
    	} else {
    		transactionCodeOffset = transactionCodeOffsetOverride;
    	}
    	final int transactionCodeWidth;
    	if(transactionCodeWidthOverride == null){
        	transactionCodeWidth = Integer.parseInt(prop.getProperty("dsp.relaytransactioncodewidth", "3")); // Default transaction code width
    	} else {
    		transactionCodeWidth = transactionCodeWidthOverride;
    	}    	
    	
        String path = prop.getProperty("dsp.relaypath");
        if(path == null)
        	path = "config/";
        final File responseFileDirectory = new File(path);
        Socket clientSocket;
        try {
            serverSocket = new ServerSocket(PORT_NUMBER);
        } 
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        while (true) {
			clientSocket = serverSocket.accept();
			clientSocketList.add(clientSocket);
			final Socket s = clientSocket;
			// Each connection gets its own thread, so a silent client does not block accept. The
			// outer finally always closes the socket and removes it from the tracked list.
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						DataInputStream fromClient = null;
						PrintStream toClient = null;
			            byte [] baReturnMsg = null;
			            int length =0;
			            try{
			            	fromClient = new DataInputStream(s.getInputStream());
			                toClient = new PrintStream(s.getOutputStream());
			            } catch (IOException e) {
			            	log.debug(e);
			            	// Nothing can be read or answered; the finally block closes the socket.
			            	return;
			            }
			            log.info("DspRelay: Accepting connection....");
			            
			            // Give up waiting for data 5 minutes after the connection was accepted
			            final long TIMEOUT = 5*60*1000;
			            long timeout = System.currentTimeMillis() + TIMEOUT;
			            while(true){
			            	// If the timeout is reached, length stays 0, so an empty request is
			            	// read and handled by the too-short path below.
			            	if(System.currentTimeMillis() > timeout){
			            		log.info("DspRelay: Connection timeout....");
			            		break;
			            	}
			        		try {
								length = fromClient.available();
			        		}
			        		catch(IOException ex) {
			        			throw new RuntimeException(ex);
			        		}
			        		if(length != 0){
			        			break;
			        		}
			        		// Try again in 300ms
			        		try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								// doesn't matter
							}
			            }
			            log.info("DspRelay: Reading "+length + " bytes");
		        		byte[] requestBytes = new byte[length];
		        		try {
							fromClient.read(requestBytes);
						} 
		        		catch(Exception ex) {
		        			ex.printStackTrace();
		        		}
			            byte[] transactionCodeBuffer = new byte[transactionCodeWidth];
			            String transactionCode = null;
			            // The code lies after the length prefix, so the request must reach offset
			            // + prefix + width bytes; with defaults that is 331 + 4 + 3 = 338. Shorter
			            // requests leave transactionCode null.
			            if(requestBytes.length >= transactionCodeOffset + lengthFieldWidth + transactionCodeWidth){
			            	for (int i = 0; i < transactionCodeWidth; i++) {
			            		transactionCodeBuffer[i] = requestBytes[transactionCodeOffset+lengthFieldWidth+i];
							}
			            	try {
			            		// Widths below 10 are decoded as packed decimal and wider ones as
			            		// characters, both using the Cp1047 EBCDIC charset. A decode
			            		// failure leaves transactionCode null.
			            		if (transactionCodeWidth < 10) {
									PackedDecimalHandler handler = new PackedDecimalHandler();
				            		transactionCode = String.valueOf(handler.getValue(transactionCodeBuffer, "Cp1047"));
			            		} else {
			            		    CharHandler charHandler = new CharHandler();
			                        transactionCode = String.valueOf(charHandler.getValue(transactionCodeBuffer, "Cp1047"));
			            		}
			            	}
			            	catch(Exception ex) {
			            		ex.printStackTrace();
			            	}
			            	log.info("DspRelay: Received Transaction code "+transactionCode + " at offset "+transactionCodeOffset);
			                if (transactionCode !=null){
			                    baReturnMsg=loadTransactionCodeResponse(responseFileDirectory, transactionCode);
			                }
			            }
			            try{
			            	// Without a code, the relay writes back transactionCodeBuffer. That
			            	// buffer holds the copied code bytes, or zeros if the request was too
			            	// short.
			            	if(transactionCode == null){
			            		toClient.write(transactionCodeBuffer);
			            	}
			            	else {
			            		toClient.write(baReturnMsg);
			            	}
			            }  catch(IOException ex) {
			                ex.printStackTrace();
						}
							finally {
								StreamUtil.closeFinally(toClient);
							}
			        byte[] sentBytes = transactionCode == null ? transactionCodeBuffer : baReturnMsg;
			        log.info("DspRelay: Sent "+sentBytes.length + " bytes " + HexEncoderDecoder.toHex(sentBytes));
						
						try {
							fromClient.close();
							toClient.close();
						} catch(IOException ex) {
				           ex.printStackTrace();
							}
					} finally {
				        try {
							s.close();
							clientSocketList.remove(s);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
			t.start();
        }
    }
    
    public void start() throws Exception{
    	// A second call does nothing while a listener thread reference exists.
    	if(runningThread != null){
    		return;
    	}
		Runnable r = new Runnable(){
			public void run() {
				try {
					handleRequest();
				} catch (Exception e) {
					// stop nulls runningThread before closing the server socket, so the exception
					// accept then throws is not printed; other failures are printed.
					if(runningThread != null)
						e.printStackTrace();
				}
			}			
		};
		runningThread = new Thread(r);
		runningThread.start();
    }
    public void stop() {
    	if(runningThread != null && runningThread.isAlive()){
    		// Clearing the field first lets start run again and tells the listener's catch that
    		// the shutdown was requested.
    		runningThread = null;
    		for (Iterator<Socket> iterator = clientSocketList.iterator(); iterator.hasNext();) {
				Socket clientSocket = iterator.next();
				if(clientSocket != null){
					try {
						clientSocket.shutdownInput();
						clientSocket.shutdownOutput();
						clientSocket.close();
					} catch (IOException e) {
					}
				}
			}
    		
    		if(serverSocket != null){
    			try {
					serverSocket.close();
				} catch (IOException e) {
					// Doesn't matter
				}
    			serverSocket = null;
    		}
    	}
    }
    
    private byte[] loadTransactionCodeResponse(File fromDir, final String tranCode) {
        byte [] baBytes;
        File f = null;
        // Every file whose name starts with the code is a hit, and one hit is picked at random, so
        // several files can give varied replies for one code. With no hit, a file named exactly as
        // the code is tried.
        File[] hits = fromDir.listFiles(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				return name.startsWith(tranCode);
			}
        });
        if(hits != null && hits.length > 0)
        	f = hits[random.nextInt(hits.length)];
        else
        	f = new File(fromDir, tranCode);
        // If the file's canonical path falls outside the response directory, the reply is empty
        // and the file is not read.
        if (!isWithinDirectory(fromDir, f)) {
            System.err.println("Not found: "+FileUtil.tryCanonical(f));
            return new byte[0];
        }
        try {
        	baBytes = FileUtil.readEntireFile(f, 1024);
        	try{
        		// The contents are first decoded as ASCII hex. If that throws anything, Base64 is
        		// tried, and if Base64 returns null the raw file bytes are sent unchanged.
        		byte[] tmp = HexEncoderDecoder.toByte(new String(baBytes));
        		log.info("DspRelay: Decoded "+FileUtil.tryCanonical(f)+" as ascii hex encoded file");
        		baBytes = tmp;
        	} catch (Throwable t){
        		byte[] tmp = Base64.decode(baBytes, 0, baBytes.length);
        		if(tmp != null){
        			baBytes = tmp;
        			log.info("DspRelay: Decoded "+FileUtil.tryCanonical(f)+" as ascii base 64 file");
        		}
        	}
        }
        catch (FileNotFoundException ex) {
            // A missing or unreadable file gives an empty reply instead of failing the connection.
            System.err.println("Not found: "+FileUtil.tryCanonical(f));
            baBytes = new byte[0];
        }
        catch(IOException ex) {
            System.err.println("Could not read: "+ FileUtil.tryCanonical(f));
            ex.printStackTrace();
            baBytes = new byte[0];
        }
        return baBytes;
    }

    private static boolean isWithinDirectory(File dir, File f) {
        try {
            String base = dir.getCanonicalPath();
            String path = f.getCanonicalPath();
            // Appending the separator stops a sibling such as config2 beside config from passing
            // the prefix test. A canonicalization error counts as outside.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }  
}
