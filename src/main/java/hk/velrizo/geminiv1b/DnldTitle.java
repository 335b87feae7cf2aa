/*
 * Holds one title's metadata: download details parsed from strings, plus availability details
 * added later through updateAvlDetl. Index-based getters hand back any field as a string, so a
 * caller can walk the fields by number. The class is Parcelable so a title can travel between
 * components; writeToParcel and readFromParcel must keep the same field order.
 */
package hk.velrizo.geminiv1b;

import android.os.Parcel;
import android.os.Parcelable;

public class DnldTitle implements Parcelable {
	//dnldDetl
	String titleID, shortTitleName, titleName;
	int titleSize, noOfPage, imageHeight, imageWidth, thumbHeight, maxScaledLandWidth, titleDlup;
	boolean rescaleLandWidth, leftToRight, isRepeat;
	
	//availableDetl
	String subTitle, titlePrice;
	int titleSegments;
	
	public DnldTitle(String ti, String stn, int ts){
			titleID = ti;
			shortTitleName = stn;
			titleSize = ts;
	}
	
	/**
	 * Builds a bare title from an ID alone, with an empty short name and size 0.
	 */
	public DnldTitle(String ti){
		titleID = ti;
		shortTitleName = "";
		titleSize = 0;		
	}
	/**
	 * Integer.parseInt throws NumberFormatException on an empty or non-numeric field; a flag is
	 * true only for exactly "1", so "true" reads as false.
	 */
	public DnldTitle( String titleID_, String titleDlup_, 
					  String shortTitleName_, String titleSize_, String titleName_, 
					  String noOfPage_, String imageHeight_, String imageWidth_,
					  String thumbHeight_, String maxScaledLandWidth_, String rescaleLandWidth_,
					  String leftToRight_, String isRepeat_ ){
			titleID = titleID_;
			titleDlup = Integer.parseInt(titleDlup_);
			shortTitleName = shortTitleName_;
			titleName = titleName_;
			titleSize = Integer.parseInt(titleSize_);
			noOfPage = Integer.parseInt(noOfPage_);
			imageHeight = Integer.parseInt(imageHeight_);
			imageWidth = Integer.parseInt(imageWidth_);
			thumbHeight = Integer.parseInt(thumbHeight_);
			maxScaledLandWidth = Integer.parseInt(maxScaledLandWidth_);
			rescaleLandWidth = rescaleLandWidth_.equals("1");
			leftToRight = leftToRight_.equals("1");
			isRepeat = isRepeat_.equals("1");
	}
	
	public String getTitleID(){
		return titleID;
	}
	
	public void setTitleID(String ti){
		titleID = ti;
	}
	
	public String getShortTitleName(){
		return shortTitleName;
	}
	
	public void setShortTitleName(String stn){
		shortTitleName = stn;
	}
	
	public int getTitleSize(){
		return titleSize;
	}
	
	public void setTitleSize(int ts){
		titleSize = ts;
	}
	
	public int getTitleDlup(){
		return titleDlup;
	}
	
	/**
	 * The indices follow the long constructor's parameter order, 0 for titleID through 12 for
	 * isRepeat; flags come back as "1" or "0", and any other index gives null.
	 */
	public String getDnldDetlInString(int infoID){
		String detail = null;
		switch(infoID){
		case 0:
			detail =titleID;
			break;
		case 1:
			detail =String.valueOf(titleDlup);
			break;
		case 2:
			detail =shortTitleName;
			break;
		case 3:
			detail =String.valueOf(titleSize);
			break;
		case 4:
			detail =titleName;
			break;
		case 5:
			detail =String.valueOf(noOfPage);
			break;
		case 6:
			detail =String.valueOf(imageHeight);
			break;
		case 7:
			detail =String.valueOf(imageWidth);
			break;
		case 8:
			detail =String.valueOf(thumbHeight);
			break;
		case 9:
			detail =String.valueOf(maxScaledLandWidth);
			break;
		case 10:
			detail =rescaleLandWidth?"1":"0";
			break;
		case 11:
			detail =leftToRight?"1":"0";
			break;
		case 12:
			detail =isRepeat?"1":"0";
			break;
		}
		return detail;
		
	}
	
	public void updateAvlDetl(String subTitle_, String titlePrice_, String titleSegments_){
		subTitle = subTitle_;
		titlePrice = titlePrice_;
		// Throws NumberFormatException if the segment count is not an integer.
		titleSegments = Integer.parseInt(titleSegments_);
	}
	
	/**
	 * Index 0 is subTitle, 1 is the price and 2 is the segment count; before updateAvlDetl runs, 0
	 * and 1 give null and 2 gives "0", and any other index gives null.
	 */
	public String getAvlDetlInString(int infoID){
		String detail = null;
		switch(infoID){
		case 0:
			detail =subTitle;
			break;
		case 1:
			detail =titlePrice;
			break;
		case 2:
			detail =String.valueOf(titleSegments);
			break;
		}
		return detail;
		
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Parcel looks for a static field with this exact name to rebuild DnldTitle objects.
	 */
	public static final Parcelable.Creator CREATOR = new Creator() {
        public DnldTitle createFromParcel(Parcel source) { 
        return new DnldTitle(source); 
        } 
        public DnldTitle[] newArray(int size) { 
        return new DnldTitle[size]; 
        } 
	};
	
    public DnldTitle(Parcel in) {
        readFromParcel(in);
    }
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is five strings, then eight ints, then three flag bytes; readFromParcel must
		// read them in the same order, and a new field has to be added to both methods.
		dest.writeString(titleID);
		dest.writeString(shortTitleName);
		dest.writeString(subTitle);
		dest.writeString(titleName);
		dest.writeString(titlePrice);
		dest.writeInt(titleDlup);
		dest.writeInt(titleSize);
		dest.writeInt(titleSegments);
		dest.writeInt(noOfPage);
		dest.writeInt(imageHeight);
		dest.writeInt(imageWidth);
		dest.writeInt(thumbHeight);
		dest.writeInt(maxScaledLandWidth);
		// Each flag goes out as a byte, 1 or 0; on reading, only 1 becomes true.
		dest.writeByte((byte) (rescaleLandWidth? 1 : 0));
		dest.writeByte((byte) (leftToRight? 1 : 0));
		dest.writeByte((byte) (isRepeat? 1 : 0));
	}

	private void readFromParcel(Parcel in){
		titleID=in.readString();
		shortTitleName=in.readString();
		subTitle=in.readString();
		titleName=in.readString();
		titlePrice=in.readString();
		titleDlup = in.readInt();
		titleSize = in.readInt();
		titleSegments = in.readInt();
		noOfPage = in.readInt();
		imageHeight = in.readInt();
		imageWidth = in.readInt();
		thumbHeight = in.readInt();
		maxScaledLandWidth = in.readInt();
		rescaleLandWidth= in.readByte()==1;
		leftToRight= in.readByte()==1;
		isRepeat= in.readByte()==1;
	}
}
