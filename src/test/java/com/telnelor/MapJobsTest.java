package com.telnelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.telnelor.activities.AdminPanelActivity;
import com.telnelor.activities.MapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.backend.DeviceRoutes;

/** The admin's device map. */
public class MapJobsTest extends UserPathTest {

    private ActivityController<MapActivity> screen;
    private GoogleMap map;

    /** A device the server knows, last pinged that many minutes ago from there (no location when lat is null). */
    private void device(int userId, String name, Double lat, Double lng, int minutesAgo) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("device_id", "dev-" + name.replace(' ', '-'));
        row.put("device_name", name);
        row.put("user_id", userId);
        row.put("latitude", lat);
        row.put("longitude", lng);
        row.put("last_ping", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
        row.put("updated_ms", System.currentTimeMillis());
        store().table(DeviceRoutes.DEVICES_TABLE).insert(row);
    }

    /** The map screen, opened as the intent says, with its map once ready and the first load done. */
    private MapActivity open(Intent intent) {
        screen = Robolectric.buildActivity(MapActivity.class, intent).setup();
        SupportMapFragment fragment = (SupportMapFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.map);
        fragment.getMapAsync(m -> map = m);
        waitUntil("the map", () -> map != null);
        return screen.get();
    }

    private List<String> markers() {
        List<String> shown = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            shown.add(m.getTitle() + ": " + m.getSnippet());
        }
        return shown;
    }

    /** The admin panel's map shows a marker per located device, a circle for recent ones, the camera on the first; Refresh and coming back reload. */
    @Test
    public void adminPanelMapShowsTheDevices() {
        signIn("alice");
        device(2, "Pixel 7", 48.8566, 2.3522, 2);
        device(3, "Radio 2", 51.5072, -0.1276, 30);
        device(4, "Tablet", null, null, 1);
        AdminPanelActivity admin = Robolectric.buildActivity(AdminPanelActivity.class).setup().get();
        shadowOf(admin).clickMenuItem(R.id.action_map);
        Intent started = nextStarted();
        assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());

        MapActivity activity = open(started);
        waitUntil("the devices", () -> map.getMarkers().size() == 2);
        assertEquals(List.of("bob: Pixel 7 - Online (2 min ago)", "carol: Radio 2 - Warning (30 min ago)"), markers());
        assertEquals(1, map.getCircles().size());
        assertEquals(new LatLng(48.8566, 2.3522), map.getCircles().get(0).getCenter());
        assertEquals(1000, map.getCircles().get(0).getRadius(), 0);
        assertEquals(Color.GREEN, map.getCircles().get(0).getStrokeColor());
        assertEquals(new LatLng(48.8566, 2.3522), map.getCameraPosition().target);
        assertEquals(10f, map.getCameraPosition().zoom, 0);

        device(4, "Radio 9", 40.0, -3.7, 90);
        View refresh = ((android.view.ViewGroup) activity.findViewById(R.id.toolbar).getParent()).getChildAt(2);
        refresh.performClick();
        assertEquals("Refreshing device map...", ShadowToast.getTextOfLatestToast());
        waitUntil("the new device", () -> map.getMarkers().size() == 3);
        assertTrue(markers().contains("dave: Radio 9 - Offline (90 min ago)"));

        screen.pause().resume();
        waitUntil("the reload", () -> map.getMarkers().size() == 3);
        assertEquals(1, map.getCircles().size());
    }

    /** Without devices the map keeps its world view; a user who is not an admin is refused. */
    @Test
    public void noDevicesLeaveTheWorldViewAndOthersAreRefused() {
        signIn("alice");
        open(new Intent(context, MapActivity.class));
        settle();
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(new LatLng(40.7128, -74.0060), map.getCameraPosition().target);
        assertEquals(2f, map.getCameraPosition().zoom, 0);

        device(2, "Pixel 7", 48.8566, 2.3522, 2);
        signIn("bob");
        open(new Intent(context, MapActivity.class));
        waitUntil("the refusal", () -> "Failed to load device map".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(map.getMarkers().isEmpty());
    }
}
