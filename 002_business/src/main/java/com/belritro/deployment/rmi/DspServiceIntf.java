package com.belritro.deployment.rmi;

import com.belritro.descriptor.business.TransferObject;

import java.util.Map;

/**
 * What the DSP business service offers.
 */
public interface DspServiceIntf {

    /**
     * In the tests, an unknown transaction code comes back as a failed TransferObject rather than
     * an exception.
     */
    TransferObject invokeRequest(Map transactionArgs);

    TransferObject getFieldList(String fileName);
}
