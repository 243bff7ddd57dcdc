/*
 * Captures a generic Type, either from the type argument of a subclass's superclass or from a Type
 * passed in, and stores it with a raw Class derived from it and its hash. Equality and hashing use
 * only the stored Type.
 */
package com.google.gson.c;

import com.google.gson.b.a_2;
import com.google.gson.b.b;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a<T> {
    final int wn;
    final Class<? super T> wm;
    final Type vi;

    /**
     * Works only from a subclass that fixes T, such as new a<List<String>>(){}; otherwise i
     * throws.
     */
    protected a() {
        this.vi = i(getClass());
        this.wm = (Class<? super T>) b.f(this.vi);
        this.wn = this.vi.hashCode();
    }

    a(Type type) {
        this.vi = b.e(a_2.X(type));
        this.wm = (Class<? super T>) b.f(this.vi);
        this.wn = this.vi.hashCode();
    }

    static Type i(Class<?> cls) {
        Type genericSuperclass = cls.getGenericSuperclass();
        if (genericSuperclass instanceof Class) {
            // A raw Class as superclass means the subclass declaration supplied no type argument
            // to read.
            throw new RuntimeException("Missing type parameter.");
        }
        return b.e(((ParameterizedType) genericSuperclass).getActualTypeArguments()[0]);
    }

    public final Class<? super T> eE() {
        return this.wm;
    }

    public final Type eF() {
        return this.vi;
    }

    @Override
    public final int hashCode() {
        return this.wn;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof a) && b.a(this.vi, ((a) obj).vi);
    }

    @Override
    public final String toString() {
        return b.g(this.vi);
    }

    public static a<?> l(Type type) {
        return new a<>(type);
    }

    public static <T> a<T> j(Class<T> cls) {
        return new a<>(cls);
    }
}
