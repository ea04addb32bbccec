/*
 * Holds a single invite code string, exposed only through its getter.
 */
package com.quarario.bean;

public class InviteCode {

    private String inviteCode;

    public String getInviteCode() {
        return inviteCode;
    }
}
