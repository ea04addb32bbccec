/*
 * Login payload pairing the session token with the customer record, LoginDataCustomerBean.
 */
package com.quarario.bean;

public class LoginDataBean {

    private String token;
    private LoginDataCustomerBean customer;

    public String getToken() {
        return token;
    }

    public LoginDataCustomerBean getCustomer() {
        return customer;
    }
}
