/*
 * Carries a user's name, avatar address and balance, and lets Android pass them between components
 * as a Parcelable. writeToParcel flattens the three strings, and CREATOR rebuilds an object
 * through the protected Parcel constructor, which must read them back in the same order.
 */
package com.quarario.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class UserInfo implements Parcelable {
    private String UserName;//用户名
    private String UserHeadImageUrl;//用户头像url
    /**
     * The balance is held as text, so no arithmetic or rounding happens in this class.
     */
    private String UserBalance;//用户余额

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getUserHeadImageUrl() {
        return UserHeadImageUrl;
    }

    public void setUserHeadImageUrl(String userHeadImageUrl) {
        UserHeadImageUrl = userHeadImageUrl;
    }

    public String getUserBalance() {
        return UserBalance;
    }

    public void setUserBalance(String userBalance) {
        UserBalance = userBalance;
    }



    @Override
    public int describeContents() {
        // Returning 0 tells Android that the parcel holds no special objects such as file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.UserName);
        dest.writeString(this.UserHeadImageUrl);
        dest.writeString(this.UserBalance);
    }

    @Override
    public String toString() {
        return "UserInfo{" +
                "UserName='" + UserName + '\'' +
                ", UserHeadImageUrl='" + UserHeadImageUrl + '\'' +
                ", UserBalance='" + UserBalance + '\'' +
                '}';
    }

    public UserInfo() {
    }

    protected UserInfo(Parcel in) {
        // These reads must mirror writeToParcel's order (name, avatar, balance); swapping them
        // would silently put values into the wrong fields.
        this.UserName = in.readString();
        this.UserHeadImageUrl = in.readString();
        this.UserBalance = in.readString();
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };


}
