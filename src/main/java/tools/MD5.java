package tools;

import java.security.MessageDigest;

public class MD5 {

    /**
     * Lowercase hex of the MD5 of the UTF-8 bytes, "" on failure.
     */
    public static String Encode(String str){
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
