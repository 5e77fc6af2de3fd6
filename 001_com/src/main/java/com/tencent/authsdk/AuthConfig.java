/*
 * Holds the immutable settings for one verification run: a token, a server base path, identity and
 * contact fields, two optional Intents, order fields, a retry limit and a logging switch. Callers
 * fill a Builder, and build() copies each value into the final fields. The object can then be
 * written to a Parcel and rebuilt from it through CREATOR, so it can travel inside an Intent or
 * Bundle. writeToParcel and the Parcel constructor handle the same seventeen fields in the same
 * order, because Parcel data carries no field names.
 */
package com.tencent.authsdk;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class AuthConfig implements Parcelable {
    public final String bizToken;
    public final String serverUrl;
    public final String appid;
    public final String packageName;
    public final String idcard;
    public final String name;
    public final String sceneID;
    public final boolean secondary;
    public final String phoneNum;
    public final String pickey;
    public final String signature;
    public final Intent destIntent;
    public final Intent manuaIntent;
    public final String out_trade_no;
    public final String out_extra;
    public final int limitRetryTime;
    public final boolean isLogging;


    /**
     * Copies every Builder field as is, with no checks, so a null or empty value set on the
     * Builder reaches the final field unchanged.
     */
    private AuthConfig(Builder build) {
        this.bizToken = build.bizToken;
        this.serverUrl = build.serverUrl;
        this.appid = build.appid;
        this.packageName = build.packageName;
        this.idcard = build.idcard;
        this.name = build.name;
        this.sceneID = build.sceneID;
        this.secondary = build.secondary;
        this.phoneNum = build.phoneNum;
        this.pickey = build.pickey;
        this.signature = build.signature;
        this.destIntent = build.destIntent;
        this.manuaIntent = build.manuaIntent;
        this.out_trade_no = build.out_trade_no;
        this.out_extra = build.out_extra;
        this.limitRetryTime = build.limitRetryTime;
        this.isLogging = build.isLogging;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.bizToken);
        dest.writeString(this.serverUrl);
        dest.writeString(this.appid);
        dest.writeString(this.packageName);
        dest.writeString(this.idcard);
        dest.writeString(this.name);
        dest.writeString(this.sceneID);
        // True becomes byte 1 and false byte 0; the Parcel constructor reads any non-zero byte
        // back as true.
        dest.writeByte(this.secondary ? (byte) 1 : (byte) 0);
        dest.writeString(this.phoneNum);
        dest.writeString(this.pickey);
        dest.writeString(this.signature);
        // Nested Intents are written together with their class name so readParcelable can rebuild
        // them; a null Intent is written as a null marker and read back as null.
        dest.writeParcelable(this.destIntent, 0);
        dest.writeParcelable(this.manuaIntent, 0);
        dest.writeString(this.out_trade_no);
        dest.writeString(this.out_extra);
        dest.writeInt(this.limitRetryTime);
        dest.writeByte(this.isLogging ? (byte) 1 : (byte) 0);
    }


    /**
     * Reads fields in exactly the write order above; moving one read without its matching write
     * shifts every later value, for example turning phoneNum into pickey.
     */
    private AuthConfig(Parcel in) {
        this.bizToken = in.readString();
        this.serverUrl = in.readString();
        this.appid = in.readString();
        this.packageName = in.readString();
        this.idcard = in.readString();
        this.name = in.readString();
        this.sceneID = in.readString();
        this.secondary = in.readByte() != 0;
        this.phoneNum = in.readString();
        this.pickey = in.readString();
        this.signature = in.readString();
        // The Intent class loader is passed so the framework class can be resolved while
        // unparceling.
        this.destIntent = in.readParcelable(Intent.class.getClassLoader());
        this.manuaIntent = in.readParcelable(Intent.class.getClassLoader());
        this.out_trade_no = in.readString();
        this.out_extra = in.readString();
        this.limitRetryTime = in.readInt();
        this.isLogging = in.readByte() != 0;
    }

    /**
     * Required by Parcelable. The framework calls createFromParcel to rebuild an instance and
     * newArray to size arrays for typed array reads, and both forward to helper methods of this
     * same anonymous class.
     */
    public static final Creator<AuthConfig> CREATOR = new Creator<AuthConfig>() {
        @Override
        public AuthConfig createFromParcel(Parcel source) {
            return readAuthConfig(source);
        }

        @Override
        public AuthConfig[] newArray(int size) {
            return newAuthConfigArray(size);
        }

        public AuthConfig readAuthConfig(Parcel source) {
            return (new AuthConfig(source));
        }

        public AuthConfig[] newAuthConfigArray(int size) {
            return (new AuthConfig[size]);
        }
    };


    /**
     * Collects values before the immutable AuthConfig is made. Most strings start empty and the
     * Intents null, while packageName, out_trade_no and out_extra start null, limitRetryTime 0 and
     * isLogging false unless their setters are called.
     */
    public static class Builder {
        private String bizToken;
        private String serverUrl;
        private String appid;
        private String packageName;
        private String idcard = "";
        private String name = "";
        private String sceneID = "";
        private boolean secondary = false;
        private String phoneNum = "";
        private String pickey = "";
        private String signature = "";
        private Intent destIntent = null;
        private Intent manuaIntent = null;
        private String out_trade_no;
        private String out_extra;
        private int limitRetryTime;
        private boolean isLogging;

        /**
         * Sets the token and a default server base path; a later serverUrl call replaces that
         * default.
         */
        public Builder(String bizToken) {
            this.bizToken = bizToken;
            serverUrl = "https://faceid.qq.com/api/";
        }


        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder biztoken(String bizToken) {
            this.bizToken = bizToken;
            return this;
        }

        /**
         * Appends "/api/" to the given base, so "host" becomes "host/api/"; the argument should
         * therefore not already end with that suffix.
         */
        public Builder serverUrl(String url) {
            this.serverUrl = url + "/api/";
            return this;
        }


        public Builder idcard(String idcard) {
            this.idcard = idcard;
            return this;
        }


        public Builder name(String name) {
            this.name = name;
            return this;
        }


        public Builder sceneID(String sceneID) {
            this.sceneID = sceneID;
            return this;
        }


        public Builder secondary(boolean secondary) {
            this.secondary = secondary;
            return this;
        }

        public Builder phoneNum(String phoneNum) {
            this.phoneNum = phoneNum;
            return this;
        }


        public Builder pickey(String pickey) {
            this.pickey = pickey;
            return this;
        }


        public Builder signature(String signature) {
            this.signature = signature;
            return this;
        }

        public Builder destIntent(Intent destIntent) {
            this.destIntent = destIntent;
            return this;
        }

        public Builder manuaIntent(Intent manuaIntent) {
            this.manuaIntent = manuaIntent;
            return this;
        }

        public Builder out_trade_no(String out_trade_no) {
            this.out_trade_no = out_trade_no;
            return this;
        }

        public Builder out_extra(String out_extra) {
            this.out_extra = out_extra;
            return this;
        }

        public Builder limitRetryTime(int limitRetryTime) {
            this.limitRetryTime = limitRetryTime;
            return this;
        }

        public Builder isLogging(boolean isLogging) {
            this.isLogging = isLogging;
            return this;
        }

        /**
         * Each call makes a new AuthConfig from the Builder's current values, so one Builder can
         * yield several configs.
         */
        public AuthConfig build() {
            return new AuthConfig(this);
        }
    }

}
