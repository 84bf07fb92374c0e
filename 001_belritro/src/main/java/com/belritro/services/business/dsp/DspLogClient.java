/*
 * Registers one informational message for an error that the DSP host returned on a transaction.
 * The transaction code fills {0} and two error details fill {1} and {2}.
 */
package com.belritro.services.business.dsp;

import com.belritro.log.ILogClient;
import com.belritro.log.ILogProvider;

public class DspLogClient implements ILogClient {

    public static final String DSP_RETURNED_ERROR = "DSP_RETURNED_ERROR";
    
    public void registerMessages(ILogProvider provider) {
        provider.registerMessage(this, DSP_RETURNED_ERROR, ILogProvider.Level.I, "The error indicated in reply from DSP Host for transaction code {0}: {1} - {2}", "The DSP request in question was successfully sent and a response retrieved but the host returned an error processing the inputs.");
    }

    public String getName() {
        return "SilverLake DSP";
    }

}
