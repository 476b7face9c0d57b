package com.valnera.telvotra;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The launcher's part in tests: places widgets and reads what they show. */
final class HomeScreen {
    static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** Places a widget; its provider draws it. */
    static int place(Class<? extends AppWidgetProvider> provider) {
        return widgets().createWidget(provider, R.layout.telvotra_widget_bitmap);
    }

    /** The spoken text of the drawn widget. */
    static String description(int id) {
        return String.valueOf(widgets().getViewFor(id).getContentDescription());
    }

    /** The drawn widget's image. */
    static Bitmap image(int id) {
        return ((BitmapDrawable) ((ImageView) widgets().getViewFor(id).findViewById(R.id.widget_bitmap)).getDrawable())
                .getBitmap();
    }

    private HomeScreen() {
    }
}
