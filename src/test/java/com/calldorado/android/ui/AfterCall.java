package com.calldorado.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.calldorado.data.Item;
import com.calldorado.data.Phone;
import com.calldorado.data.Search;
import core.AppServices;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The host's side of the after-call screens: its intent, the service run, what the SDK stores. */
final class AfterCall {
  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static AppServices sdk() {
    return AppServices.getInstance(app());
  }

  /** One item per name, numbers 5550, 5551, ...; the first item allows rating when asked. */
  static Search search(boolean rating, String... names) {
    Item[] items = new Item[names.length];
    for (int i = 0; i < names.length; i++) {
      items[i] = new Item("id" + i, "source" + i, rating && i == 0, 4, true);
      items[i].getNames().add(names[i]);
      items[i].getPhones().add(new Phone("555" + i));
    }
    return new Search(items);
  }

  static Intent hostIntent(int where2go, boolean business, boolean inContacts, boolean missed,
      String time, Search search) {
    return new Intent(app(), BannerLoadingService.class).putExtra("where2go", where2go)
        .putExtra("isBusiness", business).putExtra("isInContacts", inContacts)
        .putExtra("missedCall", missed).putExtra("time", time).putExtra("search", search);
  }

  /** Starts the service as the host does; returns the screen intent it started, or null. */
  static Intent runService(Intent hostIntent) {
    Robolectric.buildService(BannerLoadingService.class, hostIntent).create().startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app()).getNextStartedActivity();
  }

  static <T extends Activity> T show(Class<T> screen, Intent started) {
    T activity = Robolectric.buildActivity(screen, started).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return activity;
  }

  /** The after-call screen of a completed incoming call from an unknown number. */
  static AfterCallActivity afterCall(Search search) {
    return show(AfterCallActivity.class,
        runService(hostIntent(2, false, false, false, null, search)));
  }

  static int stat(String name) {
    return app().getSharedPreferences("calldorado_stats", 0).getInt(name, 0);
  }

  /** Each stored event as "type screen phone source rating comment". */
  static List<String> events() {
    List<String> rows = new ArrayList<>();
    try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
            app().getDatabasePath("calldorado_events.db").getPath(), null,
            SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT event_type, screen, phone, source, rating, comment"
            + " FROM events ORDER BY _id", null)) {
      while (c.moveToNext()) {
        rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " "
            + c.getString(3) + " " + c.getInt(4) + " " + c.getString(5));
      }
    }
    return rows;
  }

  static <T extends View> List<T> all(View root, Class<T> type) {
    List<T> found = new ArrayList<>();
    if (type.isInstance(root)) found.add(type.cast(root));
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        found.addAll(all(((ViewGroup) root).getChildAt(i), type));
      }
    }
    return found;
  }

  /** The non-empty texts of the shown TextViews under root, in tree order. */
  static List<String> texts(View root) {
    List<String> texts = new ArrayList<>();
    for (TextView t : all(root, TextView.class)) {
      if (t.isShown() && t.length() > 0) texts.add(t.getText().toString());
    }
    return texts;
  }

  static View content(Activity activity) {
    return activity.findViewById(android.R.id.content);
  }
}
