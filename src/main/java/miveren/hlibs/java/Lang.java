/*
 * Reduces text to a lowercase ASCII name for files. getLatinVie maps each accented letter in its
 * table to a plain base letter, and getSimpleCharString drops any character outside a fixed
 * allowed set. getLatin8bitFileName runs the two in that order, with a length cap between them and
 * a trim at the end.
 */
package miveren.hlibs.java;

public class Lang {
    public static String getSimpleCharString(String name){
        String res = ""; String tmp;
        // Only lowercase letters, digits, underscore, hyphen, dot and space pass. Uppercase
        // letters are dropped too, so "Ab1" becomes "b1".
        final String allowed = "qwertyuiopasdfghjklzxcvbnm1234567890_-. ";
        for (int i = 0; i < name.length(); i++){
            tmp = name.substring(i, i+1);
            if (allowed.contains(tmp)) res += tmp;
        }
        return res;
    }
    
    public static String getLatinVie(String name){
        String[][] vie = {
            {"á", "a"}, {"à", "a"}, {"ả", "a"}, {"ạ", "a"}, {"ã", "a"},
            {"â", "a"}, {"ă", "a"},
            {"ấ", "a"}, {"ầ", "a"}, {"ẩ", "a"}, {"ẫ", "a"}, {"ậ", "a"},
            {"ắ", "a"}, {"ẵ", "a"}, {"ằ", "a"}, {"ẳ", "a"}, {"ặ", "a"},
            {"đ", "d"},
            {"é", "e"}, {"è", "e"}, {"ẻ", "e"}, {"ẽ", "e"}, {"ẹ", "e"},
            {"ê", "e"}, {"ề", "e"}, {"ế", "e"}, {"ể", "e"}, {"ễ", "e"},
            {"ệ", "e"},
            {"ó", "o"}, {"ò", "o"}, {"ọ", "o"}, {"ỏ", "o"}, {"õ", "o"},
            {"ô", "o"}, {"ố", "o"}, {"ồ", "o"}, {"ỗ", "o"}, {"ổ", "o"},
            {"ộ", "o"},
            {"ơ", "o"}, {"ờ", "o"}, {"ở", "o"}, {"ớ", "o"}, {"ỡ", "o"},
            {"ợ", "o"},
            {"ù", "u"}, {"ú", "u"}, {"ủ", "u"}, {"ũ", "u"}, {"ụ", "u"},
            {"ư", "u"}, {"ừ", "u"}, {"ứ", "u"}, {"ữ", "u"}, {"ử", "u"},
            {"ự", "u"},
            {"ì", "i"}, {"í", "i"}, {"ỉ", "i"}, {"ĩ", "i"}, {"ị", "i"}, 
            {"ý", "y"}, {"ỷ", "y"}, {"ỳ", "y"}, {"ỹ", "y"}, {"ỵ", "y"},
        };
        String res = "";
        // Lowercasing first lets the lowercase-only table cover capitals. Each character found in
        // the table is swapped for its base letter, and all others are kept as is.
        String str = name.toLowerCase();
        String tmp;
        for (int i = 0; i < str.length(); i++){
            tmp = str.substring(i, i+1);
            for (String[] item : vie) {
                if (item[0].equals(tmp)){
                    tmp = item[1];
                }
            }
            res += tmp;
        }
        return res;
    }
    public static String getLatin8bitFileName(String name){
        if (name.equals("")) return "";
        // "Đà Nẵng" becomes "đà nẵng" and then "da nang", which passes the filter unchanged.
        name = getLatinVie(name);
        // The 250-char cap applies before filtering, so dropped characters can leave the final
        // name shorter than 250.
        if (name.length() > 250){
            name = name.substring(0,250);
        }
        name = getSimpleCharString(name);
        return name.trim();
    }
}
