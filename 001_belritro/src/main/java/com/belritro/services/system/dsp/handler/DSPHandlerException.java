/*
 * Checked exception the handlers throw when a conversion fails; the single-argument Throwable
 * constructor keeps only the cause's class name and message as text, not the cause itself.
 */
package com.belritro.services.system.dsp.handler;

public class DSPHandlerException extends Exception {

    private static final long serialVersionUID = 1L;
    public DSPHandlerException(String msg){
        super(msg);
    }

    public DSPHandlerException(String string, Throwable e) {
        super(string, e);
    }

    public DSPHandlerException(Throwable e) {
        super(e.getClass().getName() + ": " + e.getMessage());
    }

}
