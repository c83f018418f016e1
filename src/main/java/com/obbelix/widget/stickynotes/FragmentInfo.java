/*
 * Shows an information screen with collapsible help sections and contact links, all driven by two
 * shared click listeners. onCreateView inflates the layout and caches every header, body text and
 * link view in fields. onActivityCreated, which runs after that, attaches the listeners, so those
 * fields must already be set. Section headers route to toggleSection, which flips the matching
 * text between visible and gone and swaps the header arrow. Link views route to handleLinkClick,
 * which builds an implicit intent and passes it to launchIntent, so a missing handler app produces
 * a toast instead of a crash.
 */
package com.obbelix.widget.stickynotes;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FragmentInfo extends Fragment{


    /**
     * Body texts shown or hidden under each section header; each pairs with the LinearLayout of
     * the same prefix below.
     */
    TextView widgetText, mainText, editText, selectionText, settingsText;
    /**
     * Clickable headers and link rows; the click handlers compare the clicked view against these
     * fields by reference, so they must hold the exact instances from the inflated layout.
     */
    LinearLayout widgetSection, mainSection, editSection, selectionSection, settingsSection,
        contactLayout, rateLayout;
    ImageView twitterIcon;

    public FragmentInfo() {}


    /**
     * The header's first child is cast to ImageView, so the arrow must stay the first child of
     * every header layout. isVisible records the state before the flip: a visible text is hidden
     * and gets the right arrow, and a hidden text is shown and gets the down arrow. A view that
     * matches no header leaves isVisible false and only sets the down arrow.
     */
    private void toggleSection(View view) {
        LinearLayout ll = (LinearLayout)view;
        ImageView imageView = (ImageView) ll.getChildAt(0);
        boolean isVisible = false;
        if(view == widgetSection) {
            isVisible = widgetText.getVisibility() == View.VISIBLE;
            widgetText.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        } else if(view == mainSection) {
            isVisible = mainText.getVisibility() == View.VISIBLE;
            mainText.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        } else if(view == editSection) {
            isVisible = editText.getVisibility() == View.VISIBLE;
            editText.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        } else if(view == selectionSection) {
            isVisible = selectionText.getVisibility() == View.VISIBLE;
            selectionText.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        } else if(view == settingsSection) {
            isVisible = settingsText.getVisibility() == View.VISIBLE;
            settingsText.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        }
        imageView.setImageResource(isVisible ? R.drawable.ic_arrow_right_s : R.drawable.ic_arrow_down_s);
    }

    /**
     * Chooses one of three implicit intents by the identity of the clicked view; the market
     * details URI is built from the running app's own package name.
     */
    private void handleLinkClick(View view) {
        if(view == rateLayout) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
            launchIntent(intent);
        } else if(view == contactLayout) {
            // ACTION_SENDTO with a mailto URI offers only email apps, and the subject is prefilled
            // through EXTRA_SUBJECT.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:support@notes.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Sticky Notes - Android");
            launchIntent(intent);
        } else if(view == twitterIcon) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://social.example/notes"));
            launchIntent(intent);
        }
    }

    /**
     * Listeners are attached here because onCreateView has already filled the view fields; any
     * earlier, those fields would still be null.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        contactLayout.setOnClickListener(linkClickListener);
        rateLayout.setOnClickListener(linkClickListener);
        twitterIcon.setOnClickListener(linkClickListener);

        widgetSection.setOnClickListener(sectionClickListener);
        mainSection.setOnClickListener(sectionClickListener);
        editSection.setOnClickListener(sectionClickListener);
        selectionSection.setOnClickListener(sectionClickListener);
        settingsSection.setOnClickListener(sectionClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.activity_info, container, false);

        rateLayout = view.findViewById(R.id.llRate);
        twitterIcon = view.findViewById(R.id.tw);
        contactLayout = view.findViewById(R.id.llContact);
        widgetSection = view.findViewById(R.id.llWidget);
        mainSection = view.findViewById(R.id.llMain);
        editSection = view.findViewById(R.id.llEdit);
        selectionSection = view.findViewById(R.id.llSelection);
        settingsSection = view.findViewById(R.id.llSettings);

        widgetText = view.findViewById(R.id.tvWidget);
        mainText = view.findViewById(R.id.tvMain);
        editText = view.findViewById(R.id.tvEdit);
        selectionText = view.findViewById(R.id.tvSelection);
        settingsText = view.findViewById(R.id.tvSettings);
        return view;
    }

    /**
     * Every link intent goes through here: when no installed app can handle the intent,
     * startActivity throws ActivityNotFoundException, which is caught so the user sees a short
     * toast rather than a crash.
     */
    private void launchIntent(Intent intent) {
        try {
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            e.printStackTrace();
            //make toast for no apps found.
            Toast.makeText(getContext(), R.string.err_no_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both listeners are created once per instance and only forward the clicked view, so one
     * listener serves all views of its kind.
     */
    private final View.OnClickListener sectionClickListener = (view) -> toggleSection(view);


    private final View.OnClickListener linkClickListener = (view) -> handleLinkClick(view);
}
