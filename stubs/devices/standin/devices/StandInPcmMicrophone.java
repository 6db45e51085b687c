package standin.devices;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Arrays;

/**
 * Device stand-in: the microphone as AudioRecord reads it. Robolectric's AudioRecord fills every
 * read at once, so a recording loop writes as fast as the disk takes it; this one captures at the
 * rate the recorder was set up for (wall clock, as a device does): a read waits until that many
 * bytes of sound have come in, and returns silence. Its minimum buffer is 40 ms of sound.
 * Installed for every Robolectric run through src/test/resources/robolectric.properties.
 */
@Implements(AudioRecord.class)
public class StandInPcmMicrophone {
    @RealObject private AudioRecord record;
    private long startedAt;
    private long captured;

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return sampleRate / 25 * channelCount * bytesPerSample(audioFormat);
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        startedAt = System.currentTimeMillis();
        captured = 0;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
        long bytesPerSecond = (long) record.getSampleRate() * record.getChannelCount()
                * bytesPerSample(record.getAudioFormat());
        long wait = startedAt + (captured + size) * 1000 / bytesPerSecond - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        }
        Arrays.fill(data, offset, offset + size, (byte) 0);
        captured += size;
        return size;
    }

    private static int bytesPerSample(int audioFormat) {
        return audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 1 : audioFormat == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
    }
}
