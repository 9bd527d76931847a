/*
 * Holds unrelated static helpers: a device label built from the build manufacturer and model, the
 * current Unix time in seconds, an MD5 hex digest, dip-to-pixel conversion, and a map-to-array
 * copy. Only getDeviceName uses the private capitalize.
 */
package miveren.hlibs.java;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class Ults {
    /**
     * Uppercases the first letter at the start and after any whitespace. Non-letters don't clear
     * the flag, so "a 2b" becomes "A 2B". Empty or null input is returned as is.
     */
    private static String capitalize(String line) {
        if (TextUtils.isEmpty(line)) {
            return line;
        }
        char[] arr = line.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        } return phrase;
    }



    /**
     * Row i becomes {key, value} for the i-th key in the map's iteration order.
     */
    public static String[][] getArrayFromHash(Map<String, String> hash) {
        int[] sizes={hash.size(),hash.size()};
        String[][] arr=new String[sizes[0]][sizes[1]];
        for(int i=0;i<hash.size();i++){
            String[] item={(String) hash.keySet().toArray()[i],""};
            item[1]=hash.get(item[0]);
            arr[i]=item;
        }
        return arr;
    }

    public static long getCurTime() {
        return System.currentTimeMillis() / 1000;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model starts with the manufacturer, as model "maker m1" with manufacturer
        // "maker", only the model is capitalized, giving "Maker M1". Otherwise the manufacturer is
        // capitalized and the model is appended unchanged.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Gives the same seconds count as getCurTime, narrowed to int by the cast.
     */
    public static int getIntTimeSpan(){
        return (int)(System.currentTimeMillis() / 1000);
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            // getBytes uses the platform default charset. The 16-byte digest becomes 32 lowercase
            // hex digits, and 0xFF & keeps each byte unsigned, so a byte of -1 prints as ff.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest)
                hexString.append(String.format("%02x", 0xFF & aMessageDigest));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // If MD5 isn't available, the stack trace is printed and "" is returned.
        return "";
    }

    public static int toPixels(int dipValue, Context context) {
        // applyDimension scales by the display density, and the cast drops the fraction, so 10 dip
        // at density 2.75 gives 27.
        int value = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,context.getResources().getDisplayMetrics());
        return value;
    }
}
