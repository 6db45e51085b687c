/*
 * Hosts a GalleryAlbumFragment for one album. It reads the album id, album name, group id and a
 * manage flag from the intent. If either id is missing (-1) it closes at once; otherwise it places
 * the fragment in fragment_container.
 */
package com.telnelor.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.telnelor.R;
import com.telnelor.fragments.GalleryAlbumFragment;

public class GalleryAlbumActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_album);

        // Get parameters from intent
        int albumId = getIntent().getIntExtra("album_id", -1);
        String albumName = getIntent().getStringExtra("album_name");
        int groupId = getIntent().getIntExtra("group_id", -1);
        boolean canManage = getIntent().getBooleanExtra("can_manage", false);

        if (albumId == -1 || groupId == -1) {
            finish();
            return;
        }

        // Show fragment if not already present
        if (savedInstanceState == null) {
            GalleryAlbumFragment fragment = GalleryAlbumFragment.newInstance(
                    albumId, albumName, groupId, canManage
            );
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
        }
    }
}
