/*
 * Wraps a single InviteCode so that a response holding one can be mapped onto this object.
 */
package com.quarario.bean;

public class getInviteCodeBeanData {
    private InviteCode inviteCode;

    public void setInviteCode(InviteCode inviteCode ) {
        this.inviteCode = inviteCode;
    }
    public InviteCode getInviteCode() {
        return inviteCode;
    }

}
