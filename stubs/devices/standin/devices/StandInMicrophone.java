package standin.devices;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Device stand-in: the microphone. Robolectric's MediaRecorder records nothing; this one leaves,
 * when stopped, a recording of the time it ran (wall clock, as the app measures it) in the file it
 * was given: an MPEG-4 file (brand 3gp4 for THREE_GPP output) whose movie header carries that
 * length, followed by silent media data. A microphone that captures nothing (setCapturing(false),
 * as when another app holds it) leaves only the file type header and fails in stop(), as a device's
 * recorder does; so does a file it cannot write. Installed for every Robolectric run through
 * src/test/resources/robolectric.properties.
 */
@Implements(MediaRecorder.class)
public class StandInMicrophone extends ShadowMediaRecorder {
    private static boolean capturing = true;
    private long startedAt;

    /** Whether the microphone delivers sound; tests set it when they begin. */
    public static void setCapturing(boolean on) {
        capturing = on;
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        byte[] file = recording((int) (System.currentTimeMillis() - startedAt),
                getOutputFormat() == MediaRecorder.OutputFormat.THREE_GPP ? "3gp4" : "M4A ");
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(file, 0, capturing ? file.length : 20);
        } catch (IOException e) {
            throw new RuntimeException("stop failed: " + e.getMessage(), e);
        }
        if (!capturing) {
            throw new RuntimeException("stop failed: no audio captured");
        }
    }

    /** ftyp, moov with a version 0 mvhd (timescale 1000, duration ms), mdat of 20 ms frames. */
    public static byte[] recording(int ms, String brand) {
        int frames = Math.max(1, ms / 20);
        ByteBuffer b = ByteBuffer.allocate(20 + 116 + 8 + frames * 32);
        b.putInt(20).put(ascii("ftyp")).put(ascii(brand)).putInt(0).put(ascii("isom"));
        b.putInt(116).put(ascii("moov")).putInt(108).put(ascii("mvhd"));
        b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(ms).putInt(0x00010000).putShort((short) 0x0100);
        b.position(b.position() + 10);
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int m : matrix) {
            b.putInt(m);
        }
        b.position(b.position() + 24);
        b.putInt(2);
        b.putInt(8 + frames * 32).put(ascii("mdat"));
        return b.array();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }
}
