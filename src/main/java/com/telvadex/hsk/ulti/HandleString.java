package com.telvadex.hsk.ulti;

import java.text.Normalizer;
import java.util.regex.Pattern;

public class HandleString {

    /**
     * Collapse whitespace and remove punctuation marks from a string.
     *
     * @param text input string
     * @return a string has no punctuation marks and single spaces only
     */
    public static String handleInputString(String text) {
        StringBuilder sb = new StringBuilder();
        // Spaces are collapsed before marks are removed and again after, so "a , b" becomes
        // "a b".
        String textReplace = text.replaceAll("\\s+", " ");
        for (char c : textReplace.toCharArray()) {
            // All listed codes are below 128, so non-ASCII punctuation is kept.
            if (c != 44 && c != 46 && c != 59 && c != 33 && c != 63 && c != 40 && c != 41 && c != 123
                    && c != 125 && c != 91 && c != 93 && c != 60 && c != 62 && c != 37 && c != 64
                    && c != 35 && c != 36 && c != 38 && c != 42 && c != 47 && c != 92 && c != 94
                    && c != 124 && c != 126 && c != 58 && c != 39 && c != 34 && c != 43 && c != 61
                    && c != 95) {
                sb.append(c);
            }
        }

        return sb.toString().replaceAll("\\s+", " ");
    }

    /**
     * Returns true only for values in int range: "+5" passes, " 5" fails.
     */
    public static boolean isNumeric(String str) {
        try {
            Integer d = Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * NFD splits accents into combining marks so they can be removed. Đ and đ do not decompose, so
     * they get explicit replacements.
     */
    public static String removeAccent(String str) {
        String temp = Normalizer.normalize(str, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        String tempRemoveAccent = pattern.matcher(temp).replaceAll("");
        String tempD = tempRemoveAccent.replaceAll("Đ","D");
        String result = tempD.replaceAll("đ","d");
        return handleInputString(result);
    }
}
