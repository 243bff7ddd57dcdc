/*
 * Refuses to convert Class values in either direction: writing a non-null Class and reading any
 * non-null token both throw UnsupportedOperationException, while JSON null passes through both
 * ways unchanged.
 */
package com.google.gson.b.a;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class z extends TypeAdapter<Class> {
    @Override
    public void write(JsonWriter jsonWriter, Class cls) throws IOException {
        if (cls != null) {
            throw new UnsupportedOperationException("Attempted to serialize java.lang.Class: " + cls.getName() + ". Forgot to register a type adapter?");
        }
        jsonWriter.nullValue();
    }

    @Override
    public Class read(JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() != JsonToken.NULL) {
            throw new UnsupportedOperationException("Attempted to deserialize a java.lang.Class. Forgot to register a type adapter?");
        }
        // Consumes the null token so the reader is positioned past it before returning.
        jsonReader.nextNull();
        return null;
    }
}
