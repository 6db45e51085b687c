package standin.devices;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Device stand-in: the speaker. Robolectric's MediaPlayer plays only sources it was told about;
 * this one reads each source's length from the audio itself (a WAV header, or the MPEG-4/3GPP
 * movie header the microphone stand-in writes) for files, raw resources and content, takes the
 * device's own tones (content://settings/system/...) as one second long, then plays for that long
 * on Robolectric's clock and completes. A source it cannot read fails with IOException, as on a
 * device. It keeps, in order, what started playing (file paths, "raw/name", uris), so tests can
 * tell what was heard; tests clear that list when they begin. Installed for every Robolectric run
 * through src/test/resources/robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class StandInSpeaker extends ShadowMediaPlayer {
    private static final List<String> PLAYED = new ArrayList<>();
    private static final int DEVICE_TONE_MS = 1000;
    private String source;

    /** What started playing since the test began, in order. */
    public static synchronized List<String> played() {
        return new ArrayList<>(PLAYED);
    }

    public static synchronized void clearPlayed() {
        PLAYED.clear();
    }

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        Uri uri = Uri.parse(path);
        listen(DataSource.toDataSource(path), uri.getScheme() == null ? Uri.fromFile(new java.io.File(path)) : uri);
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies)
            throws IOException {
        listen(DataSource.toDataSource(context, uri, headers, cookies), uri);
        super.setDataSource(context, uri, headers, cookies);
    }

    @Implementation
    @Override
    protected void start() {
        super.start();
        if (getState() == State.STARTED) {
            synchronized (StandInSpeaker.class) {
                PLAYED.add(source);
            }
        }
    }

    private void listen(DataSource dataSource, Uri uri) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        try {
            if ("android.resource".equals(uri.getScheme())) {
                int id = Integer.parseInt(uri.getLastPathSegment());
                source = "raw/" + res.getResourceEntryName(id);
                addMediaInfo(dataSource, new MediaInfo(lengthMs(res.openRawResource(id)), 0));
            } else if ("content".equals(uri.getScheme()) && "settings".equals(uri.getAuthority())) {
                source = uri.toString();
                addMediaInfo(dataSource, new MediaInfo(DEVICE_TONE_MS, 0));
            } else {
                source = "file".equals(uri.getScheme()) ? uri.getPath() : uri.toString();
                InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                        : RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri);
                addMediaInfo(dataSource, new MediaInfo(lengthMs(in), 0));
            }
        } catch (Exception e) {
            addException(dataSource, new IOException("Cannot play " + uri + ": " + e.getMessage()));
        }
    }

    /** The audio's length in ms, from a WAV header or an MPEG-4 movie header. */
    static int lengthMs(InputStream in) throws IOException {
        byte[] d;
        try (InputStream s = in) {
            d = s.readAllBytes();
        }
        ByteBuffer b = ByteBuffer.wrap(d);
        if (d.length >= 12 && tag(d, 0).equals("RIFF") && tag(d, 8).equals("WAVE")) {
            b.order(ByteOrder.LITTLE_ENDIAN);
            int byteRate = 0;
            for (int p = 12; p + 8 <= d.length; p += 8 + b.getInt(p + 4)) {
                if (tag(d, p).equals("fmt ")) {
                    byteRate = b.getInt(p + 16);
                } else if (tag(d, p).equals("data") && byteRate > 0) {
                    return (int) (b.getInt(p + 4) * 1000L / byteRate);
                }
            }
        } else if (d.length >= 8 && tag(d, 4).equals("ftyp")) {
            for (int p = 0; p + 8 <= d.length && b.getInt(p) >= 8; p += b.getInt(p)) {
                if (tag(d, p + 4).equals("moov") && tag(d, p + 12).equals("mvhd")) {
                    boolean v1 = d[p + 16] == 1;
                    int timescale = b.getInt(p + (v1 ? 36 : 28));
                    long duration = v1 ? b.getLong(p + 40) : b.getInt(p + 32) & 0xffffffffL;
                    return (int) (duration * 1000 / timescale);
                }
            }
        }
        throw new IOException("not a WAV or MPEG-4 audio file");
    }

    private static String tag(byte[] d, int at) {
        return at + 4 <= d.length ? new String(d, at, 4, StandardCharsets.US_ASCII) : "";
    }
}
