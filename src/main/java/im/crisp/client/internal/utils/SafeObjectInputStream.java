package im.crisp.client.internal.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import serialization.DeserializationException;

/**
 * An {@link ObjectInputStream} that reads back only what the cache writes: the library's own
 * types, the java.lang, java.util and java.net types they hold, arrays of those and primitives.
 */
public final class SafeObjectInputStream extends ObjectInputStream {

    private static final String[] ALLOWED_PREFIXES = {
            "im.crisp.client.", "java.lang.", "java.util.", "java.net."
    };

    public SafeObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        // Arrays are named "[[Lpkg.Name;", or "[I" for primitives: check the element type only
        if (name.startsWith("[")) {
            // Cuts every bracket: "[[Lpkg.Name;" gives "Lpkg.Name;" and "[I" gives "I".
            String element = name.substring(name.lastIndexOf('[') + 1);
            // A single letter is a primitive element type, which is always allowed.
            if (element.length() == 1) {
                return super.resolveClass(desc);
            }
            // Drops the leading L and the trailing semicolon, leaving "pkg.Name".
            name = element.substring(1, element.length() - 1);
        }
        // A prefix match, so every class in these packages and their subpackages passes.
        for (String prefix: ALLOWED_PREFIXES) {
            if (name.startsWith(prefix)) {
                return super.resolveClass(desc);
            }
        }
        // Reports the name as written, with its brackets, not the stripped element name.
        throw new DeserializationException("Refused class " + desc.getName());
    }
}
