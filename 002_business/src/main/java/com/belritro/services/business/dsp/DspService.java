/*
 * Exposes DSP requests and field-list lookups through DspServiceIntf by handing them to a lazily
 * created DspMessagingService and wrapping each answer in a TransferObject. Any exception from the
 * messaging layer is logged under DSP_UNEXPECTED_EXCEPTION and becomes a TransferObject with code
 * 1, so callers get a value and not an exception.
 */
package com.belritro.services.business.dsp;

import com.belritro.deployment.rmi.DspServiceIntf;
import com.belritro.descriptor.business.TransferObject;
import com.belritro.log.DefaultLogProvider;
import com.belritro.log.ILogProvider;
import com.belritro.services.business.BusinessService;

import java.util.Map;

public class DspService extends BusinessService implements DspServiceIntf {
    private DspMessagingService dsp;
    private ILogProvider log;

    public DspService() {
    }

    /**
     * Created on first use with DspMessagingServiceLog registered; synchronized so concurrent
     * first calls share one provider.
     */
    protected synchronized ILogProvider getLog() {
        if (log == null) {
            log = new DefaultLogProvider();
            log.register(new DspMessagingServiceLog());
        }
        return log;
    }

    /**
     * The transaction code comes from the TRANSACTION_CODE entry of the same map that is passed on
     * whole as the request arguments.
     */
    public TransferObject invokeRequest(Map transactionArgs) {
        try {
            return new TransferObject(getDspService().invokeRequest((String) transactionArgs.get("TRANSACTION_CODE"), transactionArgs));
        } catch (Exception re) {
            getLog().emit("DSP_UNEXPECTED_EXCEPTION", re, new Object[]{re.getMessage()});
            return new TransferObject(1, "DSP_UNEXPECTED_EXCEPTION");
        }
    }

    private DspMessagingService getDspService() {
        if (dsp == null) {
            dsp = new DspMessagingService();
        }
        return dsp;
    }

    public TransferObject getFieldList(String fileName) {
        try {
            return new TransferObject(getDspService().getFieldList(fileName));
        } catch (Exception re) {
            getLog().emit("DSP_UNEXPECTED_EXCEPTION", re, new Object[]{re.getMessage()});
            return new TransferObject(1, "DSP_UNEXPECTED_EXCEPTION");
        }
    }
}
