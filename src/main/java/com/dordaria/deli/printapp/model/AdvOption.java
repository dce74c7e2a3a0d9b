/*
 * Holds a set of print options, five strings plus a rotate flag, behind plain getters and setters,
 * and lets them travel between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the fields in the same order, since a Parcel stores values by position
 * and carries no field names.
 */
package com.dordaria.deli.printapp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AdvOption implements Parcelable {
    private String auth;
    private String source;
    private String quality;
    private String mediaType;
    private String order;
    private boolean isRotate;

    public AdvOption() {}

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public boolean isRotate() {
        return isRotate;
    }

    public void setRotate(boolean rotate) {
        isRotate = rotate;
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; reordering either side silently
     * shifts values into the wrong fields.
     */
    protected AdvOption(Parcel in) {
        auth = in.readString();
        source = in.readString();
        quality = in.readString();
        mediaType = in.readString();
        order = in.readString();
        isRotate = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(auth);
        dest.writeString(source);
        dest.writeString(quality);
        dest.writeString(mediaType);
        dest.writeString(order);
        // The flag is stored as an int, 1 for true and 0 for false, and read back as true only
        // when it equals 1.
        dest.writeInt(isRotate ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The platform uses this to rebuild instances from a Parcel and to allocate typed arrays.
     */
    public static final Creator<AdvOption> CREATOR = new Creator<AdvOption>() {
        @Override
        public AdvOption createFromParcel(Parcel in) {
            return new AdvOption(in);
        }

        @Override
        public AdvOption[] newArray(int size) {
            return new AdvOption[size];
        }
    };
}
