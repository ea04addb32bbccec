/*
 * Unlike the other replies here, code is a public String field.
 */
package com.quarario.bean;

public class SendSMSBean {

    public String code;
}
