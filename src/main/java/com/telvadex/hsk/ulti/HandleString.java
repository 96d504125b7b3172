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
            // All listed marks are ASCII, so non-ASCII punctuation is kept.
            if (c != ',' && c != '.' && c != ';' && c != '!' && c != '?' && c != '(' && c != ')' && c != '{'
                    && c != '}' && c != '[' && c != ']' && c != '<' && c != '>' && c != '%' && c != '@'
                    && c != '#' && c != '$' && c != '&' && c != '*' && c != '/' && c != '\\' && c != '^'
                    && c != '|' && c != '~' && c != ':' && c != '\'' && c != '"' && c != '+' && c != '='
                    && c != '_') {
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
            Integer.parseInt(str);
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
