/*
 * Turns a transaction code and a map of arguments into a binary request, sends it over a TCP
 * socket to the configured host, and decodes the reply back into a map of named fields. Each
 * request and reply is laid out by two XML mapping documents: a shared header and a
 * per-transaction body, each with a send and a receive field list. The documents are read either
 * from files under the configured path or from a map of registered documents keyed by requestor
 * UID. The request is framed with a length prefix, and sendRequest repeats the exchange on one
 * socket while the reply sets the more-records indicator. Configuration, prefix width and prefix
 * handler class are loaded lazily on first use and cached on the instance.
 */
package com.belritro.services.business.dsp;

import com.belritro.io.StreamUtil;
import com.belritro.log.DefaultLogProvider;
import com.belritro.log.ILogProvider;
import com.belritro.services.business.dsp.impl.LegacyHandlerAbbreviationParser;
import com.belritro.services.business.dsp.impl.MessageBrokerDataParser;
import com.belritro.services.business.dsp.impl.SilverLakeDspField;
import com.belritro.services.system.dsp.handler.BinaryHandler;
import com.belritro.services.system.dsp.handler.DSPHandlerException;
import com.belritro.services.system.dsp.handler.HexEncoderDecoder;
import com.belritro.services.system.dsp.handler.IDSPHandler;
import com.belritro.util.Strings;
import com.belritro.util.Utilities;
import com.belritro.util.io.FileUtil;
import com.belritro.util.reflect.Reflect;
import com.belritro.util.xml.DOMDocumentUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance keeps its own lazily filled caches and counter, so two instances read the
 * configuration file separately.
 */
public class DspMessagingService {
    /**
	  * response message returned from DSP in Base64.
    */
    private static final String RESPONSE_BYTES_BASE64 = "RESPONSE_BYTES_BASE64";
    /**
	  * request message sent to DSP in Base64.
    */
    private static final String REQUEST_BYTES_BASE64 = "REQUEST_BYTES_BASE64";
	/**
	 * Result-map key holding the number of reply bytes left in the stream once the header fields
	 * have been decoded, which is the body length.
	 */
	public static final  String MESSAGE_BODY_BYTE_LENGTH = "MESSAGE_BODY_BYTE_LENGTH";
	public static final  String DSP_CONFIGURATION_FILE_NAME = "dsp.properties";
	/**
	 * Property naming comma-separated mapping files; the first entry is the header document file,
	 * and getAvailableTransactions returns the entries after it.
	 */
	private static final String DSP_MAPPING_FILE = "dsp.mappingfile";
	/**
	 * Reply timeout in milliseconds, default 10000, turned into a deadline at the start of each
	 * handleReply call.
	 */
	private static final String DSP_TIMEOUT = "dsp.timeout";
	/**
	 * Width in bytes of the length prefix that starts each request and reply; default 4.
	 */
	private static final String DSP_MESSAGE_LENGTH_FIELD_WIDTH = "dsp.messagelengthfieldwidth";
	/**
	 * Fully qualified class name of the handler that encodes and decodes the length prefix;
	 * defaults to BinaryHandler.
	 */
	private static final String DSP_MESSAGE_LENGTH_FIELD_TYPE = "dsp.messagelengthfieldtype";
	/**
	 * Upper bound on request/reply rounds in sendRequest, default 10, unless an argument overrides
	 * it.
	 */
	private static final String DSP_MAX_NO_OF_LOOPS = "dsp.maxnoofloops";
	private static final String DSP_HOST = "dsp.host";
	private static final String DSP_PORT = "dsp.port";
	private static final String DSP_PATH = "dsp.xmlpath";
	/**
	 * Argument key that, when present, replaces the round limit after each completed round.
	 */
	private static final String MAX_NO_OF_LOOPS = "MAX_NO_OF_LOOPS";
	/**
	 * A decoded reply value of exactly "Y" asks for another round; the same key is then written
	 * into the arguments for the next request.
	 */
	private static final String MORE_RECORDS_INDICATOR = "MORE_RECORDS_INDICATOR";
	/**
	 * Root-level child element names that hold the outgoing and the incoming field lists of a
	 * mapping document.
	 */
	private static final String SEND = "send";
	private static final String RECEIVE = "receive";
	/**
	 * Java charset name for an EBCDIC code page, handed to every field handler for encoding and
	 * decoding.
	 */
	private static final String ENCODING_TYPE = "Cp1047";
	/**
	 * Multiplied by 100 to give the poll sleep in milliseconds while waiting for a reply; default
	 * 2 gives 200 ms.
	 */
	private static final String CONGESTION_FACTOR = "dsp.congestionfactor";
	/**
	 * Registered documents, read by getDocument(String, boolean) under keys "<uid>_Header" and
	 * "<uid>_Transaction"; null until registerFile or setDocumentMap fills it.
	 */
	private Map documentMap;
	private ILogProvider log = null;
	
	private Properties dspProperties;
	private static final String REQUESTOR_UID = "REQUESTOR_UID";
	/**
	 * Set only from the REQUESTOR_UID argument and never reset to null by this class.
	 */
	private String serviceRequestorUID;
	/**
	 * Starts at 1 and increments once per sendRequest call; the value tags the log lines of that
	 * call so they can be matched up.
	 */
	private AtomicLong requestSequence = new AtomicLong(1L);
	/**
	 * Null means not yet read from configuration; filled once by getMessageLengthFieldWidth.
	 */
	private Integer messageLengthFieldWidth;
	private Class<? extends IDSPHandler> messageLengthFieldType;

	
	/**
	 * Resolves both mapping documents for the code, then sends with the configured prefix width
	 * and class. transactionArgs must be non-null and mutable, because later steps write
	 * MORE_RECORDS_INDICATOR and repeating reply fields into it.
	 */
	public Map<String, Object> invokeRequest(String transactionCode, Map<String, Object> transactionArgs) throws UnknownHostException, IOException, DSPHandlerException{
		if(transactionCode == null){
			throw new RuntimeException("Required value for transaction code is missing.");
		}
		// The UID is stored on the instance before the documents are resolved, so this call reads
		// the requestor's registered documents; once set, every later call on this service reads
		// registered documents instead of files, even calls that pass no UID. Both steps hold the
		// instance lock, so a concurrent call cannot swap the UID in between.
		Document header, body;
		synchronized(this){
			if(transactionArgs.get(REQUESTOR_UID) != null){
				serviceRequestorUID = (String)transactionArgs.get(REQUESTOR_UID);
			}
			header = getHeaderDocument(transactionCode);
			body = getBodyDocument(transactionCode);
		}
		Class<? extends IDSPHandler> handler = getMessageLengthFieldType();
		return sendRequest(transactionCode, transactionArgs,header,body, getMessageLengthFieldWidth(), handler);
	}

	/**
	 * Decodes a reply already held in memory, without a socket. A width of -1 or a null handler
	 * class selects the configured values; the empty transaction code and fresh argument map mean
	 * repeating fields land in a map that is then discarded.
	 */
	public Map<String, Object> parse(byte[] existingResponseToParse, Document header, Document body, int messageLengthFieldWidth, Class<? extends IDSPHandler> fieldWidthHandler) 
	throws IOException, DSPHandlerException{
		if(messageLengthFieldWidth == -1){
			messageLengthFieldWidth = getMessageLengthFieldWidth();
		}
		if(fieldWidthHandler == null){
			fieldWidthHandler = getMessageLengthFieldType();
		}
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// handleReply still polls with its sleep and deadline here; a byte-array stream reports
		// all its bytes as available at once, so it completes after one congestion sleep.
		resultMap.putAll(handleReply(new ByteArrayInputStream(existingResponseToParse), messageLengthFieldWidth, fieldWidthHandler, "", new HashMap(), header, body));
		return resultMap;
	}
	
	/**
	 * Opens one socket, then for each round writes a request and decodes its reply on that same
	 * socket, merging each reply into a single result map. The prefix defaults are the same as in
	 * parse.
	 */
	public Map<String, Object> sendRequest(String transactionCode, Map<String, Object> transactionArgs, 
			Document header, Document body, int messageLengthFieldWidth, Class<? extends IDSPHandler> fieldWidthHandler) 
		throws UnknownHostException, IOException, DSPHandlerException,
			SocketException {
		long id = requestSequence.getAndIncrement();
		String ip = getServerIP();
		int port = getServerPort();
		// A non-numeric property value makes Integer.parseInt throw NumberFormatException before
		// any connection is opened.
		int maxNoOfLoops = Integer.parseInt(getDSPConfig().getProperty(DSP_MAX_NO_OF_LOOPS, "10"));
		if(messageLengthFieldWidth == -1){
			messageLengthFieldWidth = getMessageLengthFieldWidth() ;
		}
		if(fieldWidthHandler == null){
			fieldWidthHandler = getMessageLengthFieldType();
		}
		Socket connection = null;
		try {
			connection = getDSPConnection(ip, port);
			
			Map<String, Object> resultMap = new HashMap<String, Object>();
			List records = null;
			getLog().emit("DSP_ARGUMENT_LIST", new Object[]{id, transactionCode, transactionArgs});
			for (int i = 0; i < maxNoOfLoops; i++) {
				byte[] requestBytes = transmitMsg(transactionCode, messageLengthFieldWidth, fieldWidthHandler, connection, transactionArgs,
						header,  body);
				resultMap.put("REQUEST_BYTES", requestBytes);
				resultMap.put(REQUEST_BYTES_BASE64, base64EncodeBytesNeverFail(requestBytes));
				// putAll overwrites keys from earlier rounds, so only the last reply's BYTES and
				// header fields survive in the result. RECORDS gathers the records of every round.
				resultMap.putAll(handleReply(connection.getInputStream(), messageLengthFieldWidth, fieldWidthHandler, transactionCode, transactionArgs, header, body));
				// Worked trace: round 1 returns list A and asks for more, so records becomes A.
				// Round 2 returns a new list B; B is not A, so B's entries are appended to A and A
				// is put back. If a reply has no RECORDS key, the map still holds A, the identity
				// check fails, and nothing is appended twice.
				if(records != null && resultMap.get("RECORDS") != records){
					records.addAll((List)resultMap.get("RECORDS"));
					resultMap.put("RECORDS", records);
				}

				maxNoOfLoops = transactionArgs.get(MAX_NO_OF_LOOPS) != null ? Integer.parseInt(transactionArgs.get(MAX_NO_OF_LOOPS).toString()) : maxNoOfLoops;
				
				// Any other value, including null or "y", ends the rounds.
				if (!"Y".equals(resultMap.get(MORE_RECORDS_INDICATOR))) {
					break;
				} else{
					// This writes into the caller's map, so the next request carries the indicator
					// when a send field has that name; repeating fields decoded into
					// transactionArgs are also sent back the same way.
					transactionArgs.put(MORE_RECORDS_INDICATOR, "Y");
					records = (List)resultMap.get("RECORDS");
				}
			}
			// An exception thrown inside the loop leaves this method before reaching this line; the
			// finally block below closes the socket then.
			closeConnection(connection);
			getLog().emit("DSP_RESULT_RETURN", new Object[]{id, transactionCode, resultMap.get("RECORDS")});
			// The copy drops only the Base64 strings for the tracking log line; the returned map
			// keeps them, and the raw REQUEST_BYTES and BYTES arrays stay in the copy.
			Map<String, Object> resultLessBase64 = new HashMap<String, Object>(resultMap);
			resultLessBase64.remove(RESPONSE_BYTES_BASE64);
			resultLessBase64.remove(REQUEST_BYTES_BASE64);
			getLog().emit("DSP_REQ_TRACK", new Object[]{id, ip, port, resultLessBase64.toString()});
			return resultMap;
		} catch (SocketException e) {
			getLog().emit("DSP_SOCKET_ERROR", e, new Object[]{ip, port, transactionCode});
			throw e;
		} finally {
			StreamUtil.closeFinally(connection);
		}
	}

	private String base64EncodeBytesNeverFail(byte[] requestBytes) {
		try{
			return Base64.encodeBytes(requestBytes);
		} catch (Throwable t){
			// This should never happen as we should be able to encode any byte
			// array. But this is a defensive measure in case something really
			// bad happens, at least we won't blow up the call;
			return "";
		}
	}
	
	/**
	 * The value is split on commas without trimming, so "h.xml, a.xml" yields " a.xml" with a
	 * leading space as a file name.
	 */
	private String[] getConfigFiles(){
		String files = getDSPConfig().getProperty(DSP_MAPPING_FILE);
		if (files==null) {
			throw new RuntimeException("Required DSP mapping files not found. Program aborted.");
		}
		return files.split(",");
	}
	/**
	 * The first call loads dsp.properties and checks for the mapping-file, host and port keys,
	 * throwing IllegalArgumentException for the first one missing; later calls return the cached
	 * object without loading again.
	 */
	private Properties getDSPConfig() {
		if(dspProperties == null){
			try {
				dspProperties = Utilities.load(DSP_CONFIGURATION_FILE_NAME);
				if(dspProperties == null) {
					getLog().emit("DSP_MISSING_CONFIG_FILE_ERROR", new Object[] { DSP_CONFIGURATION_FILE_NAME, DSP_CONFIGURATION_FILE_NAME });
					throw new IllegalArgumentException("Required DSP configuration properties file '" + DSP_CONFIGURATION_FILE_NAME + "' not found");
				}
			} catch (IOException e) {
				getLog().emit("DSP_MISSING_CONFIG_FILE_ERROR", new Object[] { DSP_CONFIGURATION_FILE_NAME, DSP_CONFIGURATION_FILE_NAME });
				throw new IllegalArgumentException("Required DSP configuration properties file '" + DSP_CONFIGURATION_FILE_NAME + "' not found");
			}
			if (!dspProperties.containsKey(DSP_MAPPING_FILE)){
				getLog().emit("DSP_MISSING_MAPPING_FILE_ERROR", new Object[] { DSP_MAPPING_FILE, DSP_MAPPING_FILE });
				throw new IllegalArgumentException("Required property '" + DSP_MAPPING_FILE + "' not found. Program aborted.");
			}		
			if (!dspProperties.containsKey(DSP_HOST)) {
				getLog().emit("DSP_MISSING_DSP_HOST_ERROR", new Object[] { DSP_HOST, DSP_HOST });
				throw new IllegalArgumentException("Required property '" + DSP_HOST + "' not found, request could not be completed");
			}		
			if (!dspProperties.containsKey(DSP_PORT)) {
				getLog().emit("DSP_MISSING_DSP_PORT_ERROR", new Object[] { DSP_PORT, DSP_PORT });
				throw new IllegalArgumentException("Required property '" + DSP_PORT + "' not found, request could not be completed");
			}
		}
		return dspProperties;
	}
	private String getServerIP() {
		return getDSPConfig().getProperty(DSP_HOST);
	}
	private int getServerPort() {
		// A non-numeric port makes Integer.parseInt throw NumberFormatException.
		return Integer.parseInt(getDSPConfig().getProperty(DSP_PORT));
	}
	private String getConfigFilePath() {
		return getDSPConfig().getProperty(DSP_PATH,"");
	}
	/**
	 * The socket connects in its constructor; the dsp.timeout deadline only starts later, in
	 * handleReply.
	 */
	private Socket getDSPConnection(String relayHost, int relayPort)
	throws UnknownHostException, IOException {
		return new Socket(relayHost, relayPort);
	}

	/**
	 * Input and output are shut down before the close; any exception is logged and not rethrown,
	 * so a failed close cannot discard a result already decoded.
	 */
	private void closeConnection(Socket dspConnection) {
		try {
			dspConnection.shutdownInput();
			dspConnection.shutdownOutput();
			dspConnection.close();
		} catch (Exception e) {
			getLog().emit("DSP_UNEXPECTED_EXCEPTION", e, new Object[0]);
		}
	}

	
	/**
	 * Synchronized so that concurrent first calls create and register a single provider for the
	 * instance.
	 */
	protected synchronized ILogProvider getLog() {
		if (log == null) {
			log = new DefaultLogProvider();
			log.register(new DspMessagingServiceLog());
		}
		return log;
	}

	/**
	 * With a UID set, the registered "_Transaction" document is used whatever the transaction code
	 * is; otherwise the file is named from the code, for example code 1234 reads "MB1234.xml" from
	 * the configured path.
	 */
	private Document getBodyDocument(String transactionCode) {
		Document transactionBodyDocument;
		if(serviceRequestorUID != null){
			transactionBodyDocument = getDocument(serviceRequestorUID , false);
		}else{
			String fileName = "MB" +  transactionCode + ".xml";
		    transactionBodyDocument = getDocument(getConfigFilePath(), fileName );
		    // The file reader returns null for any read or parse failure and has already logged
		    // it, so this only adds the transaction-level error.
		    if(transactionBodyDocument == null) {
		    	String configFilePath = getConfigFilePath();
		    	File configDir = new File(configFilePath);
		    	File child = new File(configDir, fileName);
		    	getLog().emit("DSP_MISSING_MBASE_FILE_ERROR", new Object[]{transactionCode, transactionCode});
		    	throw new IllegalArgumentException("DSP INTERACTOR:  Required configuration file '" +
		    			FileUtil.tryCanonical(child)+"' could not be  found in register.");
		    }
		}
		return transactionBodyDocument;
	}

	/**
	 * With a UID set, the registered "_Header" document is used; otherwise the first file listed
	 * in dsp.mappingfile is read from the configured path.
	 */
	private Document getHeaderDocument(String transactionCode) {
		Document headerDocument = null;
		
		if(serviceRequestorUID != null){
			headerDocument = getDocument(serviceRequestorUID , true);
		}else{
			String configFilePath = getConfigFilePath();
			File configDir = new File(configFilePath);
			String[] files = getConfigFiles();
	        headerDocument = getDocument(configFilePath,files[0]);
	        if(headerDocument == null){
	        	File child = new File(configDir, files[0]);
	        	throw new RuntimeException("Required configuration file '" 
	        			+ FileUtil.tryCanonical(child) + "' could not be found");
	        }
		}
		return headerDocument;
	}
	
	
	/**
	 * Encodes the header's send fields and then the body's send fields, each with the handler map
	 * of its own document, frames both with the length prefix and writes them in one flush. It
	 * returns the exact bytes written, which sendRequest stores in the result.
	 */
	private byte[] transmitMsg(String transactionCode,
			int messageLengthFieldWidth, Class<? extends IDSPHandler> fieldWidthHandler, 
			Socket dspConnection, Map<String, Object> transactionArgs, Document headerDocument, Document transactionBodyDocument)
			throws IOException,DSPHandlerException {
		LegacyHandlerAbbreviationParser hParser = new LegacyHandlerAbbreviationParser();
		// Handlers are looked up per document, so the header and body fields each resolve their
		// handlers only from their own document.
		Map handlers = hParser.getHandlers(headerDocument);
		Element headerSend = DOMDocumentUtil.getFirstChildElementWithName(SEND, headerDocument.getDocumentElement());
		byte[] baHeader = getBytes(transactionCode, handlers, getAllFields(transactionCode, headerSend), transactionArgs);
		handlers = hParser.getHandlers(transactionBodyDocument);
		Element bodySend = DOMDocumentUtil.getFirstChildElementWithName(SEND, transactionBodyDocument.getDocumentElement()); 
		byte[] baContent = getBytes(transactionCode, handlers, getAllFields(transactionCode, bodySend), transactionArgs);
		// Only framing and writing are wrapped; IOExceptions from encoding the fields propagate as
		// they are.
		try {
			byte[] requestBytes = getFullRequestContent(messageLengthFieldWidth, fieldWidthHandler, baHeader, baContent);
			getLog().emit("DSP_REQUEST_BYTES", new Object[]{transactionCode, HexEncoderDecoder.toHex(requestBytes)});
			OutputStream outputStream = dspConnection.getOutputStream();
			outputStream
					.write(requestBytes);
			outputStream.flush(); 
			return requestBytes;
		} catch (IOException e) {
			getLog().emit("DSP_UNEXPECTED_EXCEPTION", e, new Object[0]);
			throw new IOException("Exception occurred when sending request to DSP Server", e);
		}
	}
	/**
	 * The prefix encodes the header plus body length and does not count itself. With BinaryHandler
	 * it is written as big-endian hex: 300 bytes at width 4 gives "12c", padded to "0000012c",
	 * then bytes 00 00 01 2C. Any other class gets the decimal string "300" with the width and the
	 * charset.
	 */
	public byte[] getFullRequestContent(int messageLengthFieldWidth, Class<? extends IDSPHandler> fieldType, byte[] baHeader, byte[] baContent)
	throws IOException, DSPHandlerException {
		ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
		try{
			int length = baHeader.length + baContent.length;
			if(fieldType.equals(BinaryHandler.class)){
				String lengthInHex = Integer.toHexString(length);
				String paddedLengthInHex = Strings.leftPad(lengthInHex, messageLengthFieldWidth * 2, '0');
				outputBuffer.write(HexEncoderDecoder.toByte(paddedLengthInHex));
			} else {
				// The class needs an accessible no-argument constructor; instantiation failures
				// are rethrown as DSPHandlerException.
				IDSPHandler newInstance = fieldType.newInstance();
				byte[] value = (byte[]) newInstance.getValue((length)+"",messageLengthFieldWidth, ENCODING_TYPE);
				outputBuffer.write(value);
			}
			outputBuffer.write(baHeader);
			outputBuffer.write(baContent);
			return outputBuffer.toByteArray();
		}catch(InstantiationException e){
			throw new DSPHandlerException(e);
		}catch(IllegalAccessException e){
			throw new DSPHandlerException(e); 
		}finally{
			// Closing a ByteArrayOutputStream has no effect on the array already returned by
			// toByteArray.
			outputBuffer.close();
		}
	}

	/**
	 * Parsed once from configuration with default 4; a non-numeric value throws
	 * NumberFormatException on every call, since nothing is cached then.
	 */
	private int getMessageLengthFieldWidth() {
		if(messageLengthFieldWidth == null){
			messageLengthFieldWidth = Integer.parseInt(getDSPConfig().getProperty(DSP_MESSAGE_LENGTH_FIELD_WIDTH, "4"));
			getLog().emit("DSP_ML_FIELD_WIDTH", new Object[]{messageLengthFieldWidth, DSP_MESSAGE_LENGTH_FIELD_WIDTH});
		}
		return messageLengthFieldWidth;
	}
	@SuppressWarnings("unchecked")
	private Class<? extends IDSPHandler> getMessageLengthFieldType() throws DSPHandlerException{
		if (messageLengthFieldType == null) {
			String text = getDSPConfig().getProperty(DSP_MESSAGE_LENGTH_FIELD_TYPE, BinaryHandler.class.getName());
			try {
				messageLengthFieldType = (Class<? extends IDSPHandler>) Class.forName(text);
			} catch (ClassNotFoundException e) {
				throw new DSPHandlerException(e);
			}
			getLog().emit("DSP_ML_FIELD_WIDTH", new Object[]{messageLengthFieldWidth, DSP_MESSAGE_LENGTH_FIELD_WIDTH});
		}
		return messageLengthFieldType;
	}

	
	/**
	 * Waits until the reply's bytes have arrived, then splits them into a prefix and a body and
	 * decodes the header and body fields into one map. The reply counts as complete only when the
	 * bytes after the prefix equal the declared length exactly. Example with width 4 and prefix
	 * 300: 250 body bytes available gives len 254, and 254 minus 4 is not 300, so it sleeps; at
	 * 300 available, len is 304 and the loop exits.
	 */
	@SuppressWarnings("unchecked")
	private Map handleReply(InputStream is, int messageLengthFieldWidth, Class<? extends IDSPHandler> widthHandler, String transactionCode, Map transactionArgs, Document headerDocument, Document bodyDocument)throws IOException, DSPHandlerException {
		int len = 0;
	    // need to wait until we can check to see if there's some data in the input 
	    // stream so that we know we have something to read from it called available().
	    // a timeout function has been implemented to ensure that the system will not wait 
	    // until eternity for the data to arrive
	    long until = System.currentTimeMillis() + Integer.parseInt(getDSPConfig().getProperty(DSP_TIMEOUT, "10000"));
	    // A non-numeric value throws NumberFormatException before any waiting starts.
	    long congestionFactor = Long.parseLong(getDSPConfig().getProperty(CONGESTION_FACTOR, "2"));
	    int msgLength = 0;
	    // Holds the length prefix, exactly as many bytes as the prefix width.
	    byte[] msg = new byte[messageLengthFieldWidth];
	    while (true) { 
	    	if (System.currentTimeMillis() > until) {
	    		throw new IOException("Connection timeout while trying to receive reply from host");
	    	}
	    	// Nothing is read until at least one byte is available; until then the outer loop only
	    	// sleeps and checks the deadline.
	    	if (is.available() != 0){
	    		do{ 
		    		// read the length of the remaining message and, we assume, 
		    		// the entire message from the available() method that returns 
		    		// the number of bytes available to be read
	    			try{
	    				Thread.sleep(congestionFactor*100);
	    			} catch (InterruptedException ex){
	    				Thread.currentThread().interrupt();
	    				throw new InterruptedIOException("Interrupted while waiting for reply from host");
	    			}
	    			if (System.currentTimeMillis() > until) {
			    		throw new IOException("Connection timeout while trying to receive reply from host");
			    	}
	    			// len counts the prefix too: once the prefix has been read, its width is added.
	    			len = is.available() + (msgLength == 0 ? 0 : msg.length);
	    			// The prefix is read only once, while msgLength is still 0; later passes only
	    			// re-measure available() and compare.
	    			if (msgLength == 0){
	    				is.read(msg);
	    				// The BinaryHandler result is turned into a String with the platform
	    				// default charset and parsed as a decimal integer; other classes may
	    				// return a Number or anything whose toString parses as an integer.
	    				if(widthHandler.equals(BinaryHandler.class)){
	    					BinaryHandler bh = new BinaryHandler();
			    			msgLength = Integer.parseInt(new String((byte[]) bh.getValue(msg, ENCODING_TYPE)));
			    		} else{
			    			try{
			    				IDSPHandler newInstance = widthHandler.newInstance();
			    				Object v = newInstance.getValue(msg, ENCODING_TYPE);
			    				if(v instanceof Number){
			    					msgLength = ((Number)v).intValue();
			    				}else{
				    				msgLength = Integer.parseInt(v.toString());
			    				}
			    			}catch(InstantiationException e){
			    				throw new IllegalArgumentException("An invalid class was selected to handle field width", e);
			    			}catch(IllegalAccessException e){
			    				throw new IllegalArgumentException("An invalid class was selected to handle field width", e);
			    			}
			    		}
	    			}
	    		} while (len - msg.length != msgLength);
		    	// The buffer is sized from available() again, and len counts the prefix and the
		    	// body, so returnBA holds the prefix followed by the body.
		    	byte[] tempBA = new byte[is.available()];
		    	// len already includes the prefix width, so the array has room for the prefix at
		    	// offset 0 followed by the body.
		    	byte[] returnBA = new byte[len];
		    	is.read(tempBA);
		    	// reconstruct the entire message from the length prefix read in 
		    	// above and the rest of the message read in here
		    	System.arraycopy(msg, 0, returnBA, 0, msg.length);
		    	System.arraycopy(tempBA, 0, returnBA, msg.length, tempBA.length);
		    	// allocate an empty map where all of our decoded header fields
		    	// and decoded body fields will go
		    	Map resultMap = new HashMap();
		    	// decode the header to populate any header fields
		    	LegacyHandlerAbbreviationParser hParser = new LegacyHandlerAbbreviationParser();
		    	Map handlers = hParser.getHandlers(headerDocument);
				// A null stream makes decodeMsg start a new stream over the whole reply, prefix
				// included, so header start locations count from the first prefix byte.
				ByteArrayInputStream bais = decodeMsg(null, returnBA, handlers, DOMDocumentUtil.getFirstChildElementWithName(RECEIVE, headerDocument.getDocumentElement()), resultMap, transactionArgs);
				handlers = hParser.getHandlers(bodyDocument);
				// the number of bytes left after the header has been decoded,
				// i.e. the length of the message body
				int lengthOfMessageBody = bais.available();
				// just to make it convenient, throw the body byte length into 
				// the result map to be accessed later
				resultMap.put(MESSAGE_BODY_BYTE_LENGTH, lengthOfMessageBody);
				// The same stream continues from where header decoding stopped, so body locations
				// count from the end of the header.
				decodeMsg(bais, returnBA, handlers, DOMDocumentUtil.getFirstChildElementWithName(RECEIVE, bodyDocument.getDocumentElement()), resultMap, transactionArgs);
				// BYTES holds the whole reply, length prefix included.
				resultMap.put("BYTES", returnBA);
				resultMap.put(RESPONSE_BYTES_BASE64, base64EncodeBytesNeverFail(returnBA));
				return resultMap;
	    	}
	    	// Sleeps between polls while no bytes are available; an interrupt restores the flag
	    	// and aborts with InterruptedIOException.
	    	try{
				Thread.sleep(congestionFactor*100);
			} catch (InterruptedException ex){
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted while waiting for reply from host");
			}
	    }
	}
	
	/**
	 * Reads fields from the reply in two modes. With a null stream it decodes header fields
	 * straight into resultMap. With a stream it decodes body fields, unless the header's result
	 * code is present and not "AA"; then it skips the body and stores a single record built from
	 * the five header error code and reason pairs. For example, result code "AA" decodes the body
	 * normally, while any other code yields that single error record.
	 */
	@SuppressWarnings("unchecked")
	private ByteArrayInputStream decodeMsg(ByteArrayInputStream is, byte[] returnBA, Map handlers, Element receiveTag, Map resultMap, Map transactionArgs){
		ByteArrayInputStream bais = is;
		boolean repeat = false;
		boolean isHeader = true;
		List records = null;
		Map recordMap = null;
		if (is == null){
			bais = new ByteArrayInputStream(returnBA);
		} else {
			bais = is;
			isHeader = false;
			if (resultMap.get("RESPONSE_RESULT_CODE") != null && !((String) resultMap.get("RESPONSE_RESULT_CODE")).equals("AA")){
				records = new ArrayList();
				recordMap = new HashMap();
				recordMap.put("RESPONSE_ERROR_CODE_1", resultMap.get("RESPONSE_ERROR_CODE_1"));
				recordMap.put("RESPONSE_REASON_FOR_CODE_1", resultMap.get("RESPONSE_REASON_FOR_CODE_1"));
				recordMap.put("RESPONSE_ERROR_CODE_2", resultMap.get("RESPONSE_ERROR_CODE_2"));
				recordMap.put("RESPONSE_REASON_FOR_CODE_2", resultMap.get("RESPONSE_REASON_FOR_CODE_2"));
				recordMap.put("RESPONSE_ERROR_CODE_3", resultMap.get("RESPONSE_ERROR_CODE_3"));
				recordMap.put("RESPONSE_REASON_FOR_CODE_3", resultMap.get("RESPONSE_REASON_FOR_CODE_3"));
				recordMap.put("RESPONSE_ERROR_CODE_4", resultMap.get("RESPONSE_ERROR_CODE_4"));
				recordMap.put("RESPONSE_REASON_FOR_CODE_4", resultMap.get("RESPONSE_REASON_FOR_CODE_4"));
				recordMap.put("RESPONSE_ERROR_CODE_5", resultMap.get("RESPONSE_ERROR_CODE_5"));
				recordMap.put("RESPONSE_REASON_FOR_CODE_5", resultMap.get("RESPONSE_REASON_FOR_CODE_5"));
				records.add(recordMap);
				resultMap.put("RECORDS", records);
				return bais;
			}
		}
		byte[] read = null;
		String[] startEndPos = new String[2];
		int noOfBytesRead = 0;
		int noOfBytesSkip = 0;
		NodeList listOfFieldLists = receiveTag.getChildNodes();
		// Each child with children of its own is a field list; whitespace text nodes have none and
		// are skipped. Unlike the send side, element names are not checked here.
		for(int i=0; i<listOfFieldLists.getLength(); i++){
			if (listOfFieldLists.item(i).getChildNodes().getLength() != 0) {
				NodeList childs = listOfFieldLists.item(i).getChildNodes();
				// Attributes are read by index in the node's attribute map, not by name: index 0
				// is the repeat flag, 1 and 2 the start and end positions. Boolean.valueOf is true
				// only for "true", ignoring case.
				repeat = getAttr(listOfFieldLists.item(i)) == null || getAttr(listOfFieldLists.item(i))[0] == null ? false : Boolean.valueOf(getAttr(listOfFieldLists.item(i))[0]).booleanValue(); 
				if(getAttr(listOfFieldLists.item(i)) != null && getAttr(listOfFieldLists.item(i)).length > 1){
					startEndPos[0] = getAttr(listOfFieldLists.item(i))[1];
					startEndPos[1] = getAttr(listOfFieldLists.item(i))[2];
					noOfBytesSkip = Integer.parseInt(startEndPos[0])-1;
				}
				// One pass reads one record; it repeats while the list is repeating and unread
				// bytes remain.
				do{
					if (!isHeader && records == null){
						records = new ArrayList();
					}
					if (!isHeader){
						recordMap = new HashMap();
					}
					for(int a=0; a<childs.getLength(); a++){
						// At the start of each record after the first, bytes read in the previous
						// record are compared with the end position; with end 120 and 100 read, 20
						// bytes are skipped. With no end position the value is compared with
						// itself and nothing is skipped. An empty stream then stops the
						// repetition.
						if (a == 0 && noOfBytesRead != 0 && noOfBytesRead != (startEndPos[1] == null ? noOfBytesRead : Integer.parseInt(startEndPos[1]))){
							bais.skip(Integer.parseInt(startEndPos[1]) - noOfBytesRead);
							if (bais.available() == 0){
								repeat = false;
								break;
							}
						}
						// The byte counter is relative to the current record, so start locations
						// in a repeating list count from each record's first byte.
						if(a == 0){
							noOfBytesRead = 0;
						}
						if (childs.item(a).getNodeType() == Node.ELEMENT_NODE){
							Node node = childs.item(a);
							SilverLakeDspField f = new SilverLakeDspField((Element) node);
							String name = f.getName();
							String length = f.getByteLengthText();
							Integer location = f.getStartLocation();
							
							Object val = null;
							read = new byte[Integer.parseInt(length)];
							// Locations are 1-based: for the first located field, location 5 skips
							// 4 bytes and sets the counter to 4, so the skip computed just below
							// is 0.
							if (location != null && noOfBytesRead == 0 && location.intValue()-1 != noOfBytesRead){
								bais.skip(location.intValue()-1);
								noOfBytesRead = location.intValue()-1;
							}							
							// For later fields the gap is the location minus bytes read minus one:
							// after a 4-byte field at location 5 the counter is 8, so a field at
							// location 9 skips 0.
							if (location != null){
								noOfBytesSkip = location.intValue()-noOfBytesRead-1;
								bais.skip(noOfBytesSkip);
							}
							
							try {
								bais.read(read);
							} catch (IOException ex) {
								throw new RuntimeException("Exception occurred when intepreting reply from host", ex);
							}
							noOfBytesRead += Integer.parseInt(length) + noOfBytesSkip;
							// A DSPHandlerException is dropped here, so the field is still stored,
							// with a null value.
							try {
								val = getFieldValue(read, f, handlers);
							} catch (DSPHandlerException e) {
							}
							// Repeating body fields go into the record and also into
							// transactionArgs, where the last record's value overwrites earlier
							// ones; all other fields, including every header field, go to the top
							// level of resultMap.
							if (!isHeader && repeat){
								transactionArgs.put(name, val);
								recordMap.put(name, val);
							} 
							else{
								resultMap.put(name, val);
							}
						}
					}
					if (records != null && !recordMap.isEmpty()){
						records.add(recordMap);
					}
				} while(repeat && bais.available() != 0);
			}			
		}
		// records is only ever set in body mode, so header decoding never writes RECORDS.
		if (records != null){
			resultMap.put("RECORDS", records);
		}	
		// The returned stream stands after the last byte read; handleReply measures the body
		// length from it.
		return bais;
		
	}
	
	/**
	 * Returns null when the node has no attributes; otherwise the values in attribute-map index
	 * order.
	 */
	private String[] getAttr(Node node){
		String[] str = null;
		if (node.hasAttributes()) {
		    str = new String[node.getAttributes().getLength()];
		    for (int i = 0; i < node.getAttributes().getLength(); i++) {
		        str[i] = node.getAttributes().item(i).getNodeValue();
		    }
		}
		return str;
	}
	@SuppressWarnings("unchecked")
	private Object getFieldValue(byte[] ba, SilverLakeDspField f, Map handlers) throws DSPHandlerException {
		Map<String, Object> handler = f.getHandlerConfiguration();
		IDSPHandler textHandler = f.getHandlerInstance(handlers);
		if(handler.get("handler_properties") != null){
			textHandler.configure((Map) handler.get("handler_properties"));
		}
		return textHandler.getValue(ba, ENCODING_TYPE);
	}

	/**
	 * Fields are encoded in list order and concatenated. A non-empty argument wins over the field
	 * default, and TRANSACTION_CODE falls back to the transaction code. An empty-string argument
	 * is neither: it leaves the field default, even for TRANSACTION_CODE.
	 */
	private byte[] getBytes(String transactionCode, Map handlers, List<SilverLakeDspField> allFields, Map args) throws IOException, DSPHandlerException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		for(int a=0; a<allFields.size(); a++){
			SilverLakeDspField field = allFields.get(a);
			Object value = field.getDefaultFieldValue();
			Object argumentValue = args.get(field.getName());
			if(field.getName().equals("TRANSACTION_CODE")){
				if(argumentValue == null){
					value = transactionCode;
				}
			}
			// Only an argument equal to "" is ignored; any other non-null object, String or not,
			// replaces the value.
			if(argumentValue != null && !args.get(field.getName()).equals("")){
				Object newValue = argumentValue;
				getLog().emit("DSP_FIELD_ARG_USED", new Object[]{transactionCode, field.getName(), value, newValue});
				value = newValue;
			}
			byte[] bytes = getByteArray(field, value, handlers);
			// A handler that returns null instead of bytes aborts the whole request with
			// DSPHandlerException.
			if(bytes == null){
				throw new DSPHandlerException("Required data missing for " + field.getName() + " in transaction "+transactionCode+" resulting in a null byte array");
			}
			baos.write(bytes);
		}
		
		return baos.toByteArray();
	}

	/**
	 * Collects "field" elements from each "fieldlist" under the send or receive element, in
	 * document order; that order is the byte order of the request. A field missing its name,
	 * length or handler configuration aborts with IllegalArgumentException after it has been
	 * logged.
	 */
	private List<SilverLakeDspField> getAllFields(String transactionCode, Element sendOrReceiveNode) {
		List<SilverLakeDspField> allFields = new ArrayList<SilverLakeDspField>();
		Element[] fieldListNodes = DOMDocumentUtil.getChildElementsWithName("fieldlist", sendOrReceiveNode);
		for(int i=0; i<fieldListNodes.length; i++){
			Element[] fieldNodes = DOMDocumentUtil.getChildElementsWithName("field", fieldListNodes[i]);
			for(int a=0; a<fieldNodes.length; a++){
				SilverLakeDspField field = new SilverLakeDspField(fieldNodes[a]);
				allFields.add(field);
				getLog().emit("DSP_FIELD_DEFINED", new Object[]{transactionCode, field.getName(), field.getByteLengthText(), field.getDefaultFieldValue()});
				if (field.getByteLengthText() == null || field.getName() == null || field.getHandlerConfiguration() == null){
					throw new IllegalArgumentException("Invalid configuration file format, field found with no name, handler or length for transaction " + transactionCode);
				}
				field.getByteLength();
			}
		}
		return allFields;
	}

	@SuppressWarnings("unchecked")
	private byte[] getByteArray(SilverLakeDspField f, Object value, Map handlers) throws DSPHandlerException {
		IDSPHandler textHandler = f.getHandlerInstance(handlers);
		Map<String, Object> handler = f.getHandlerConfiguration();
		if(handler.get("handler_properties") != null){
			textHandler.configure((Map) handler.get("handler_properties"));
		}
		return (byte[]) textHandler.getValue(value, f.getByteLength(), ENCODING_TYPE);
	}

	/**
	 * Lists each send field of MB<name>.xml with its name and handler class type.
	 */
	public List<Map<String, Object>> getFieldList(String fileName) throws IOException {
		// Always reads the file under the configured path, even when a requestor UID is set and
		// registered documents are used elsewhere.
		Document doc = getDocument(getConfigFilePath(), "MB" + fileName  + ".xml");
		if(doc == null){
			getLog().emit("DSP_MISSING_MBASE_FILE_ERROR", new Object[]{fileName, fileName});
			throw new IOException("Required configuration file 'MB"+fileName+".xml' could not be found.");
		}
    	LegacyHandlerAbbreviationParser hParser = new LegacyHandlerAbbreviationParser();
		Map<String, IDSPHandler> handlers = hParser.getHandlers(doc);
		Element sendElement = DOMDocumentUtil.getFirstChildElementWithName(SEND, doc.getDocumentElement());
		return getContent(handlers, sendElement);
	}

	/**
	 * Returns one map per field element, with NAME and TYPE from the handler's class type. When
	 * the handler map has no entry, the handler is built by reflection from handler_type; failure
	 * is logged and rethrown without its cause.
	 */
	private List<Map<String, Object>> getContent(Map handlers, Element fields) {
		List fieldList = new ArrayList();
		NodeList parent = fields.getChildNodes();
		for(int i=0; i<parent.getLength(); i++){
			if (parent.item(i).getChildNodes().getLength() != 0) {
				NodeList childs = parent.item(i).getChildNodes();
    			for(int a=0; a<childs.getLength(); a++){
    				if (childs.item(a).getNodeType() == Node.ELEMENT_NODE){
    					Map field = new HashMap();
    					Node node = childs.item(a);
    					SilverLakeDspField f = new SilverLakeDspField((Element) node);
    					String name = f.getName();
    					String length = f.getByteLengthText();
    					@SuppressWarnings("unchecked")
						Map<String, Object> handler = f.getHandlerConfiguration();
    					if (length == null || name == null || handler == null){
    						throw new RuntimeException("Invalid configuration file format");
    					}
    					field.put("NAME", name);
    					IDSPHandler textHandler = f.getHandlerInstance(handlers);
    					if(textHandler == null){
                            try{
                                String handlerType = (String)handler.get("handler_type");
                                textHandler = (IDSPHandler)Reflect.invokeConstructor(handlerType, null, null);
                            } catch (Exception e) {
                                getLog().emit("DSP_INSTANTIATE_HANDLER_ERROR", e, new Object[]{handler.get("handler_type")});
                                throw new IllegalArgumentException("DSP INTERACTOR: Unable to instantiate handler of type " + handler.get("handler_type"));
                            }
    					}
    					if(handler.get("handler_properties") != null){
    						textHandler.configure((Map) handler.get("handler_properties"));
    					}
    					field.put("TYPE", textHandler.getClassType());
    					fieldList.add(field);
    				}
	    		}
			}
		}
		return fieldList;
	}
	
	/**
	 * Any exception, whether the file is missing, the XML is malformed or a parser feature is
	 * unsupported, is logged and turned into a null return that callers check.
	 */
	private Document getDocument(String filepath, String fileName){
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		File file = new File(Strings.ensureEndsWith(filepath, "/") + fileName);
		try {
           // external entities are never resolved when reading the mapping files
           dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
           dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
           DocumentBuilder db = dbf.newDocumentBuilder();
           return db.parse(file);
		}catch(Exception e) {
			getLog().emit("DSP_MISSING_MAPPING_DOCUMENT_ERROR", e, new Object[]{file.getAbsolutePath()});
			return null;
		}
	}	
	/**
	 * Chosen over the file overload by its boolean parameter. Both the header and transaction keys
	 * must exist, even when only one is asked for; otherwise IllegalArgumentException is thrown.
	 * documentMap must already be set.
	 */
	private Document getDocument(String serviceRequestorUID,  boolean isHeaderFile){
		Document registeredDoc = null;
		if (documentMap.containsKey(serviceRequestorUID+"_Header")
				&& documentMap.containsKey(serviceRequestorUID+"_Transaction") ) {
			if(isHeaderFile){
				registeredDoc  =  (Document) documentMap.get(serviceRequestorUID+"_Header");
			}else{
				registeredDoc  =  (Document) documentMap.get(serviceRequestorUID+"_Transaction");
			}
		}else{
			throw new IllegalArgumentException ("Requestor document is missing");
		}
		return registeredDoc;
	}

	/**
	 * The key is stored exactly as given; getDocument only finds it when it is "<uid>_Header" or
	 * "<uid>_Transaction". Registering an existing key replaces the earlier document.
	 */
	public void registerFile(String transactionCode, Document doc){
		if(documentMap == null){
			documentMap = new HashMap();
		}
		documentMap.put(transactionCode, doc);
	}

	/**
	 * Returns the field itself, so changes made by the caller affect later lookups.
	 */
	public Map getDocumentMap() {
		return documentMap;
	}

	public void setDocumentMap(Map documentMap) {
		this.documentMap = documentMap;
	}

	/**
	 * Returns the mapping entries after the first: "h.xml,a.xml,b.xml" gives {"a.xml", "b.xml"},
	 * and a single entry gives an empty array.
	 */
	public String[] getAvailableTransactions(String messageType) {
		String[] filesInConfig = getConfigFiles();
		if(filesInConfig.length<2){
			return new String[0];
		}
		// the first mapping file is the header, the rest are transactions
		String[] dest = new String[filesInConfig.length - 1];
		System.arraycopy(filesInConfig, 1, dest, 0, dest.length);
		return dest;
	}

	/**
	 * The extracted arguments must hold TRANSACTION_CODE, or invokeRequest throws before anything
	 * is sent; the decoded result map is translated back into a document.
	 */
	public Document invokeMessageBrokerDocumentRequest(Document doc) throws Exception {
		MessageBrokerDataParser p = new MessageBrokerDataParser();
		Map arguments = p.extractWebSphereArgumentsFromConfiguration(doc);
		Map result = invokeRequest((String) arguments.get("TRANSACTION_CODE"), arguments);
		return p.translateWebSphereMapToDocument(result);
	}
}
