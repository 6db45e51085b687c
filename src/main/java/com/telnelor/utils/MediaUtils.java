/*
 * Opens a file URL in a viewer chosen by file type, and gives small helpers that turn file names
 * and byte counts into display text. The overload without a type finds the type from the file
 * name, or from the URL when the name is null, then passes it to the overload that switches on the
 * type string. That switch starts one of three in-app viewer activities, or hands any type it does
 * not list to openWithExternalApp. FileTypeUtils supplies type detection, display names and the
 * preview check.
 */
package com.telnelor.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.telnelor.activities.DocumentViewerActivity;
import com.telnelor.activities.MediaViewerActivity;
import com.telnelor.activities.PDFViewerActivity;

public class MediaUtils {

    /**
     * Open a file with the matching viewer, taking the file type from the
     * filename or, if missing, the URL
     */
    public static void openMediaFile(Context context, String fileUrl, String fileName, String senderName) {
        if (fileUrl == null || fileUrl.isEmpty()) {
            Toast.makeText(context, "Invalid file URL", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only a null name falls back to the URL; an empty name is still passed on. For example, a
        // null name with a URL ending in "report.pdf" takes the type from the URL's extension.
        String fileType = FileTypeUtils.getFileTypeFromExtension(fileName != null ? fileName : fileUrl);
        openMediaFile(context, fileUrl, fileName, fileType, senderName);
    }

    /**
     * Open media file with known file type
     */
    public static void openMediaFile(Context context, String fileUrl, String fileName, String fileType,
            String senderName) {
        Intent intent = null;

        // Image and video both use MediaViewerActivity and differ only in the media_type extra.
        // The PDF viewer reads camelCase keys ("fileName", "filePath") instead of the snake_case
        // keys the other viewers get.
        switch (fileType) {
            case "image":
                intent = new Intent(context, MediaViewerActivity.class);
                intent.putExtra("media_url", fileUrl);
                intent.putExtra("media_type", "image");
                intent.putExtra("file_name", fileName);
                intent.putExtra("sender_name", senderName);
                break;

            case "video":
                intent = new Intent(context, MediaViewerActivity.class);
                intent.putExtra("media_url", fileUrl);
                intent.putExtra("media_type", "video");
                intent.putExtra("file_name", fileName);
                intent.putExtra("sender_name", senderName);
                break;

            case "pdf":
                intent = new Intent(context, PDFViewerActivity.class);
                intent.putExtra("fileName", fileName);
                intent.putExtra("filePath", fileUrl);
                break;

            case "word":
            case "excel":
            case "powerpoint":
                intent = new Intent(context, DocumentViewerActivity.class);
                intent.putExtra("document_url", fileUrl);
                // The three document kinds share one viewer, so the type string itself is passed
                // on to tell them apart.
                intent.putExtra("document_type", fileType);
                intent.putExtra("file_name", fileName);
                break;

            default:
                // For unknown file types, try to open with external app
                openWithExternalApp(context, fileUrl, fileName);
                // Returning here keeps the default path from reaching startActivity below with a
                // null intent.
                return;
        }

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Failures to start the viewer, such as a missing activity, are shown to the user
            // instead of being thrown.
            Toast.makeText(context, "Failed to open file: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Open file with external app as fallback
     */
    public static void openWithExternalApp(Context context, String fileUrl, String fileName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri fileUri = Uri.parse(fileUrl);

            // Try to determine MIME type
            String mimeType = context.getContentResolver().getType(fileUri);
            // setData alone leaves the intent with no MIME type, so the system picks a handler
            // from the URI alone.
            if (mimeType != null && !"unknown".equals(mimeType)) {
                intent.setDataAndType(fileUri, mimeType);
            } else {
                intent.setData(fileUri);
            }

            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, such as the
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        } catch (Exception e) {
            // No app available to handle the file
        }
    }

    /**
     * Get file type description for display
     */
    public static String getFileTypeDescription(String fileName) {
        String fileType = FileTypeUtils.getFileTypeFromExtension(fileName);
        return FileTypeUtils.getDisplayName(fileType);
    }

    /**
     * Check if a file can be opened in-app
     */
    public static boolean canPreviewInApp(String fileName) {
        return FileTypeUtils.canPreviewFile(fileName);
    }

    /**
     * Get formatted file size
     */
    public static String getFormattedFileSize(long bytes) {
        // Thresholds step by 1024, and one decimal is shown above bytes. For example, 1536 gives
        // "1.5 KB" and 5242880 gives "5.0 MB". String.format uses the default locale, so the
        // decimal mark can be a comma.
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        } else {
            return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }

    /**
     * Extract filename from URL
     */
    public static String getFileNameFromUrl(String fileUrl) {
        if (fileUrl == null || fileUrl.isEmpty()) {
            return "Unknown File";
        }

        try {
            // Extract filename from URL path
            String fileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);

            // Remove query parameters
            int queryIndex = fileName.indexOf("?");
            if (queryIndex != -1) {
                fileName = fileName.substring(0, queryIndex);
            }

            // A URL ending in "/" leaves an empty name, which maps to the placeholder.
            return fileName.isEmpty() ? "Unknown File" : fileName;
        } catch (Exception e) {
            return "Unknown File";
        }
    }
}
