package oracle.ocs.csi.authentication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** A handler written out and read back, as a server keeps it in an HttpSession. */
public final class SerializationSupport
{
    private SerializationSupport()
    {
    }

    @SuppressWarnings("unchecked")
    public static <T> T restored(T handler) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(handler);
        }
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
}
