/*
 * Base for query processors that call a DSP transaction. Configuration reads the required
 * TRANSACTION_CODE property before the subclass hook runs, and subclasses reach the DSP through
 * getDspService. Argument preprocessing returns the map unchanged unless a subclass overrides it.
 */
package com.belritro.services.business.query;

import com.belritro.deployment.rmi.DspServiceIntf;
import com.belritro.services.business.ProviderDrivenService;
import com.belritro.services.business.dsp.DspService;

import java.util.Map;

public abstract class DspListQueryProcessor extends
        AbstractListQueryProcessor {
    private String transactionCode;
    /**
     * One DspService is shared by every processor of every subclass, and LOCK guards its lazy
     * creation.
     */
    private static Object LOCK = new Object();
    private static DspServiceIntf DSP_SERVICE;

    public Map preprocessArguments(Map arguments, IQueryService q)
            throws ProviderDrivenService.TransferObjectException {
        return arguments;
    }

    protected DspServiceIntf getDspService() {
        synchronized (LOCK) {
            if (DSP_SERVICE == null) {
                DSP_SERVICE = new DspService();
            }
            return DSP_SERVICE;
        }
    }

    @Override
    protected final void configureProcessor() {
        super.configureProcessor();
        this.transactionCode = getRequiredProperty("TRANSACTION_CODE");
        configureDspProcessor();
    }

    protected void configureDspProcessor() {

    }

    protected String getTransactionCode() {
        return transactionCode;
    }

}
