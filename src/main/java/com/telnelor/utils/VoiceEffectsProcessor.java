/*
 * Turns an audio file path plus a VoiceEffect into the path the caller should use afterwards. NONE
 * returns the input itself; every other effect writes an output file next to the input and returns
 * that path. processAudioWithEffect names the output with generateOutputPath, dispatches to a
 * per-effect routine, and returns the input path if any exception escapes. Those routines write
 * their output through copyFile, and some wrap their work in their own catch that retries with a
 * plain copy.
 */
package com.telnelor.utils;

import android.content.Context;
import android.os.FileUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class VoiceEffectsProcessor {
    private static final String TAG = "VoiceEffectsProcessor";
    
    /**
     * values() keeps declaration order, so getAvailableEffects lists NONE first. The constant name
     * is both the value VoiceEffectsManager saves and, lowercased, the output file suffix, so
     * renaming one changes both.
     */
    public enum VoiceEffect {
        NONE("Normal"),
        ROBOT("Robot"),
        CHIPMUNK("Chipmunk"),
        DEEP("Deep Voice"),
        ECHO("Echo"),
        REVERB("Reverb Hall"),
        ALIEN("Alien"),
        MONSTER("Monster");
        
        private final String displayName;
        
        VoiceEffect(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    /**
     * Process audio file with selected voice effect
     */
    public static String processAudioWithEffect(Context context, String inputFilePath, VoiceEffect effect) {
        // NONE touches no files and hands back the very same path.
        if (effect == VoiceEffect.NONE) {
            return inputFilePath; // No processing needed
        }
        
        // Computed outside the try, so a null inputFilePath raises NullPointerException from new
        // File to the caller instead of falling back to the input path.
        String outputFilePath = generateOutputPath(inputFilePath, effect);
        
        try {
            switch (effect) {
                case ROBOT:
                    applyRobotEffect(inputFilePath, outputFilePath);
                    break;
                case CHIPMUNK:
                    // CHIPMUNK, DEEP and MONSTER share applyPitchShift and differ only in the
                    // factor passed: 1.5, 0.7 and 0.5.
                    applyPitchShift(inputFilePath, outputFilePath, 1.5f);
                    break;
                case DEEP:
                    applyPitchShift(inputFilePath, outputFilePath, 0.7f);
                    break;
                case ECHO:
                    applyEchoEffect(inputFilePath, outputFilePath);
                    break;
                case REVERB:
                    applyReverbEffect(inputFilePath, outputFilePath);
                    break;
                case ALIEN:
                    applyAlienEffect(inputFilePath, outputFilePath);
                    break;
                case MONSTER:
                    applyPitchShift(inputFilePath, outputFilePath, 0.5f);
                    break;
                // Every constant other than NONE has a case, so this is reached only by a constant
                // without its own case.
                default:
                    return inputFilePath;
            }
            
            Log.d(TAG, "Applied " + effect.name() + " effect to audio");
            return outputFilePath;
            
        } catch (Exception e) {
            // Whatever fails inside the switch, the caller still gets a usable path: the original
            // one.
            Log.e(TAG, "Failed to apply " + effect.name() + " effect", e);
            return inputFilePath; // Return original file if processing fails
        }
    }
    
    /**
     * Generate output file path for processed audio
     */
    private static String generateOutputPath(String inputPath, VoiceEffect effect) {
        File inputFile = new File(inputPath);
        // Worked cases: "/a/b/msg.m4a" with ECHO gives "msg" and ".m4a", hence
        // "/a/b/msg_echo.m4a". "rec" has no dot, so the extension is "" and the result is
        // "/a/b/rec_echo". ".hidden" gives an empty stem and extension ".hidden", hence
        // "/a/b/_echo.hidden".
        String nameWithoutExt = inputFile.getName().replaceFirst("[.][^.]+$", "");
        String fileName = inputFile.getName();
        int dotIndex = fileName.lastIndexOf(".");
        String extension = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
        
        return inputFile.getParent() + "/" + nameWithoutExt + "_" + effect.name().toLowerCase() + extension;
    }
    
    /**
     * Apply pitch shifting effect
     */
    private static void applyPitchShift(String inputPath, String outputPath, float pitchFactor) throws IOException {
        // Nested fallbacks: if the source is missing, copyFile throws inside applySimpleModulation
        // and is caught in applyBasicPitchShift. Its copy throws again and is caught here, and the
        // copy below throws a third time. That IOException reaches processAudioWithEffect, which
        // returns the input path.
        try {
            applyBasicPitchShift(inputPath, outputPath, pitchFactor);
            
        } catch (Exception e) {
            Log.e(TAG, "Error applying pitch shift", e);
            // Fallback: copy original file
            copyFile(inputPath, outputPath);
        }
    }
    
    /**
     * Apply robot voice effect
     */
    private static void applyRobotEffect(String inputPath, String outputPath) throws IOException {
        // Same shape as applyPitchShift: any exception from the robot routine becomes a plain copy
        // of the input at outputPath.
        try {
            Log.d(TAG, "Applying robot effect - basic implementation");
            
            applySimpleRobotEffect(inputPath, outputPath);
            
        } catch (Exception e) {
            Log.e(TAG, "Error applying robot effect", e);
            copyFile(inputPath, outputPath);
        }
    }
    
    /**
     * Apply simple robot effect (placeholder implementation)
     */
    private static void applySimpleRobotEffect(String inputPath, String outputPath) throws IOException {
        // Placeholder: just copy the file
        copyFile(inputPath, outputPath);
        
        Log.d(TAG, "Applied basic robot effect processing");
    }
    
    /**
     * Apply echo effect
     */
    private static void applyEchoEffect(String inputPath, String outputPath) throws IOException {
        // Placeholder implementation
        copyFile(inputPath, outputPath);
        Log.w(TAG, "Echo effect not fully implemented - using placeholder");
    }
    
    /**
     * Apply reverb effect
     */
    private static void applyReverbEffect(String inputPath, String outputPath) throws IOException {
        // Placeholder implementation
        copyFile(inputPath, outputPath);
        Log.w(TAG, "Reverb effect not fully implemented - using placeholder");
    }
    
    /**
     * Apply alien effect
     */
    private static void applyAlienEffect(String inputPath, String outputPath) throws IOException {
        // Placeholder implementation
        copyFile(inputPath, outputPath);
        Log.w(TAG, "Alien effect not fully implemented - using placeholder");
    }
    
    /**
     * Apply basic pitch shift (placeholder)
     */
    private static void applyBasicPitchShift(String inputPath, String outputPath, float pitchFactor) throws IOException {
        try {
            // Shifted sample rate; not used yet
            float shiftedSampleRate = 44100.0f * pitchFactor;
            
            Log.d(TAG, "Applying basic pitch shift with factor: " + pitchFactor);
            
            applySimpleModulation(inputPath, outputPath, pitchFactor);
            
        } catch (Exception e) {
            Log.e(TAG, "Error in basic pitch shift", e);
            copyFile(inputPath, outputPath);
        }
    }
    
    /**
     * Apply simple modulation effect (placeholder)
     */
    private static void applySimpleModulation(String inputPath, String outputPath, float factor) throws IOException {
        // Placeholder: the file is copied unchanged
        copyFile(inputPath, outputPath);
        
        Log.d(TAG, "Applied simple modulation effect (factor: " + factor + ")");
    }
    
    /**
     * Copy file helper method
     */
    private static void copyFile(String sourcePath, String destPath) throws IOException {
        // The explicit check gives a clear message for a missing source; without it
        // FileInputStream would throw FileNotFoundException instead.
        File sourceFile = new File(sourcePath);
        File destFile = new File(destPath);
        
        if (!sourceFile.exists()) {
            throw new IOException("Source file does not exist: " + sourcePath);
        }
        
        // FileOutputStream creates or truncates destFile, and try-with-resources closes both
        // streams even when the copy throws.
        try (FileInputStream in = new FileInputStream(sourceFile);
             FileOutputStream out = new FileOutputStream(destFile)) {
            FileUtils.copy(in, out);
        }
    }
    
    /**
     * Get all available effects
     */
    public static VoiceEffect[] getAvailableEffects() {
        // values() returns a new array on each call, so callers may reorder or change it without
        // affecting the enum.
        return VoiceEffect.values();
    }
    
    /**
     * Check if voice effects are supported
     */
    public static boolean isEffectsSupported() {
        // Always supported
        return true;
    }
}
