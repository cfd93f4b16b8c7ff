/*
 * A mutable bean for one flag entry: a code, a caption, an image URL and two float prices. It
 * crosses Parcel boundaries by Java serialization of the whole object rather than by writing its
 * fields one by one.
 */
package ru.e2.flags.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class FlagItem implements Parcelable, Serializable {
	/**
	 * A fixed id lets data written before a recompile still be read, as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 2630442371565245707L;
	private String flagCode;
	private String caption;
	private String imageUrl;
	private float landingPrice;
	private float mobilePrice;

	public String getFlagCode() { return flagCode; }
	public void setFlagCode(String flagCode) { this.flagCode = flagCode; }
	public String getCaption() { return caption; }
	public void setCaption(String caption) { this.caption = caption; }
	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
	public float getLandingPrice() { return landingPrice; }
	public void setLandingPrice(float landingPrice) { this.landingPrice = landingPrice; }
	public float getMobilePrice() { return mobilePrice; }
	public void setMobilePrice(float mobilePrice) { this.mobilePrice = mobilePrice; }


	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole object is written as one serializable value, and createFromParcel casts
		// readSerializable's result back, so these two methods must stay paired.
		dest.writeSerializable(this);
	}

    public static final Parcelable.Creator<FlagItem> CREATOR = new Creator<FlagItem>() {
    	public FlagItem[] newArray(int size) {
    		return new FlagItem[size];
    	}
    	@Override
    	public FlagItem createFromParcel(Parcel in) {
    		return (FlagItem) in.readSerializable();
    	}
    };
}
