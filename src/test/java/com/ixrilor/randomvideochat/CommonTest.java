/*
 * Checks how Common builds its string table. Under a French locale, the main screen still gets the
 * English text, and an unknown key comes back unchanged. A translated table swapped in for the
 * English one shows which lines are read as quoted key/value pairs and which are dropped.
 */
package com.ixrilor.randomvideochat;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;

/** Common's string table: which res/raw table it loads and how it reads the lines. */
public class CommonTest extends AppTestCase {

    // strings_en maps this key (with a written "\n") to a one-line text, so the table shows.
    private static final String CALLING_KEY = "is calling you.\\nTap to join the videochat now.";

    @Test
    @Config(qualifiers = "fr")
    public void stringTableFallsBackToEnglishAndMissingKeysShowTheKey() throws Exception {
        // Setting up the main screen is what fills Common's table here; the test calls no loader
        // of its own.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The key holds a written backslash and n, not a line break; under the fr qualifier the
        // value is still the English one-line text, with a space where the key has the escape.
        assertEquals("is calling you. Tap to join the videochat now.", Common.getString(CALLING_KEY));
        assertEquals("No such text yet", Common.getString("No such text yet"));
    }

    @Test
    public void stringTableReadsEscapedQuotesEqualsSignsAndSkipsBrokenLines() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        final String table = "\"Tap \\\"Start\\\" to chat\" = \"Pulsa \\\"Start\\\" para chatear\";\n"
                + "\"1 + 1 = 2\" = \"uno + uno = dos\";\n"
                + "broken line = x\n"
                + "no separator\n"
                + "\"Empty\" = \"\";\n"
                + "\"Version\" = \"Version (es)\";";
        // A translated table in the English table's place, as a device's resources would serve it.
        Resources base = activity.getResources();
        final Resources translated = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                // Only the English table's id is replaced; every other raw resource is read as the
                // activity's own.
                return id == R.raw.strings_en ? new ByteArrayInputStream(table.getBytes()) : super.openRawResource(id);
            }
        };
        // Common is built by hand around a wrapper whose resources serve the swapped table, so the
        // static table is refilled from it.
        new Common(new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return translated;
            }
        }, activity);

        assertEquals("Pulsa \"Start\" para chatear", Common.getString("Tap \"Start\" to chat"));
        // The equals signs inside the quoted key do not split the line.
        assertEquals("uno + uno = dos", Common.getString("1 + 1 = 2"));
        // A key whose value is empty returns the key itself.
        assertEquals("Empty", Common.getString("Empty"));
        assertEquals("Version (es)", Common.getString("Version"));
        // Six lines give four entries, so two of the lines add nothing to the table.
        assertEquals(4, Common.strings.size());
    }
}
