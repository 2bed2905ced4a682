// Stand-in for the OneOS API SDK's ControlResponse (not served here): the parcelable answer to a
// voice wake-up; VoiceCommandManager loads it by reflection (response(boolean), writeToParcel).
package com.jallaza.lib.oneosapi.vr;

import android.os.Parcel;
import android.os.Parcelable;

public class ControlResponse implements Parcelable {
    public final boolean success;

    public ControlResponse(boolean success) {
        this.success = success;
    }

    public static ControlResponse response(boolean success) {
        return new ControlResponse(success);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(success ? 1 : 0);
    }

    public static final Creator<ControlResponse> CREATOR = new Creator<ControlResponse>() {
        @Override
        public ControlResponse createFromParcel(Parcel in) {
            return new ControlResponse(in.readInt() != 0);
        }

        @Override
        public ControlResponse[] newArray(int size) {
            return new ControlResponse[size];
        }
    };
}
