/*
 * Adapts an Android Parcel to VersionedParcel's field format, in which each field opened by
 * setOutputField gets a header holding the field's byte size and its id. The size is written as a
 * placeholder and filled in by closeField once the field's data is written. The write methods
 * append values straight to the parcel, and the matching read methods take them back in the same
 * order. readField walks from header to header inside the region [mOffset, mEnd) until the parcel
 * sits at the requested field's data. createSubParcel gives a nested region its own object that
 * shares the same parcel and the three method and class caches.
 */
package androidx.versionedparcelable;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;
import java.util.Arrays;

class VersionedParcelParcel extends VersionedParcel
{
    /**
     * Maps each field id to the parcel position of its header, so closeField can seek back there
     * and write the size.
     */
    private final SparseIntArray mPositionLookup;
    /**
     * Id of the field being written; -1 means no field is open, and closeField then does nothing.
     */
    private int mCurrentField;
    private int mNextRead;
    /**
     * Id from the most recently read header; -1 until readField reads the first header.
     */
    private int mFieldId;
    private final Parcel mParcel;
    private final int mOffset;
    /**
     * Exclusive end of the readable region; readField never reads a header at or past it.
     */
    private final int mEnd;
    /**
     * Grows by two spaces for each nested sub-parcel.
     */
    private final String mPrefix;

    VersionedParcelParcel(Parcel p)
    {
        // Covers the parcel from its current position to its current data size, with new empty
        // caches.
        this(p, p.dataPosition(), p.dataSize(), "", new ArrayMap<String, Method>(), new ArrayMap<String, Method>(), new ArrayMap<String, Class>());
    }

    private VersionedParcelParcel(Parcel p, int start, int end, String prefix, ArrayMap<String, Method> sReadMethodMap, ArrayMap<String, Method> sWriteMethodMap, ArrayMap<String, Class> sParcelizerMap) {
        super(sReadMethodMap, sWriteMethodMap, sParcelizerMap);
        this.mPositionLookup = new SparseIntArray();
        this.mCurrentField = -1;
        this.mNextRead = 0;
        this.mFieldId = -1;
        this.mParcel = p;
        this.mOffset = start;
        this.mEnd = end;
        // mNextRead holds the position of the next field header to read, starting at the region's
        // start.
        this.mNextRead = this.mOffset;
        this.mPrefix = prefix;
    }

    @Override
    public void writeByteArray(byte[] b) {
        if (b != null) {
            // A length of -1 marks null; readByteArray() returns null for any negative length.
            this.mParcel.writeInt(b.length);
            this.mParcel.writeByteArray(b);
            return;
        }
        this.mParcel.writeInt(-1);
    }

    @Override
    protected void writeCharSequence(CharSequence val) {
        TextUtils.writeToParcel(val, this.mParcel, 0);
    }

    @Override
    public void writeInt(int val) {
        this.mParcel.writeInt(val);
    }

    @Override
    public void writeParcelable(Parcelable p) {
        this.mParcel.writeParcelable(p, 0);
    }

    @Override
    public void writeString(String val) {
        this.mParcel.writeString(val);
    }

    @Override
    public void writeByteArray(byte[] b, int offset, int len) {
        // Copies only the len bytes starting at offset, then frames them like a whole array; for
        // example, offset 2 and len 3 write a length of 3 followed by bytes 2 to 4.
        writeByteArray(b == null ? null : Arrays.copyOfRange(b, offset, offset + len));
    }

    @Override
    public void writeLong(long val) {
        this.mParcel.writeLong(val);
    }

    @Override
    public void writeFloat(float val) {
        this.mParcel.writeFloat(val);
    }

    @Override
    public void writeDouble(double val) {
        this.mParcel.writeDouble(val);
    }

    @Override
    public void writeStrongBinder(IBinder val) {
        this.mParcel.writeStrongBinder(val);
    }

    @Override
    public void writeStrongInterface(IInterface val) {
        this.mParcel.writeStrongInterface(val);
    }

    @Override
    public void writeBundle(Bundle val) {
        this.mParcel.writeBundle(val);
    }

    // Goes back to the header of the open field and writes its size.
    @Override
    public void closeField() {
        if (this.mCurrentField >= 0) {
            // Header position that setOutputField recorded for this field.
            int position = this.mPositionLookup.get(this.mCurrentField);
            int fieldEnd = this.mParcel.dataPosition();
            this.mParcel.setDataPosition(position);
            // The size counts from the header start, so it includes the 8-byte header; a header at
            // 100 with data ending at 120 stores 20.
            this.mParcel.writeInt(fieldEnd - position);
            // Moves back to the end so later writes append after this field instead of overwriting
            // it.
            this.mParcel.setDataPosition(fieldEnd);
        }
    }

    @Override
    protected VersionedParcel createSubParcel() {
        // The child starts at the current position. It ends where the field being read ends
        // (mNextRead), or at the parent's end if no header has been read yet.
        return new VersionedParcelParcel(this.mParcel, this.mParcel.dataPosition(), this.mNextRead == this.mOffset ? this.mEnd : this.mNextRead, this.mPrefix + "  ", this.mReadCache, this.mWriteCache, this.mParcelizerCache);
    }

    @Override
    public boolean readBoolean() {
        // Any nonzero int reads as true, matching the 1 or 0 written by writeBoolean.
        return this.mParcel.readInt() != 0;
    }

    @Override
    public byte[] readByteArray() {
        // Length prefix from writeByteArray; the parcel's byte array data follows it.
        int size = this.mParcel.readInt();
        if (size < 0) {
            return null;
        }
        byte[] bytes = new byte[size];
        this.mParcel.readByteArray(bytes);
        return bytes;
    }

    @Override
    protected CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.mParcel);
    }

    @Override
    public int readInt() {
        return this.mParcel.readInt();
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        // Resolves the Parcelable's class with this class's loader.
        return this.mParcel.readParcelable(VersionedParcelParcel.class.getClassLoader());
    }

    @Override
    public String readString() {
        return this.mParcel.readString();
    }

    @Override
    public long readLong() {
        return this.mParcel.readLong();
    }

    @Override
    public float readFloat() {
        return this.mParcel.readFloat();
    }

    @Override
    public double readDouble() {
        return this.mParcel.readDouble();
    }

    @Override
    public IBinder readStrongBinder() {
        return this.mParcel.readStrongBinder();
    }

    @Override
    public Bundle readBundle() {
        return this.mParcel.readBundle(VersionedParcelParcel.class.getClassLoader());
    }

    // Skips from field header to field header until the requested id is reached.
    @Override
    public boolean readField(int fieldId) {
        while (this.mNextRead < this.mEnd) {
            if (this.mFieldId == fieldId) {
                return true;
            }
            // Returns false once the current id's decimal string compares greater than the
            // requested id's string.
            if (String.valueOf(this.mFieldId).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            // Jumps to the next header; mNextRead then moves past the whole field, since the size
            // counts from the header start.
            this.mParcel.setDataPosition(this.mNextRead);
            int size = this.mParcel.readInt();
            // Leaves the parcel just after the header, at the field's first data byte.
            this.mFieldId = this.mParcel.readInt();
            this.mNextRead += size;
        }
        // After the last header in the region, the id read last may still be the requested one.
        return this.mFieldId == fieldId;
    }

    // Writes a field header: a size placeholder followed by the field id.
    @Override
    public void setOutputField(int fieldId) {
        // Closes any field still open, so its size is written before the next header starts.
        closeField();
        this.mCurrentField = fieldId;
        // Records where this header begins so closeField can come back to it.
        this.mPositionLookup.put(this.mCurrentField, this.mParcel.dataPosition());
        // 0 is a placeholder that closeField() later overwrites with the field's size.
        writeInt(0);
        writeInt(this.mCurrentField);
    }

    @Override
    public void writeBoolean(boolean val) {
        // Stored as an int, 1 or 0, which readBoolean reads back.
        this.mParcel.writeInt(val ? 1 : 0);
    }
}
