// Stand-in for the old platform's android.os.Base64Utils, which SDK 35 lacks: hands on to the
// JDK's Base64.
package android.os;

import java.util.Base64;

public class Base64Utils {
    public static byte[] decodeBase64(String data) {
        return Base64.getDecoder().decode(data);
    }
}
