package com.welbelia.lunasolcallibrary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.TimeZone;

/**
 * Java-serialised objects as Base64 text, e.g. for preferences and intent extras.
 */
public class Base64 {

    public static String encodeObject(Serializable o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return android.util.Base64.encodeToString(bytes.toByteArray(), android.util.Base64.NO_WRAP);
    }

    /**
     * Text that is not Base64 throws IllegalArgumentException. Only the given type and what it holds
     * (strings, time zones, arrays of primitives) are read; any other class throws InvalidClassException.
     */
    public static Object decodeToObject(String s, final Class<?> type) throws IOException, ClassNotFoundException {
        byte[] bytes = android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                Class<?> c = super.resolveClass(desc);
                if (c == type || c == String.class || TimeZone.class.isAssignableFrom(c)
                        || c.isArray() && c.getComponentType().isPrimitive()) {
                    return c;
                }
                throw new InvalidClassException(desc.getName(), "not allowed");
            }
        };
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }
}
