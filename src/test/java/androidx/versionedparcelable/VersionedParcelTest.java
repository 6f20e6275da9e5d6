/*
 * Round-trips values through VersionedParcelParcel on one Parcel. A writer puts each value under a
 * field id with setOutputField, and closeField fills in the last field's size. The Parcel is then
 * rewound, and a fresh reader finds each id with readField before reading its value. The second
 * test checks that readField returns false for ids that were never written or have already been
 * passed.
 */
package androidx.versionedparcelable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionedParcelTest {

    @Test
    public void fieldsWrittenUnderIdsReadBackByIdWithNestedParcel() {
        Parcel parcel = Parcel.obtain();
        VersionedParcelParcel out = new VersionedParcelParcel(parcel);
        out.setOutputField(1); out.writeInt(7);
        out.setOutputField(2); out.writeString("text");
        out.setOutputField(3); out.writeBoolean(true);
        out.setOutputField(4); out.writeByteArray(new byte[] {1, 2, 3});
        out.setOutputField(5); out.writeByteArray(null);
        out.setOutputField(6); out.writeCharSequence("chars");
        out.setOutputField(7); out.writeParcelable(new Rect(1, 2, 3, 4));
        // Field 8 holds a nested parcel. createSubParcel starts at the current position, just
        // after field 8's header. When setOutputField(9) closes field 8, its size spans the whole
        // nested field.
        out.setOutputField(8);
        VersionedParcel nestedOut = out.createSubParcel();
        nestedOut.setOutputField(1); nestedOut.writeInt(42);
        nestedOut.closeField();
        out.setOutputField(9); out.writeInt(9);
        // Without this call, field 9's size would stay at the placeholder 0.
        out.closeField();

        // Rewinding makes the reader's constructor take 0 as its start and the data size as its
        // end.
        parcel.setDataPosition(0);
        VersionedParcelParcel in = new VersionedParcelParcel(parcel);
        assertTrue(in.readField(1)); assertEquals(7, in.readInt());
        assertTrue(in.readField(2)); assertEquals("text", in.readString());
        assertTrue(in.readField(3)); assertTrue(in.readBoolean());
        assertTrue(in.readField(4)); assertArrayEquals(new byte[] {1, 2, 3}, in.readByteArray());
        assertTrue(in.readField(5)); assertNull(in.readByteArray());
        assertTrue(in.readField(6)); assertEquals("chars", in.readCharSequence().toString());
        assertTrue(in.readField(7)); assertEquals(new Rect(1, 2, 3, 4), in.readParcelable());
        assertTrue(in.readField(8));
        // The reader's mNextRead already points at field 9's header, so the child ends there, and
        // its data starts just past field 8's header.
        VersionedParcel nestedIn = in.createSubParcel();
        assertTrue(nestedIn.readField(1)); assertEquals(42, nestedIn.readInt());
        // readField jumps to mNextRead wherever nestedIn left the position, so the nested reads do
        // not disturb this one.
        assertTrue(in.readField(9)); assertEquals(9, in.readInt());
        parcel.recycle();
    }

    @Test
    public void idsNotWrittenOrAlreadyPassedGiveFalseComparedAsDecimalStrings() {
        Parcel parcel = Parcel.obtain();
        VersionedParcelParcel out = new VersionedParcelParcel(parcel);
        out.setOutputField(2); out.writeInt(20);
        out.setOutputField(5); out.writeInt(50);
        out.closeField();

        parcel.setDataPosition(0);
        VersionedParcelParcel in = new VersionedParcelParcel(parcel);
        // The search reads headers 2 and 5 and reaches the end, so it returns false. The position
        // is left just past field 5's header.
        assertFalse(in.readField(4));
        // The loop no longer runs at the end, so the result is whether the last header read was 5;
        // the data read next is field 5's.
        assertTrue(in.readField(5)); assertEquals(50, in.readInt());
        assertFalse(in.readField(2));
        // "10" orders before "5", so it counts as passed rather than searched for.
        assertFalse(in.readField(10));
        // At the end, any id other than the last one read (5) gives false.
        assertFalse(in.readField(6));
        parcel.recycle();
    }
}
