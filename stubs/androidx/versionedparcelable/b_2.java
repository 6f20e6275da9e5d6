package androidx.versionedparcelable;

import android.os.Parcelable;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Stand-in for the shrunk VersionedParcel base that c extends (the served library's base has other
 * names and more abstract methods): the three caches c hands on, and the methods c overrides.
 */
public abstract class b_2 {
    protected final ArrayMap<String, Method> a;
    protected final ArrayMap<String, Method> b;
    protected final ArrayMap<String, Class> c;

    public b_2(ArrayMap<String, Method> readCache, ArrayMap<String, Method> writeCache, ArrayMap<String, Class> parcelizerCache) {
        this.a = readCache;
        this.b = writeCache;
        this.c = parcelizerCache;
    }

    public abstract void A(byte[] b);

    protected abstract void C(CharSequence val);

    public abstract void E(int val);

    public abstract void G(Parcelable p);

    public abstract void I(String val);

    public abstract void a();

    protected abstract b_2 b();

    public abstract boolean g();

    public abstract byte[] i();

    protected abstract CharSequence k();

    public abstract int o();

    public abstract <T extends Parcelable> T q();

    public abstract String s();

    public abstract boolean m(int fieldId);

    public abstract void w(int fieldId);

    public abstract void y(boolean val);
}
