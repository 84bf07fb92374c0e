/*
 * Holds TransferObjectException, which lets a provider throw a failed TransferObject as a checked
 * exception whose message is the TransferObject's message, with the TransferObject kept for the
 * caller to read back.
 */
package com.belritro.services.business;

import com.belritro.descriptor.business.TransferObject;

public class ProviderDrivenService {

    /**
     * Carries a failed TransferObject out of a provider, with its message.
     */
    public static class TransferObjectException extends Exception {
        private static final long serialVersionUID = 1L;
        private final TransferObject transferObject;

        public TransferObjectException(TransferObject transferObject) {
            super(transferObject.getMessage());
            this.transferObject = transferObject;
        }

        public TransferObject getTransferObject() {
            return transferObject;
        }
    }
}
