/*
 * Describes one grid cell with a title, an image, a type code and an id, and carries it through
 * bundles as a Parcelable. The image is either a drawable resource or an image URI. fromRadioItems
 * turns RadioItem data into cells. GridRecyclerViewAdapter reads the fields to draw each cell and
 * to report its type and id on click.
 */
package ru.fenledor.record.grid;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import ru.fenledor.record.data.RadioItem;

public class GridItem implements Parcelable {

    /**
     * These are type codes a cell may carry in mType, which is handed back to the click listener.
     */
    public static final int TOP = 185;
    public static final int HISTORY = 780;
    public static final int PODCAST = 872;

    private int mType;
    private long mId;
    /**
     * Zero means the cell has no resource, and the adapter then loads mImageUri instead.
     */
    private int mImageRes = 0;
    private String mImageUri;
    private String mTitle;
    public static final Parcelable.Creator<GridItem> CREATOR
            = new Parcelable.Creator<GridItem>() {

        @Override
        public GridItem createFromParcel(Parcel in) {
            return new GridItem(in);
        }

        @Override
        public GridItem[] newArray(int size) {
            return new GridItem[size];
        }
    };

    public GridItem(int imageRes, String title, int type, long id) {
        this.mImageRes = imageRes;
        this.mTitle = title;
        this.mId = id;
        this.mType = type;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other mixes up the fields.
     */
    protected GridItem(Parcel in) {
        mImageUri = in.readString();
        mTitle = in.readString();
        mType = in.readInt();
        mId = in.readLong();
        mImageRes = in.readInt();
    }

    /**
     * mImageRes stays at zero, so the cell image comes from the URI.
     */
    public GridItem(String imageUri, String title, int type, long id) {
        this.mImageUri = imageUri;
        this.mTitle = title;
        this.mId = id;
        this.mType = type;
    }

    public int getType() {
        return mType;
    }

    public long getId() {
        return mId;
    }

    public String getImageUri() {
        return mImageUri;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getImageRes() {
        return mImageRes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mImageUri);
        parcel.writeString(mTitle);
        parcel.writeInt(mType);
        parcel.writeLong(mId);
        parcel.writeInt(mImageRes);
    }

    /**
     * Builds one cell per RadioItem in list order from its logo, title and id, all with the given
     * type; an empty input gives an empty list.
     */
    public static List<GridItem> fromRadioItems(List<RadioItem> radioItems, int type) {
        List<GridItem> items = new ArrayList<>();
        for(RadioItem radioItem : radioItems) {
            GridItem item = new GridItem(radioItem.getLogo(), radioItem.getTitle(), type, radioItem.getId());
            items.add(item);
        }
        return items;
    }
}
