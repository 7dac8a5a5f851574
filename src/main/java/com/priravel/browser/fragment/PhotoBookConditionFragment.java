/*
 * Shows and edits the conditions for building a photo book: a date period, chosen people, a
 * baby-tag checkbox and chosen tags. newInstance packs the starting values into the argument
 * Bundle, and onCreate unpacks them into fields. onViewCreated shows or hides sections by album
 * type and routes row clicks to the host activity through OnPhotoBookConditionSettingListener. The
 * host must implement that interface, which onAttach enforces. The host edits values elsewhere and
 * writes them back through the setters, and onResume redraws the period, people and tag summaries
 * from the fields. The decision button hands this fragment to the host, which reads the result
 * through the getters.
 */
package com.priravel.browser.fragment;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priravel.browser.R;
import com.priravel.browser.photobook.PhotoBookOption;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.photobook.PhotoBookPeriod;

import org.threeten.bp.format.DateTimeFormatter;

public class PhotoBookConditionFragment extends BaseActionFragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back,
     * so each pair must stay identical.
     */
    private static final String ARG_ALBUM_TYPE = "arg_album_type";
    private static final String ARG_IS_STARTUP_OF_CUSTOM = "arg_is_startup_of_custom";
    private static final String ARG_PHOTO_BOOK_PERIOD = "arg_photo_book_period";
    private static final String ARG_PEOPLE_LIST = "arg_people_list";
    private static final String ARG_TAG_LIST = "arg_tag_list";
    private static final String ARG_BABY_FLAG = "arg_baby_flag";

    /**
     * Set in onAttach and cleared in onDetach, so it holds the host only while the fragment is
     * attached.
     */
    private OnPhotoBookConditionSettingListener listener;

    private int albumType;
    private boolean startupOfCustom;
    private PhotoBookPeriod period;
    private ArrayList<PhotoBookOption.People> people;
    private ArrayList<PhotoBookOption.Tag> tags;
    /**
     * Checkbox state as an int: 1 when checked, 0 otherwise; onResume turns it back into the
     * checkbox state and onPeopleClick receives it.
     */
    private int babyFlag;
    /**
     * Views kept as fields because onResume fills them after onViewCreated has looked them up.
     */
    private TextView periodText;
    private ImageView peopleImage;
    private TextView peopleText;
    private CheckBox includeBabyTagCheckBox;
    private LinearLayout tagContainer;

    /**
     * Values go through the argument Bundle rather than a constructor, so the system can rebuild
     * the fragment with them; the lists must be ArrayLists of Parcelable items for
     * putParcelableArrayList.
     */
    public static PhotoBookConditionFragment newInstance(
            int albumType, boolean startupOfCustom, PhotoBookPeriod period,
            ArrayList<PhotoBookOption.People> people, ArrayList<PhotoBookOption.Tag> tags,
            int babyFlag) {

        PhotoBookConditionFragment fragment = new PhotoBookConditionFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_ALBUM_TYPE, albumType);
        arguments.putBoolean(ARG_IS_STARTUP_OF_CUSTOM, startupOfCustom);
        arguments.putParcelable(ARG_PHOTO_BOOK_PERIOD, period);
        arguments.putParcelableArrayList(ARG_PEOPLE_LIST, people);
        arguments.putParcelableArrayList(ARG_TAG_LIST, tags);
        arguments.putInt(ARG_BABY_FLAG, babyFlag);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checking the host type here makes a wrong host fail when the fragment attaches, not
        // later on the first click.
        if (context instanceof PhotoBookConditionFragment.OnPhotoBookConditionSettingListener) {
            listener = (PhotoBookConditionFragment.OnPhotoBookConditionSettingListener) context;
        } else {
            throw new ClassCastException(context + " must implement OnPhotoBookConditionSettingListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        albumType = arguments.getInt(ARG_ALBUM_TYPE);
        startupOfCustom = arguments.getBoolean(ARG_IS_STARTUP_OF_CUSTOM);
        period = (PhotoBookPeriod) getArguments().getParcelable(ARG_PHOTO_BOOK_PERIOD);
        people = getArguments().getParcelableArrayList(ARG_PEOPLE_LIST);
        tags = getArguments().getParcelableArrayList(ARG_TAG_LIST);
        babyFlag = getArguments().getInt(ARG_BABY_FLAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo_book_condition_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sendAction(getString(R.string.title_condition_setting));

        TextView messageText = (TextView) view.findViewById(R.id.txt_message);
        ViewGroup periodRow = (ViewGroup) view.findViewById(R.id.row_period);
        periodText = (TextView) view.findViewById(R.id.txt_period);
        ViewGroup peopleLayout = (ViewGroup) view.findViewById(R.id.layout_people);
        ViewGroup peopleRow = (ViewGroup) view.findViewById(R.id.row_people);
        peopleImage = (ImageView) view.findViewById(R.id.img_people);
        peopleText = (TextView) view.findViewById(R.id.txt_people);
        includeBabyTagCheckBox = (CheckBox) view.findViewById(R.id.check_include_baby_tag_image);
        ViewGroup tagLayout = (ViewGroup) view.findViewById(R.id.layout_tag);
        ViewGroup tagRow = (ViewGroup) view.findViewById(R.id.row_tag);
        tagContainer = (LinearLayout) view.findViewById(R.id.container_tags);
        Button decisionButton = (Button) view.findViewById(R.id.btn_decision);

        // Album type picks the sections to show. For example, type 1 shows people and the baby
        // checkbox; type 3 shows only tags; type 4 shows people and tags. Only type 4 swaps
        // message and button text when startupOfCustom is true. Any other value leaves the
        // layout's default visibility and text.
        switch (albumType) {
            case 1:
                messageText.setText(R.string.message_photo_book_condition_setting);
                peopleLayout.setVisibility(View.VISIBLE);
                includeBabyTagCheckBox.setVisibility(View.VISIBLE);
                tagLayout.setVisibility(View.GONE);
                decisionButton.setText(R.string.button_decision);
                break;
            case 2:
                messageText.setText(R.string.message_photo_book_condition_setting);
                peopleLayout.setVisibility(View.VISIBLE);
                includeBabyTagCheckBox.setVisibility(View.GONE);
                tagLayout.setVisibility(View.GONE);
                decisionButton.setText(R.string.button_decision);
                break;
            case 3: {
                messageText.setText(R.string.message_photo_book_condition_setting);
                peopleLayout.setVisibility(View.GONE);
                includeBabyTagCheckBox.setVisibility(View.GONE);
                tagLayout.setVisibility(View.VISIBLE);
                decisionButton.setText(R.string.button_decision);
                break;
            }
            case 4:
                messageText.setText(startupOfCustom
                        ? R.string.message_photo_book_condition_setting_startup_of_custom
                        : R.string.message_photo_book_condition_setting);
                peopleLayout.setVisibility(View.VISIBLE);
                includeBabyTagCheckBox.setVisibility(View.GONE);
                tagLayout.setVisibility(View.VISIBLE);
                decisionButton.setText(startupOfCustom
                        ? R.string.button_decision_this_condition
                        : R.string.button_decision);
                break;
            default:
                break;
        }

        // Each lambda reads the fields when clicked, not when registered, so values replaced
        // through the setters are the ones passed to the host.
        periodRow.setOnClickListener(v -> listener.onPeriodClick(period));
        peopleRow.setOnClickListener(v -> listener.onPeopleClick(people, babyFlag));
        // onResume's setChecked also fires this listener, which just writes the same value back
        // into babyFlag.
        includeBabyTagCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> babyFlag = isChecked ? 1 : 0);
        tagRow.setOnClickListener(v -> listener.onTagsClick(tags));
        // The host gets the fragment itself and pulls the final period, people, tags and baby flag
        // through the getters.
        decisionButton.setOnClickListener(v -> listener.onDecisionClick(this));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pattern "y/M/d" does not zero-pad, so a single-digit month or day prints as one digit.
        // The period must be non-null here, or the next statement throws.
        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("y/M/d");

        periodText.setText(getString(R.string.format_from_a_to_b,
                period.getStartDate().format(dateTimeFormatter),
                period.getEndDate().format(dateTimeFormatter)));

        // A null list leaves the people image and text untouched. Otherwise one pass counts the
        // checked people and keeps the first one found.
        if (people != null) {
            PhotoBookOption.People selectedPeople = null;
            int selectedCount = 0;
            for (PhotoBookOption.People person : people) {
                if (person.checked) {
                    if (selectedPeople == null) {
                        selectedPeople = person;
                    }
                    selectedCount++;
                }
            }
            if (selectedCount == 0) {
                peopleImage.setImageResource(R.drawable.people_not_set);
                peopleText.setText(R.string.label_people_not_set);
            } else {
                // The first checked person's image represents the selection
                PhotoBookOption.People target = selectedPeople;
                // The image is decoded from the file again on every resume. createFromPath returns
                // null when it cannot decode the file, which leaves the view with no image.
                peopleImage.setImageDrawable(BitmapDrawable.createFromPath(
                        target.file.getAbsolutePath()));
                // The label shows the count of checked people, not the represented person; three
                // checked people give a count of 3.
                peopleText.setText(getString(R.string.format_people_set, selectedCount));
            }
        }

        includeBabyTagCheckBox.setChecked(babyFlag == 1);

        // Old rows are cleared first so repeated resumes do not stack duplicates. A null tag list
        // therefore leaves the container empty.
        tagContainer.removeAllViews();
        if (tags != null) {
            List<String> selectedTagList = new ArrayList<>();
            for (PhotoBookOption.Tag tag : tags) {
                if (tag.checked) {
                    selectedTagList.add(tag.name);
                }
            }
            // With nothing checked, a single "not set" label still fills one row.
            if (selectedTagList.isEmpty()) {
                selectedTagList.add(getString(R.string.label_tag_not_set));
            }

            // Tags are shown two per row
            LayoutInflater layoutInflater = LayoutInflater.from(tagContainer.getContext());
            // Index steps by two, one inflated row per pair. With three labels: i=0 fills tag1 and
            // tag2, and i=2 fills only tag1, because 3 < 3 fails for tag2, so tag2 keeps the
            // visibility the row layout gives it.
            for (int i = 0; i < selectedTagList.size(); i += 2) {
                LinearLayout itemLayout = (LinearLayout) layoutInflater.inflate(R.layout.item_2_tags, tagContainer, false);
                // The two text views are found by the view-tag strings "tag1" and "tag2", which
                // must match those in item_2_tags.
                TextView tag1Text = (TextView) itemLayout.findViewWithTag("tag1");
                TextView tag2Text = (TextView) itemLayout.findViewWithTag("tag2");
                if (i < selectedTagList.size()) {
                    tag1Text.setVisibility(View.VISIBLE);
                    tag1Text.setText(selectedTagList.get(i));
                }
                if (i + 1 < selectedTagList.size()) {
                    tag2Text.setVisibility(View.VISIBLE);
                    tag2Text.setText(selectedTagList.get(i + 1));
                }
                tagContainer.addView(itemLayout);
            }
        }
    }

    /**
     * Dropping the reference here keeps the fragment from holding the host activity after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * The setters only replace fields and do not touch any view. The new values appear when
     * onResume next runs.
     */
    public void setPeriod(PhotoBookPeriod period) {
        this.period = period;
    }

    public void setPeople(ArrayList<PhotoBookOption.People> people) {
        this.people = people;
    }

    public void setTags(ArrayList<PhotoBookOption.Tag> tags) {
        this.tags = tags;
    }

    /**
     * The getters return the live fields, so the lists handed out are the same objects the
     * fragment keeps using.
     */
    public boolean isStartupOfCustom() {
        return startupOfCustom;
    }

    public PhotoBookPeriod getPeriod() {
        return period;
    }

    public ArrayList<PhotoBookOption.People> getPeople() {
        return people;
    }

    public ArrayList<PhotoBookOption.Tag> getTags() {
        return tags;
    }

    public int getBabyFlag() {
        return babyFlag;
    }

    /**
     * Listener
     */
    public interface OnPhotoBookConditionSettingListener {
        /**
         * Each callback hands over the fragment's current field value so the host can open its own
         * editor with it.
         */
        void onPeriodClick(PhotoBookPeriod period);
        /**
         * The people callback also carries the current baby flag, so the host sees the checkbox
         * choice alongside the people list.
         */
        void onPeopleClick(ArrayList<PhotoBookOption.People> people, int babyFlag);
        void onTagsClick(ArrayList<PhotoBookOption.Tag> tags);
        void onDecisionClick(PhotoBookConditionFragment fragment);
    }

}
