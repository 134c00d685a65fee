package com.tencent.tbupush;

import android.app.Activity;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One local notification. It travels in the alarm's KEY_NOTIFY extra as Java serialization in
 * Base64: serialize writes that form and from reads it back.
 */
public class NotifyObject implements Serializable {
    private static final long serialVersionUID = 1L;

    public int type;
    public String title;
    public String content;
    /** Milliseconds from now. */
    public long firstTime;
    public Class<? extends Activity> activityClass;
    public int icon;

    public String serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    public static NotifyObject from(String serialized) throws IOException, ClassNotFoundException {
        byte[] bytes = Base64.decode(serialized, Base64.NO_WRAP);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (NotifyObject) in.readObject();
        }
    }
}
