package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

/**
 * Reads and writes share one layout per field: an int size, an int id, then the data, with the
 * size counted from the start of that header.
 */
class c extends b_2
{
    private final SparseIntArray d;
    private int i;
    private int j;
    private int k;
    private final Parcel e;
    private final int f;
    private final int g;
    private final String h;

    c(Parcel p)
    {
        this(p, p.dataPosition(), p.dataSize(), "", new androidx.collection.ArrayMap<String, Method>(), new androidx.collection.ArrayMap<String, Method>(), new androidx.collection.ArrayMap<String, Class>());
    }

    private c(Parcel p, int start, int end, String prefix, androidx.collection.ArrayMap<String, Method> sReadMethodMap, androidx.collection.ArrayMap<String, Method> sWriteMethodMap, androidx.collection.ArrayMap<String, Class> sParcelizerMap) {
        super(sReadMethodMap, sWriteMethodMap, sParcelizerMap);
        this.d = new SparseIntArray();
        // -1 means no field is open for writing yet.
        this.i = -1;
        this.j = 0;
        // -1 means no field header has been read yet.
        this.k = -1;
        this.e = p;
        this.f = start;
        this.g = end;
        // j holds the position of the next field header to read, starting at the region's start.
        this.j = this.f;
        this.h = prefix;
    }

    @Override // b_2
    public void A(byte[] b) {
        if (b != null) {
            // A length of -1 marks null; i() returns null for any negative length.
            this.e.writeInt(b.length);
            this.e.writeByteArray(b);
            return;
        }
        this.e.writeInt(-1);
    }

    @Override // b_2
    protected void C(CharSequence val) {
        TextUtils.writeToParcel(val, this.e, 0);
    }

    @Override // b_2
    public void E(int val) {
        this.e.writeInt(val);
    }

    @Override // b_2
    public void G(Parcelable p) {
        this.e.writeParcelable(p, 0);
    }

    @Override // b_2
    public void I(String val) {
        this.e.writeString(val);
    }

    // Goes back to the header of the open field and writes its size.
    @Override // b_2
    public void a() {
        int size = this.i;
        if (size >= 0) {
            // The size covers the two-int header as well: a header at 100 with data ending at 140
            // writes 40.
            int position = this.d.get(size);
            int size2 = this.e.dataPosition();
            this.e.setDataPosition(position);
            this.e.writeInt(size2 - position);
            // Restores the write position so later writes append after the field.
            this.e.setDataPosition(size2);
        }
    }

    @Override // b_2
    protected b_2 b() {
        // The child shares this Parcel and the maps; it ends at the next unread header, or at this
        // region's end if no header has been read yet.
        c subParcel = new c(this.e, this.e.dataPosition(), this.j == this.f ? this.g : this.j, this.h + "  ", this.a, this.b, this.c);
        return subParcel;
    }

    @Override // b_2
    public boolean g() {
        // Any nonzero int reads as true, matching the 1 or 0 written by y.
        return this.e.readInt() != 0;
    }

    @Override // b_2
    public byte[] i() {
        int size = this.e.readInt();
        if (size < 0) {
            return null;
        }
        byte[] bytes = new byte[size];
        this.e.readByteArray(bytes);
        return bytes;
    }

    @Override // b_2
    protected CharSequence k() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.e);
    }

    @Override // b_2
    public int o() {
        return this.e.readInt();
    }

    @Override // b_2
    public <T extends Parcelable> T q() {
        return this.e.readParcelable(c.class.getClassLoader());
    }

    @Override // b_2
    public String s() {
        return this.e.readString();
    }

    // Skips from field header to field header until the requested id is reached.
    @Override // b_2
    public boolean m(int fieldId) {
        // Ids are compared by their decimal strings, so 10 orders before 9; meeting an id that
        // orders after the requested one ends the search.
        while (this.j < this.g) {
            // A match leaves the position just past that field's header, so its data is read next.
            if (this.k == fieldId) {
                return true;
            }
            String currentFieldForComparison = String.valueOf(this.k);
            String fieldId2 = String.valueOf(fieldId);
            if (currentFieldForComparison.compareTo(fieldId2) > 0) {
                return false;
            }
            // Jumps to the next header; j then moves past the whole field, since the size counts
            // from the header start.
            this.e.setDataPosition(this.j);
            int size = this.e.readInt();
            this.k = this.e.readInt();
            this.j += size;
        }
        return this.k == fieldId;
    }

    // Writes a field header: a size placeholder followed by the field id.
    @Override // b_2
    public void w(int fieldId) {
        // Closes the previous field first so its size is filled in before a new header starts.
        a();
        this.i = fieldId;
        this.d.put(this.i, this.e.dataPosition());
        // 0 is a placeholder that a() later overwrites with the field's size.
        E(0);
        E(this.i);
    }

    @Override // b_2
    public void y(boolean val) {
        this.e.writeInt(val ? 1 : 0);
    }
}
