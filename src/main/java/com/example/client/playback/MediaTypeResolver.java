package com.example.client.playback;

import java.util.Locale;

/**
 * Tells web pages and documents from other media by the item's type or its file extension.
 */
public class MediaTypeResolver {

    private static final String[] DOCUMENT_EXTENSIONS =
            {".pdf", ".doc", ".docx", ".ppt", ".pptx", ".xls", ".xlsx"};

    public static boolean isHtml(String type, String path) {
        String t = lower(type);
        if (t.equals("web") || t.equals("html") || t.equals("text/html")) return true;
        String p = pathOnly(path);
        return p.endsWith(".html") || p.endsWith(".htm");
    }

    public static boolean isDocument(String type, String path) {
        String t = lower(type);
        if (t.equals("document") || t.equals("pdf") || t.equals("application/pdf")) return true;
        String p = pathOnly(path);
        for (String ext : DOCUMENT_EXTENSIONS) {
            if (p.endsWith(ext)) return true;
        }
        return false;
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.US);
    }

    /**
     * Drops the query and fragment, so "a.pdf?v=2" still ends in ".pdf".
     */
    private static String pathOnly(String path) {
        String p = lower(path);
        int cut = p.indexOf('?');
        if (cut < 0) cut = p.indexOf('#');
        return cut < 0 ? p : p.substring(0, cut);
    }
}
