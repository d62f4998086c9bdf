package com.jaldarel.kumpulan.suara.burung.offline;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.Drawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {

    @Test
    public void glideBuiltForTheAppPrefersArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void dashboardHeaderKeepsItsAspectRatioAtFullWidth() {
        MainDashboardActivity dashboard = Robolectric.buildActivity(MainDashboardActivity.class).setup().visible().get();
        AspectRatioImageView header = dashboard.findViewById(R.id.header_image);
        Drawable picture = header.getDrawable();
        assertEquals(dashboard.findViewById(R.id.dashboard).getWidth(), header.getWidth());
        assertEquals(header.getWidth() * picture.getIntrinsicHeight() / picture.getIntrinsicWidth(), header.getHeight());
    }
}
