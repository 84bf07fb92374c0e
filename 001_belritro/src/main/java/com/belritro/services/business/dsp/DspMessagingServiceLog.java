/*
 * Defines the keys that DSP messaging code logs under, and registers each key's level, message
 * template and description with a log provider under the client name DSP Messaging. Each template
 * uses numbered placeholders that are filled from the caller's arguments in order.
 */
package com.belritro.services.business.dsp;

import com.belritro.log.ILogClient;
import com.belritro.log.ILogProvider;

public class DspMessagingServiceLog implements ILogClient {
    /**
     * The provider stores the key strings, not the constant names, and some differ. For example,
     * RETURN_RESULT registers as DSP_RESULT_RETURN and NOT_UP as DSP_INTERACTOR_NOT_RUNNING.
     */
    public static final String ARGUMENT_LIST = "DSP_ARGUMENT_LIST";
    public static final String NO_HANDLER = "DSP_NO_HANDLER";
    public static final String RETURN_RESULT = "DSP_RESULT_RETURN";
    public static final String INSTANTIATE_HANDLER_ERROR = "DSP_INSTANTIATE_HANDLER_ERROR";
    public static final String MISSING_MAPPING_DOCUMENT_ERROR = "DSP_MISSING_MAPPING_DOCUMENT_ERROR";
    public static final String MISSING_CONFIG_FILE_ERROR = "DSP_MISSING_CONFIG_FILE_ERROR";
    public static final String MISSING_MAPPING_FILE_ERROR = "DSP_MISSING_MAPPING_FILE_ERROR";
    public static final String MISSING_DSP_HOST_ERROR = "DSP_MISSING_DSP_HOST_ERROR";
    public static final String MISSING_DSP_PORT_ERROR = "DSP_MISSING_DSP_PORT_ERROR";
    public static final String MISSING_MBASE_FILE_ERROR = "DSP_MISSING_MBASE_FILE_ERROR";
    public static final String UNEXPECTED_EXCEPTION = "DSP_UNEXPECTED_EXCEPTION";
    public static final String SOCKET_ERROR = "DSP_SOCKET_ERROR";
    public static final String NOT_UP = "DSP_INTERACTOR_NOT_RUNNING";
    public static final String FIELD_DEFINED = "DSP_FIELD_DEFINED";
    public static final String FIELD_ARG_USED = "DSP_FIELD_ARG_USED";
    public static final String MESSAGE_LENGTH_FIELD = "DSP_ML_FIELD_WIDTH";
    public static final String REQUEST_BYTES = "DSP_REQUEST_BYTES";
    public static final String DSP_REQ_TRACK = "DSP_REQ_TRACK";
    /**
     * This name labels every message that registerMessages registers below.
     */
    public String getName() {
        return "DSP Messaging";
    }
    public void registerMessages(ILogProvider provider) {
        // The argument and result messages are debug level. Each takes the request number, the
        // transaction, and then the argument list or the result as {0} to {2}.
        provider.registerMessage(this, ARGUMENT_LIST, ILogProvider.Level.D, "Request #{0} transaction {1} being sent with arguments {2}", "Indicates the arguments for a request executing the indicated transaction."); 
        provider.registerMessage(this, RETURN_RESULT, ILogProvider.Level.D, "Response #{0} transaction {1} received with result {2}", "Indicates the result returned for a request executing the indicated transaction.");
        // For these error entries the template is just {0}, so the logged text is the first
        // argument alone; the description refers to a {1} value.
        provider.registerMessage(this, INSTANTIATE_HANDLER_ERROR, ILogProvider.Level.E,"{0}","DSP interactor unable to instantiate handler of type {1}");
        provider.registerMessage(this, MISSING_MAPPING_DOCUMENT_ERROR, ILogProvider.Level.E,"{0}","DSP interactor found no Mapping Document in {1}");
        provider.registerMessage(this, MISSING_CONFIG_FILE_ERROR, ILogProvider.Level.E,"{0}","Required DSP configuration properties file {1} not found. Program aborted.");
        provider.registerMessage(this, MISSING_MAPPING_FILE_ERROR, ILogProvider.Level.E,"{0}","Required DSP mapping file {1} not found. Program aborted.");
        provider.registerMessage(this, MISSING_DSP_HOST_ERROR, ILogProvider.Level.E,"{0}","Required DSP HOST: {1} not found. Program aborted.");
        provider.registerMessage(this, MISSING_DSP_PORT_ERROR, ILogProvider.Level.E,"{0}","Required DSP PORT: {1} not found. Program aborted.");
        provider.registerMessage(this, MISSING_MBASE_FILE_ERROR, ILogProvider.Level.E,"ERROR: {0} {1}","DSP interactor could not find required configuration file for the transaction code.");
        provider.registerMessage(this, UNEXPECTED_EXCEPTION, ILogProvider.Level.E,"{0}","Unexpected Exception");
        // This template takes the server, port and transaction, in that order.
        provider.registerMessage(this, SOCKET_ERROR, ILogProvider.Level.E,"Failed to connect to server for DSP server {0} on port {1} for transaction {2}","A network error occurred when trying to connect to the configured DSP server");
        provider.registerMessage(this, NOT_UP, ILogProvider.Level.E,"DSP Service is not enabled or running","DSP service is not running, check business services settings.");
        // These entries log each transaction field's name, declared length and default value, and
        // then any argument that replaced the default.
        provider.registerMessage(this, FIELD_DEFINED, ILogProvider.Level.D,"Transaction {0} field named \"{1}\" found with length {2} and default value \"{3}\"","Transaction field declaration found.");
        provider.registerMessage(this, FIELD_ARG_USED, ILogProvider.Level.D,"Transaction {0} field named \"{1}\" replaced default value \"{2}\" with argument value \"{3}\"","Transaction field declaration found.");
        provider.registerMessage(this, REQUEST_BYTES, ILogProvider.Level.D,"Transaction {0} sent: \"{1}\"","Transaction field declaration found.");
        // The number pattern zero-pads the request number to 18 digits, so request 42 is written
        // as 000000000000000042.
        provider.registerMessage(this, DSP_REQ_TRACK, ILogProvider.Level.D,"Request #{0, number,000000000000000000} for {1}:{2} returned {3}","Tracks outgoing requests for debugging.");
        // Registered at informational level, unlike the debug entries above. It takes the length
        // field width as {0} and the name of the property that sets it as {1}.
        provider.registerMessage(this, MESSAGE_LENGTH_FIELD, ILogProvider.Level.I,"Message length field width set to {0} can be assigned using {1} property in the DSP configuration","The first field of every interaction is the message length, this is the assigned width of that field.");
    }
}
