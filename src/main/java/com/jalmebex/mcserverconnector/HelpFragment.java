/*
 * Shows a fixed list of help questions whose answers open in an alert dialog. It also provides an
 * about sheet with version text, a giveaway code and buttons that hand off to other apps through
 * intents. Questions and answers sit in two parallel arrays matched by index, so clicking row n
 * shows answer n. The giveaway code is generated on the first opening of the about sheet and
 * stored in the "giveaway" preferences file, so later openings show the same code. Each sheet
 * button starts an activity or writes to the clipboard and leaves the sheet open.
 */
package com.jalmebex.mcserverconnector;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public class HelpFragment extends androidx.fragment.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.help_fragment, container, false);
    }

    /**
     * Builds an 18-character code from the 36-symbol alphabet using java.util.Random. nextFloat()
     * lies in [0, 1), so the index runs from 0 to 35. For example, 0.5 * 36 = 18 picks 'S'.
     * Characters may repeat.
     */
    protected String generateGiveawayCode() {
        String CHAR_NUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

        StringBuilder uid = new StringBuilder();
        Random rd = new Random();

        while (uid.length() < 18) { // length of the random string.
            int index = (int) (rd.nextFloat() * CHAR_NUM.length());
            uid.append(CHAR_NUM.charAt(index));
        }
        return uid.toString();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Custom listview help
        String[] listItems = {"Why can't I see a server?", "Why do I get disconnected after N minutes?", "What does 'No ping received' mean?", "Invalid Identity Public Key",
                "The server is not showing up", "I can't change the server ip or port", "Help! I need more support!"};
        // Must keep the same length and order as listItems, since showHelpItem reads both arrays
        // at the clicked position.
        final String[] listDescription = {"1. Make sure your device is running on the same network as your console.\n2. Make sure the ip and port are correct.\n3. Check if there are errors in the log.\n4. Restart Minecraft\n5. Have patience, depending on your device and internet speed it could take a while to show up",
                "1. Most devices put apps in a 'sleep' mode to prevent battery drain.\n2. You can disable this in settings of the device (if the device supports it)\n3. Keep your phone awake with the app on the foreground (not going to your home screen or any other app).",
                "The app did not receive a ping from a Minecraft client. Minecraft sends this ping when you are on the server list page (on Minecraft).", "Paid PlayStation Plus Subscription is required to play online",
                "Your network could block the signal from your device and console. Try this:\n1. Clean the cache and data from the app\n2. Restart your device and console internet connection", "You can only change the ip and port when the server is stopped",
                "If you have any problems / feedback or just want to hangout\njoin the awesome discord and get direct help from me and others.\nThere are dedicated channels for more just than support,\nShare memes, Make friends, Look for games / parties and have fun!"};

        List<String> itemList = Arrays.asList(listItems);
        // Copied into an ArrayList so the adapter has its own list. Each string fills the row
        // layout's rowTextView.
        ArrayList<String> arrayList = new ArrayList<>(itemList);

        ArrayAdapter adapter = new ArrayAdapter<>(Objects.requireNonNull(getContext()), R.layout.row, R.id.rowTextView, arrayList);

        // getView() is set by now because this runs after onCreateView. requireNonNull turns an
        // absent view into an immediate NullPointerException.
        ListView lv = Objects.requireNonNull(getView()).findViewById(R.id.mainListView);
        lv.setAdapter(adapter);

        // The row position is the index into both arrays.
        lv.setOnItemClickListener((parent, v, position, id) -> showHelpItem(listDescription, listItems, parent, v, position, id));

        ImageButton about = getView().findViewById(R.id.open_about_sheet);
        about.setOnClickListener(v -> showAboutSheet(v));
    }

    /**
     * Builds the about sheet. The giveaway code is read or created before the text is set, and the
     * final value is captured for the copy button.
     */
    private void showAboutSheet(View view) {
        Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar);
        Window window = dialog.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.windowAnimations = R.style.DialogAnimation;

        dialog.setContentView(R.layout.support_sheet);
        TextView close = dialog.findViewById(R.id.close_sheet);
        close.setOnClickListener(v -> dismissSheet(dialog, v));

        SharedPreferences donorData = getContext().getSharedPreferences("giveaway", Context.MODE_PRIVATE);

        String giveawayCode = donorData.getString("giveaway_code", null);

        // On first opening, the new code is written with commit(), which stores it synchronously,
        // so a later opening reads the same value. The else branch reads the same key again and
        // gets the value already held.
        if (giveawayCode == null) {
            giveawayCode = generateGiveawayCode();
            donorData.edit().putString("giveaway_code", giveawayCode).commit();
        }
        else {
            giveawayCode = donorData.getString("giveaway_code", null);
        }

        // The year comes from the device clock each time the sheet opens.
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

        TextView informationText = dialog.findViewById(R.id.information_text);
        informationText.setText("V2.1 © " + year + " - K L R\n\nGiveaway code:\n" + giveawayCode);

        // The lambda below needs an effectively final variable, and giveawayCode is reassigned
        // above, so its final value is copied here.
        String finalGiveawayCode = giveawayCode;
        Button copyGiveawayCode = dialog.findViewById(R.id.copy_code);
        copyGiveawayCode.setOnClickListener(v -> copyGiveawayCode(finalGiveawayCode, v));

        Button privacyPolicy = dialog.findViewById(R.id.privacy_policy);
        privacyPolicy.setOnClickListener(v -> openPrivacyPolicy(v));

        Button feedback = dialog.findViewById(R.id.feedback_button);
        feedback.setOnClickListener(v -> sendFeedback(v));

        Button discord = dialog.findViewById(R.id.discordButton);
        discord.setOnClickListener(v -> openDiscord(v));

        Button share = dialog.findViewById(R.id.shareButton);
        share.setOnClickListener(v -> shareApp(v));

        Button rate = dialog.findViewById(R.id.rate_button);
        rate.setOnClickListener(v -> openRatePage(v));

        dialog.show();
    }

    private void openRatePage(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.mcserverconnector"));
        startActivity(browserIntent);
    }

    /**
     * A chooser is wrapped around the send intent, so the user picks the target app each time. The
     * text sent is Constants.playStoreUrl.
     */
    private void shareApp(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Join me using MC Server Connector!");
        sendIntent.putExtra(Intent.EXTRA_TEXT, Constants.playStoreUrl);
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    private void openDiscord(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.discordUrl));
        startActivity(browserIntent);
    }

    private void sendFeedback(View view) {
        // The mailto URI carries a fixed subject and an empty body.
        Intent emailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:feedback@contact.example?subject=" + "Feedback MC Server Connector" + "&body=" + ""));
        startActivity(emailIntent);
    }

    private void openPrivacyPolicy(View view) {
        Intent GoTo = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.privacyPolicyUrl));
        startActivity(GoTo);
    }

    /**
     * Places the code on the system clipboard as plain text labelled "giveaway_code", replacing
     * whatever was there.
     */
    private void copyGiveawayCode(String code, View view) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("giveaway_code", code);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * The clicked question becomes the dialog title and its matching answer the message, both
     * taken at the same position.
     */
    private void showHelpItem(String[] listDescription, String[] listItems, AdapterView<?> parent, View view, int position, long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String selectedItem = listItems[position];
        String description = listDescription[position];
        builder.setMessage(description).setTitle(selectedItem);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void dismissSheet(Dialog dialog, View view) {
        dialog.dismiss();
    }
}
