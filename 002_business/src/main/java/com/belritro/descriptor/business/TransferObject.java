package com.belritro.descriptor.business;

/**
 * A result handed between business services: status 0 with a bean, or a failure status with a
 * message.
 */
public class TransferObject {

    private final int status;
    private final String message;
    private final Object beanHolder;

    /**
     * Status 0 and a null message. A null bean still counts as success.
     */
    public TransferObject(Object beanHolder) {
        this.status = 0;
        this.message = null;
        this.beanHolder = beanHolder;
    }

    /**
     * Passing 0 as status gives an object that isFailed reports as a success with no bean.
     */
    public TransferObject(int status, String message) {
        this.status = status;
        this.message = message;
        this.beanHolder = null;
    }

    /**
     * Any nonzero status, negative included, is a failure.
     */
    public boolean isFailed() {
        return status != 0;
    }

    public Object getBeanHolder() {
        return beanHolder;
    }

    public String getMessage() {
        return message;
    }
}
