package cn.quaravio.silk.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cipher transformations named in an XML resource (res/xml/encryption_config):
 * {@code <mode name="mode4">AES/CBC/PKCS5Padding</mode>} entries, looked up by name.
 */
public class EncryptionConfig {

    private final Map<String, String> modes = new HashMap<>();

    public EncryptionConfig(Context context, int xmlResId) throws XmlPullParserException, IOException {
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "mode".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    modes.put(name, parser.nextText().trim());
                }
                event = parser.next();
            }
        } finally {
            parser.close();
        }
    }

    /** The transformation of that name, or null when the file names none. */
    public String getEncryptionModeByName(String name) {
        return modes.get(name);
    }
}
