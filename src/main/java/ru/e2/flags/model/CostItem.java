/*
 * Holds one zone's fixed and mobile cost together with its code. It crosses Parcel boundaries by
 * writing itself whole as a Serializable, so the Parcelable and Serializable paths carry the same
 * fields.
 */
package ru.e2.flags.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CostItem implements Parcelable, Serializable {
	private static final long serialVersionUID = 8723226372743763859L;
	private float fixedCost;
	private float mibileCost;
	private String code;	
	
	public float getFixedCost() { return fixedCost; }
	public void setFixedCost(float fixedCost) { this.fixedCost = fixedCost; }
	public float getMobileCost() { return mibileCost; }
	public void setMobileCost(float mobileCost) { this.mibileCost = mobileCost; }
	public String getCode() { return code; }
	public void setCode(String countryCode) { this.code = countryCode; }


	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The entire object goes into the parcel through Java serialization. Every non-transient
		// field travels, and the class's serialVersionUID governs whether stored data reads back.
		dest.writeSerializable(this);	
	}
		
    public static final Parcelable.Creator<CostItem> CREATOR = new Creator<CostItem>() {
    	public CostItem[] newArray(int size) {
    		return new CostItem[size];
    	}
    	@Override
    	public CostItem createFromParcel(Parcel in) {
    		return (CostItem) in.readSerializable();
    	}
    };
}
