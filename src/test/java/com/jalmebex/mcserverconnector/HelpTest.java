/*
 * Checks the help screen: each question opens a dialog with its own answer, and the about sheet
 * shows a version line and a giveaway code that stays the same across openings. Its buttons copy
 * the code or start the expected intents. Two tests call helpers directly, covering
 * generateGiveawayCode's alphabet and ArrayJoiner's format.
 */
package com.jalmebex.mcserverconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void eachQuestionOpensItsAnswer() {
        activity.findViewById(R.id.show_help).performClick();
        ListView questions = activity.findViewById(R.id.mainListView);
        Set<CharSequence> answers = new HashSet<>();
        for (int i = 0; i < 7; i++) {
            questions.performItemClick(null, i, i);
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(questions.getItemAtPosition(i), dialog.getTitle().toString());
            answers.add(dialog.getMessage());
        }
        // Seven distinct messages, so no two questions share an answer.
        assertEquals(7, answers.size());
        assertTrue(answers.toString().contains("You can only change the ip and port when the server is stopped"));
    }

    private Dialog openAbout() {
        activity.findViewById(R.id.open_about_sheet).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aboutSheetKeepsItsCodeCopiesItAndOpensLinks() {
        activity.findViewById(R.id.show_help).performClick();
        Dialog sheet = openAbout();
        String text = ((TextView) sheet.findViewById(R.id.information_text)).getText().toString();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The year is read from the clock, so the expected text follows the year the test runs in.
        assertTrue(text, text.matches("V2\\.1 © " + year + " - K L R\n\nGiveaway code:\n[A-Z0-9]{18}"));
        sheet.findViewById(R.id.close_sheet).performClick();
        sheet = openAbout();
        // Reopening shows the same code, so it is made once and kept rather than drawn again per
        // opening.
        assertEquals(text, ((TextView) sheet.findViewById(R.id.information_text)).getText().toString());

        sheet.findViewById(R.id.copy_code).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // The copied text is the sheet's last line, the code itself.
        assertTrue(text.endsWith("\n" + clipboard.getPrimaryClip().getItemAt(0).getText()));

        // Each click queues a started intent, and getNextStartedActivity takes them in click
        // order.
        ShadowActivity started = shadowOf(activity);
        sheet.findViewById(R.id.privacy_policy).performClick();
        assertEquals(Constants.privacyPolicyUrl, started.getNextStartedActivity().getDataString());
        sheet.findViewById(R.id.feedback_button).performClick();
        assertTrue(started.getNextStartedActivity().getDataString().startsWith("mailto:feedback@contact.example?subject="));
        sheet.findViewById(R.id.discordButton).performClick();
        assertEquals(Constants.discordUrl, started.getNextStartedActivity().getDataString());
        sheet.findViewById(R.id.shareButton).performClick();
        // Share is started as a chooser, which carries the actual send intent in EXTRA_INTENT.
        Intent share = started.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Constants.playStoreUrl, share.getStringExtra(Intent.EXTRA_TEXT));
        sheet.findViewById(R.id.rate_button).performClick();
        assertTrue(started.getNextStartedActivity().getDataString().startsWith("market://details?id="));
    }

    @Test
    public void giveawayCodesUseAllThirtySixCharactersAndNoOthers() {
        Set<Character> used = new HashSet<>();
        // 200 codes of 18 characters give 3600 draws. If characters are drawn evenly, the chance
        // that one of the 36 never appears is about 36 × (35/36)^3600, near e^-98, so the size
        // check doesn't flake.
        for (int i = 0; i < 200; i++) {
            String code = new HelpFragment().generateGiveawayCode();
            assertTrue(code, code.matches("[A-Z0-9]{18}"));
            for (char c : code.toCharArray()) used.add(c);
        }
        assertEquals(36, used.size());
    }

    @Test
    public void arrayJoinerEndsEachElementWithTheDelimiter() {
        assertEquals("a,b,", ArrayJoiner.join(new String[]{"a", "b"}, ","));
        // An empty array gives an empty string, not a lone delimiter.
        assertEquals("", ArrayJoiner.join(new String[]{}, ","));
    }
}
