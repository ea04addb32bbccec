/*
 * Carries a single String, acccessAuthCode, through a plain getter and setter. It is null until
 * set.
 */
package com.quarario.bean;

public class RestSMSDataBean {
    private String acccessAuthCode;

    public void setAcccessAuthCode(String acccessAuthCode) {
        this.acccessAuthCode = acccessAuthCode;
    }

    public String getAcccessAuthCode() {
        return acccessAuthCode;
    }
}
