/*
 * Builds one shared set of static adapters for common JDK value types and wraps most of them in a
 * factory using one of the static helpers. Each factory field reads the adapter field declared
 * just above it. Static initialisation runs top to bottom, so moving a factory above its adapter
 * would pass null. Some adapters get no factory here: vo, vw, vx, vy, vE and vF. The helpers
 * differ only in which constructor they call and which class arguments they forward.
 */
package com.google.gson.b.a;

import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.BitSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;

public final class y {
    public static final TypeAdapter<Class> vj = new z();
    public static final TypeAdapterFactory vk = a(Class.class, vj);
    public static final TypeAdapter<BitSet> vl = new ak();
    public static final TypeAdapterFactory vm = a(BitSet.class, vl);
    public static final TypeAdapter<Boolean> vn = new aw();
    public static final TypeAdapter<Boolean> vo = new ba();
    /**
     * vp passes both the primitive and the boxed Boolean class, so the single adapter vn serves
     * both; vo is created but not wrapped.
     */
    public static final TypeAdapterFactory vp = a(boolean.class, Boolean.class, vn);
    public static final TypeAdapter<Number> vq = new bb();
    public static final TypeAdapterFactory vr = a(byte.class, Byte.class, vq);
    public static final TypeAdapter<Number> vs = new bc();
    public static final TypeAdapterFactory vt = a(short.class, Short.class, vs);
    public static final TypeAdapter<Number> vu = new bd();
    public static final TypeAdapterFactory vv = a(int.class, Integer.class, vu);
    public static final TypeAdapter<Number> vw = new be();
    public static final TypeAdapter<Number> vx = new bf();
    public static final TypeAdapter<Number> vy = new aa();
    public static final TypeAdapter<Number> vz = new ab();
    /**
     * Number gets a single-class factory, unlike the integral types above, which each pass a
     * primitive and a boxed class.
     */
    public static final TypeAdapterFactory vA = a(Number.class, vz);
    public static final TypeAdapter<Character> vB = new ac();
    public static final TypeAdapterFactory vC = a(char.class, Character.class, vB);
    public static final TypeAdapter<String> vD = new ad();
    public static final TypeAdapter<BigDecimal> vE = new ae();
    public static final TypeAdapter<BigInteger> vF = new af();
    public static final TypeAdapterFactory vG = a(String.class, vD);
    public static final TypeAdapter<StringBuilder> vH = new ag();
    public static final TypeAdapterFactory vI = a(StringBuilder.class, vH);
    public static final TypeAdapter<StringBuffer> vJ = new ah();
    public static final TypeAdapterFactory vK = a(StringBuffer.class, vJ);
    public static final TypeAdapter<URL> vL = new ai();
    public static final TypeAdapterFactory vM = a(URL.class, vL);
    public static final TypeAdapter<URI> vN = new aj();
    public static final TypeAdapterFactory vO = a(URI.class, vN);
    public static final TypeAdapter<InetAddress> vP = new al();
    /**
     * InetAddress goes through b(Class, TypeAdapter), which builds an ay, rather than the au that
     * a(Class, TypeAdapter) builds; vZ is built the same way.
     */
    public static final TypeAdapterFactory vQ = b(InetAddress.class, vP);
    public static final TypeAdapter<UUID> vR = new am();
    public static final TypeAdapterFactory vS = a(UUID.class, vR);
    public static final TypeAdapterFactory vT = new an();
    public static final TypeAdapter<Calendar> vU = new ap();
    /**
     * The three-argument b helper bounds its second class as a subtype of the first, so
     * GregorianCalendar can pair with Calendar under one Calendar-typed adapter.
     */
    public static final TypeAdapterFactory vV = b(Calendar.class, GregorianCalendar.class, vU);
    public static final TypeAdapter<Locale> vW = new aq();
    public static final TypeAdapterFactory vX = a(Locale.class, vW);
    public static final TypeAdapter<com.google.gson.w> vY = new ar();
    public static final TypeAdapterFactory vZ = b(com.google.gson.w.class, vY);
    /**
     * eD builds a new as on every call, so a later eD() call returns an instance distinct from wa.
     */
    public static final TypeAdapterFactory wa = eD();

    /**
     * The adapter may be typed for T or any supertype of it; all three arguments go unchanged into
     * a new ax.
     */
    public static <T> TypeAdapterFactory b(Class<T> cls, Class<? extends T> cls2, TypeAdapter<? super T> typeAdapter) {
        return new ax(cls, cls2, typeAdapter);
    }

    /**
     * Keys the factory on a type token instead of a raw Class, and the adapter must be typed for
     * exactly T.
     */
    public static <T> TypeAdapterFactory a(com.google.gson.c.a<T> typeToken, TypeAdapter<T> typeAdapter) {
        return new at(typeToken, typeAdapter);
    }

    public static <T> TypeAdapterFactory a(Class<T> cls, TypeAdapter<T> typeAdapter) {
        return new au(cls, typeAdapter);
    }

    /**
     * Both classes share T, as int.class and Integer.class both do for Integer; the adapter may be
     * typed for any supertype of T.
     */
    public static <T> TypeAdapterFactory a(Class<T> cls, Class<T> cls2, TypeAdapter<? super T> typeAdapter) {
        return new av(cls, cls2, typeAdapter);
    }

    public static <T> TypeAdapterFactory b(Class<T> cls, TypeAdapter<T> typeAdapter) {
        return new ay(cls, typeAdapter);
    }

    public static TypeAdapterFactory eD() {
        return new as();
    }
}
