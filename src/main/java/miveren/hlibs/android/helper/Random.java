/*
 * Builds random strings of a requested length, drawing each character uniformly from a fixed
 * alphabet with a fresh java.util.Random per call.
 */
package miveren.hlibs.android.helper;

public class Random {


    /**
     * 62 symbols: the digits plus upper and lower case Latin letters.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm";
    private static final String NUM_CHARACTERS ="0123456789";

    /**
     * Returns digits only. A size of 0 gives ""; a negative size throws from the StringBuilder
     * constructor.
     */
    public static String getRandomNum(int sizeOfRandomString) {
        java.util.Random random=new java.util.Random();
        StringBuilder sb=new StringBuilder(sizeOfRandomString);
        for(int i=0;i< sizeOfRandomString;++i)
            sb.append(NUM_CHARACTERS.charAt(random.nextInt(NUM_CHARACTERS.length())));
        return sb.toString();
    }

    /**
     * Same loop as getRandomNum, drawing from all 62 allowed characters.
     */
    public static String getRandomString(int sizeOfRandomString) {
        java.util.Random random=new java.util.Random();
        StringBuilder sb=new StringBuilder(sizeOfRandomString);
        for(int i=0;i< sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }


}
