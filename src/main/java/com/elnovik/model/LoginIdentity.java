/*
 * Describes one login identity (user name, network, server key, display name, root flag). It can
 * be turned into a Gson JsonObject and passed between Android components as a Parcelable.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class LoginIdentity implements Parcelable {
    public String userName;
    public String networkName;
    public String serverKey;
    public String displayName;
    public boolean rootIdentity;

    public boolean isAnonymous() {
        // Anonymous means the network name is exactly AndroidDevice; calling equals on the literal
        // keeps a null networkName from throwing and yields false.
        return "AndroidDevice".equals(networkName);
    }

    public JsonObject toJsonObject() {
        // Only networkName, userName and serverKey go into the JSON, and displayName and
        // rootIdentity stay out. Gson's addProperty stores a JSON null for a null string.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("networkName", networkName);
        jsonObject.addProperty("userName", userName);
        jsonObject.addProperty("serverKey", serverKey);
        return jsonObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the Parcel constructor's reads; rootIdentity is written
        // as a single byte.
        dest.writeString(this.userName);
        dest.writeString(this.networkName);
        dest.writeString(this.serverKey);
        dest.writeString(this.displayName);
        dest.writeByte(this.rootIdentity ? (byte) 1 : (byte) 0);
    }

    public LoginIdentity() {
    }

    protected LoginIdentity(Parcel in) {
        this.userName = in.readString();
        this.networkName = in.readString();
        this.serverKey = in.readString();
        this.displayName = in.readString();
        this.rootIdentity = in.readByte() != 0;
    }

    public static final Parcelable.Creator<LoginIdentity> CREATOR = new Parcelable.Creator<LoginIdentity>() {
        @Override
        public LoginIdentity createFromParcel(Parcel source) {
            return new LoginIdentity(source);
        }

        @Override
        public LoginIdentity[] newArray(int size) {
            return new LoginIdentity[size];
        }
    };

    @Override
    public String toString() {
        return "LoginIdentity{" +
                "userName='" + userName + '\'' +
                ", networkName='" + networkName + '\'' +
                ", serverKey='" + serverKey + '\'' +
                ", displayName='" + displayName + '\'' +
                ", rootIdentity=" + rootIdentity +
                '}';
    }
}
