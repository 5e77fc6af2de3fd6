/*
 * Holds five strings (name, IDcard, IDcard_address, authority, valid_date) that can only be set
 * through the Builder and are read back through getters. The object is Parcelable: writeToParcel
 * and the Parcel constructor handle the five fields in the same order, and CREATOR lets the
 * framework rebuild it on the receiving side, for example from an Intent extra.
 */
package com.tencent.authsdk;

import android.os.Parcel;
import android.os.Parcelable;

public class IDCardInfo  implements Parcelable {

    private String name;
    private String IDcard;
    private String IDcard_address;
    private String authority;
    private String valid_date;

    public String getName() {
        return name;
    }

    public String getIDcard() {
        return IDcard;
    }

    public String getIDcard_address() {
        return IDcard_address;
    }

    public String getAuthority() {
        return authority;
    }

    public String getValid_date() {
        return valid_date;
    }

    /**
     * Copies the Builder's values as they stand, so any field whose setter was never called stays
     * null.
     */
    private IDCardInfo(Builder builder){
        this.name = builder.name;
        this.IDcard = builder.IDcard;
        this.IDcard_address = builder.IDcard_address;
        this.authority = builder.authority;
        this.valid_date = builder.valid_date;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.IDcard);
        dest.writeString(this.IDcard_address);
        dest.writeString(this.authority);
        dest.writeString(this.valid_date);
    }

    private IDCardInfo(Parcel in) {
        this.name = in.readString();
        this.IDcard = in.readString();
        this.IDcard_address = in.readString();
        this.authority = in.readString();
        this.valid_date = in.readString();
    }

    /**
     * Framework entry point for unparceling; both methods forward to the helper methods below.
     */
    public static final Creator<IDCardInfo> CREATOR = new Creator<IDCardInfo>() {
        @Override
        public IDCardInfo createFromParcel(Parcel source) {
            return readIDCardInfo(source);
        }

        @Override
        public IDCardInfo[] newArray(int size) {
            return  newIDCardInfoArray(size);
        }
        public IDCardInfo readIDCardInfo(Parcel source) {
            return (new IDCardInfo(source));
        }

        public IDCardInfo[] newIDCardInfoArray(int size) {
            return (new IDCardInfo[size]);
        }
    };


    /**
     * Setters return the Builder for chaining. Nothing is validated, and calling a setter twice
     * keeps the last value.
     */
    public static class Builder {
        private String name;
        private String IDcard;
        private String IDcard_address;
        private String authority;
        private String valid_date;

        public Builder name(String name) {
            this.name = name;
            return this;
        }
        public Builder IDcard(String IDcard) {
            this.IDcard = IDcard;
            return this;
        }
        public Builder IDcard_address(String IDcard_address) {
            this.IDcard_address = IDcard_address;
            return this;
        }
        public Builder authority(String authority) {
            this.authority = authority;
            return this;
        }
        public Builder valid_date(String valid_date) {
            this.valid_date = valid_date;
            return this;
        }

        /**
         * Each call yields a fresh IDCardInfo from the current values, so later setter calls do
         * not affect objects already built.
         */
        public IDCardInfo build() {
            return new IDCardInfo(this);
        }
    }

}
