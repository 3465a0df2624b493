/* Stand-in for the phoneareacode widget library (com.yiang.phoneareacode, not served here): written
 * from the app's calls; see README "Stand-ins". */
package com.yiang.phoneareacode;

import android.os.Parcel;
import android.os.Parcelable;

/** A country or region with its telephone code, handed between screens as a Parcelable. */
public class AreaCodeModel implements Parcelable {

    private final String name;
    private final String code;

    public AreaCodeModel(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(code);
    }

    public static final Creator<AreaCodeModel> CREATOR = new Creator<AreaCodeModel>() {
        @Override
        public AreaCodeModel createFromParcel(Parcel in) {
            return new AreaCodeModel(in.readString(), in.readString());
        }

        @Override
        public AreaCodeModel[] newArray(int size) {
            return new AreaCodeModel[size];
        }
    };
}
