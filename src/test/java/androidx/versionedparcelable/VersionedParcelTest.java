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
        c out = new c(parcel);
        out.w(1); out.E(7);
        out.w(2); out.I("text");
        out.w(3); out.y(true);
        out.w(4); out.A(new byte[] {1, 2, 3});
        out.w(5); out.A(null);
        out.w(6); out.C("chars");
        out.w(7); out.G(new Rect(1, 2, 3, 4));
        out.w(8);
        b_2 nestedOut = out.b();
        nestedOut.w(1); nestedOut.E(42);
        nestedOut.a();
        out.w(9); out.E(9);
        out.a();

        parcel.setDataPosition(0);
        c in = new c(parcel);
        assertTrue(in.m(1)); assertEquals(7, in.o());
        assertTrue(in.m(2)); assertEquals("text", in.s());
        assertTrue(in.m(3)); assertTrue(in.g());
        assertTrue(in.m(4)); assertArrayEquals(new byte[] {1, 2, 3}, in.i());
        assertTrue(in.m(5)); assertNull(in.i());
        assertTrue(in.m(6)); assertEquals("chars", in.k().toString());
        assertTrue(in.m(7)); assertEquals(new Rect(1, 2, 3, 4), in.q());
        assertTrue(in.m(8));
        b_2 nestedIn = in.b();
        assertTrue(nestedIn.m(1)); assertEquals(42, nestedIn.o());
        assertTrue(in.m(9)); assertEquals(9, in.o());
        parcel.recycle();
    }

    @Test
    public void idsNotWrittenOrAlreadyPassedGiveFalseComparedAsDecimalStrings() {
        Parcel parcel = Parcel.obtain();
        c out = new c(parcel);
        out.w(2); out.E(20);
        out.w(5); out.E(50);
        out.a();

        parcel.setDataPosition(0);
        c in = new c(parcel);
        assertFalse(in.m(4));
        assertTrue(in.m(5)); assertEquals(50, in.o());
        assertFalse(in.m(2));
        // "10" orders before "5", so it counts as passed rather than searched for.
        assertFalse(in.m(10));
        assertFalse(in.m(6));
        parcel.recycle();
    }
}
