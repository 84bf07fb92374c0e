package com.belritro.deployment.rmi;

import com.belritro.descriptor.business.TransferObject;

/**
 * The platform's event service; the host registers it in the LookupManager.
 */
public interface EventServiceIntf {

    /**
     * The example registers it under LookupManager.BUSINESS by the name "EventService".
     */
    TransferObject sendEvent(String eventName, Object data);
}
