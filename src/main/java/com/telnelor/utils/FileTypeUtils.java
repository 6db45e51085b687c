package com.telnelor.utils;

import java.util.Locale;

/**
 * Sorts files into the categories the viewers route on: "image", "video", "audio", "pdf",
 * "word", "excel", "powerpoint", "text", "archive", or "unknown". Never returns null.
 */
public class FileTypeUtils {
    private static final String TAG = "FileTypeUtils";

    private static final String TYPE_IMAGE = "image";
    private static final String TYPE_VIDEO = "video";
    private static final String TYPE_AUDIO = "audio";
    private static final String TYPE_PDF = "pdf";
    private static final String TYPE_WORD = "word";
    private static final String TYPE_EXCEL = "excel";
    private static final String TYPE_POWERPOINT = "powerpoint";
    private static final String TYPE_TEXT = "text";
    private static final String TYPE_ARCHIVE = "archive";
    private static final String TYPE_UNKNOWN = "unknown";

    /**
     * Category of a file name or URL by its extension; a query string or fragment after the name
     * is ignored ("a/b/photo.JPG?x=1" gives "image").
     */
    public static String getFileTypeFromExtension(String fileNameOrUrl) {
        String extension = getExtension(fileNameOrUrl);
        switch (extension) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "webp":
            case "bmp":
            case "heic":
            case "heif":
                return TYPE_IMAGE;
            case "mp4":
            case "mov":
            case "avi":
            case "mkv":
            case "webm":
            case "3gp":
            case "m4v":
                return TYPE_VIDEO;
            case "mp3":
            case "m4a":
            case "aac":
            case "wav":
            case "ogg":
            case "oga":
            case "opus":
            case "flac":
            case "amr":
                return TYPE_AUDIO;
            case "pdf":
                return TYPE_PDF;
            case "doc":
            case "docx":
            case "odt":
            case "rtf":
                return TYPE_WORD;
            case "xls":
            case "xlsx":
            case "ods":
            case "csv":
                return TYPE_EXCEL;
            case "ppt":
            case "pptx":
            case "odp":
                return TYPE_POWERPOINT;
            case "txt":
            case "md":
            case "log":
                return TYPE_TEXT;
            case "zip":
            case "rar":
            case "7z":
            case "tar":
            case "gz":
                return TYPE_ARCHIVE;
            default:
                return TYPE_UNKNOWN;
        }
    }

    /**
     * Category of a MIME type ("image/png" gives "image"); null or unrecognised gives "unknown".
     */
    public static String getFileTypeFromMimeType(String mimeType) {
        if (mimeType == null || mimeType.isEmpty()) {
            return TYPE_UNKNOWN;
        }
        String mime = mimeType.toLowerCase(Locale.US).trim();
        int parameters = mime.indexOf(';');
        if (parameters >= 0) {
            mime = mime.substring(0, parameters).trim();
        }

        if (mime.startsWith("image/")) {
            return TYPE_IMAGE;
        }
        if (mime.startsWith("video/")) {
            return TYPE_VIDEO;
        }
        if (mime.startsWith("audio/")) {
            return TYPE_AUDIO;
        }
        if (mime.equals("application/pdf")) {
            return TYPE_PDF;
        }
        if (mime.equals("application/msword")
                || mime.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                || mime.equals("application/vnd.oasis.opendocument.text")
                || mime.equals("application/rtf")) {
            return TYPE_WORD;
        }
        if (mime.equals("application/vnd.ms-excel")
                || mime.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                || mime.equals("application/vnd.oasis.opendocument.spreadsheet")
                || mime.equals("text/csv")) {
            return TYPE_EXCEL;
        }
        if (mime.equals("application/vnd.ms-powerpoint")
                || mime.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")
                || mime.equals("application/vnd.oasis.opendocument.presentation")) {
            return TYPE_POWERPOINT;
        }
        if (mime.startsWith("text/")) {
            return TYPE_TEXT;
        }
        if (mime.equals("application/zip")
                || mime.equals("application/x-rar-compressed")
                || mime.equals("application/x-7z-compressed")
                || mime.equals("application/x-tar")
                || mime.equals("application/gzip")) {
            return TYPE_ARCHIVE;
        }
        return TYPE_UNKNOWN;
    }

    /**
     * Label for a category, e.g. "word" gives "Word Document".
     */
    public static String getDisplayName(String fileType) {
        if (fileType == null) {
            return "File";
        }
        switch (fileType) {
            case TYPE_IMAGE:
                return "Image";
            case TYPE_VIDEO:
                return "Video";
            case TYPE_AUDIO:
                return "Audio";
            case TYPE_PDF:
                return "PDF Document";
            case TYPE_WORD:
                return "Word Document";
            case TYPE_EXCEL:
                return "Excel Spreadsheet";
            case TYPE_POWERPOINT:
                return "PowerPoint Presentation";
            case TYPE_TEXT:
                return "Text File";
            case TYPE_ARCHIVE:
                return "Archive";
            default:
                return "File";
        }
    }

    /**
     * Whether the app has its own viewer for the file (MediaUtils routes images and videos to
     * MediaViewerActivity, PDFs to PDFViewerActivity and Office files to DocumentViewerActivity).
     */
    public static boolean canPreviewFile(String fileName) {
        switch (getFileTypeFromExtension(fileName)) {
            case TYPE_IMAGE:
            case TYPE_VIDEO:
            case TYPE_PDF:
            case TYPE_WORD:
            case TYPE_EXCEL:
            case TYPE_POWERPOINT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Lower-case extension without the dot, or "" when there is none.
     */
    private static String getExtension(String fileNameOrUrl) {
        if (fileNameOrUrl == null) {
            return "";
        }
        String name = fileNameOrUrl.trim();
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.US);
    }
}
