/*
 * Shows a dialog for choosing an export aspect ratio and an export quality, and writes each choice
 * to ExportPreferencesHelper as soon as a radio button changes. onCreateDialog inflates and binds
 * the layout, then setupChoices checks the buttons that match the stored values and gives the
 * three quality buttons labels and integer tags for the current aspect ratio family. After that,
 * onCheckedChanged reads the tags: aspect buttons carry ratio strings and quality buttons carry
 * integers. In the Insta family the chosen quality also decides which ratio is stored. When the
 * dialog is dismissed, the host activity captured in onAttach is notified and can read the
 * selection through the getters.
 */
package com.elmeno.legend.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elmeno.legend.R;
import com.elmeno.legend.helpers.ExportPreferencesHelper;
import com.meltatia.androidbridge.models.SXDirectorInput;

public class SettingsDialogFragment extends DialogFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * The host activity, cast in onAttach; onDismiss calls it without a null check, so onAttach
     * must have run first.
     */
    SettingsDialogListener listener;
    
    @BindView(R.id.rgExportQuality)
    RadioGroup rgQuality;

    @BindView(R.id.rb1080p)
    RadioButton rb1080p;

    @BindView(R.id.rb512p)
    RadioButton rb512p;

    @BindView(R.id.rb720p)
    RadioButton rb720p;

    @BindView(R.id.rbInsta)
    RadioButton rbInsta;


    @BindView(R.id.rbSquare)
    RadioButton rbSquare;

    @BindView(R.id.rbLarge)
    RadioButton rbLarge;

    @BindView(R.id.rgAspectRatio)
    RadioGroup rgAspectRatio;


    @BindView(R.id.tvVideoExportOnly)
    TextView tvVideoExportOnly;




    ExportPreferencesHelper exportPreferencesHelper;

    /**
     * The ratio the quality buttons are currently labelled for; in the Insta family it holds the
     * exact variant (9:16, 1.91:1 or 4:5).
     */
    String currentAspectRatio = null;
    /**
     * The last aspect ratio and quality written to preferences, which the getters return after
     * dismissal.
     */
    String selectedAspectRatio;
    int selectedQuality;

    /**
     * The values read when the dialog opened; didChangeAspectRatio compares against
     * savedAspectRatio.
     */
    private String savedAspectRatio;
    private int savedQuality;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        exportPreferencesHelper = new ExportPreferencesHelper(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_settings, null);
        // Binding must come before setupChoices, which uses the bound buttons and groups.
        ButterKnife.bind(this,view);

        setupChoices();

        return buildSettingsDialog(getActivity(), view);
    }

    /**
     * Every step here runs before the listeners are attached, so the setChecked calls only restore
     * state and write nothing back to preferences.
     */
    private void setupChoices() {
        //Aspect Ratio
        savedAspectRatio= selectedAspectRatio = exportPreferencesHelper.getAspectRatio();

        if(savedAspectRatio.equals(SXDirectorInput.ASPECT_RATIO_16_9)) {
            rbLarge.setChecked(true);
            currentAspectRatio = SXDirectorInput.ASPECT_RATIO_16_9;
            rb512p.setText(getString(R.string.export_512_1));
            rb720p.setText(getString(R.string.export_720_1));
            rb1080p.setText(getString(R.string.export_1080_1));
            rb512p.setTag(512);
            rb720p.setTag(720);
            rb1080p.setTag(1080);
        }
       else  if(savedAspectRatio.equals(SXDirectorInput.ASPECT_RATIO_9_16) || savedAspectRatio.equals(SXDirectorInput.ASPECT_RATIO_191_1) || savedAspectRatio.equals(SXDirectorInput.ASPECT_RATIO_4_5) ) {
            // All three Insta variants check the same Insta button but keep the exact stored
            // variant as the current ratio.
            currentAspectRatio = savedAspectRatio;
            rbInsta.setChecked(true);
            rb512p.setText(getString(R.string.horizontal));
            rb720p.setText(getString(R.string.vertical));
            rb1080p.setText(getString(R.string.stories));
            // These tags match the quality values tested below: 566 for horizontal, 1350 for
            // vertical, 1920 for stories.
            rb512p.setTag(566);
            rb720p.setTag(1350);
            rb1080p.setTag(1920);
        } else if (savedAspectRatio.equals(SXDirectorInput.ASPECT_RATIO_1_1)) {
            rbSquare.setChecked(true);
           currentAspectRatio = SXDirectorInput.ASPECT_RATIO_1_1 ;
            rb512p.setText(getString(R.string.export_512));
            rb720p.setText(getString(R.string.export_720));
            rb1080p.setText(getString(R.string.export_1080));
            rb512p.setTag(512);
            rb720p.setTag(720);
            rb1080p.setTag(1080);
        } else {
            // An unrecognised stored ratio is shown as square, but savedAspectRatio and
            // selectedAspectRatio keep the stored string until the user changes something.
            currentAspectRatio = SXDirectorInput.ASPECT_RATIO_1_1 ;
            rbSquare.setChecked(true);
            rb512p.setText(getString(R.string.export_512));
            rb720p.setText(getString(R.string.export_720));
            rb1080p.setText(getString(R.string.export_1080));
            rb512p.setTag(512);
            rb720p.setTag(720);
            rb1080p.setTag(1080);
        }

        //Quality
        savedQuality = selectedQuality = exportPreferencesHelper.getQuality();

        // Each button stands for two values, one per family; for example, a stored 1350 checks
        // rb720p. A value outside the six leaves no quality button checked.
        if(savedQuality ==512 || savedQuality == 566){
            if(savedQuality==566){
                rbInsta.setTag(SXDirectorInput.ASPECT_RATIO_191_1);
            }
        rb512p.setChecked(true);

        }else if(savedQuality ==720 || savedQuality == 1350) {
            if(savedQuality==1350){
                rbInsta.setTag(SXDirectorInput.ASPECT_RATIO_4_5);
            }
            rb720p.setChecked(true);
        }else if(savedQuality ==1080 || savedQuality ==1920){

            if(savedQuality==1920){
                rbInsta.setTag(SXDirectorInput.ASPECT_RATIO_9_16);
            }
            rb1080p.setChecked(true);
        }

        // Uses the stored number, so a stored 566 shows the note even though its button reads as
        // the lowest option.
        manageVideoExportOnlyVisibility(savedQuality);

        // Aspect buttons are tagged with ratio strings that onCheckedChanged casts to String; the
        // Insta button always ends up with 9:16 here.
        rbLarge.setTag(SXDirectorInput.ASPECT_RATIO_16_9);
        rbInsta.setTag(SXDirectorInput.ASPECT_RATIO_9_16);
        rbSquare.setTag(SXDirectorInput.ASPECT_RATIO_1_1);

        // Registered only after all buttons are checked and tagged, so later user changes are the
        // first to reach onCheckedChanged.
        rgAspectRatio.setOnCheckedChangeListener(this);

        rgQuality.setOnCheckedChangeListener(this);


    }

    private Dialog buildSettingsDialog(Activity activity, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Dismissing triggers onDismiss, which notifies the host.
                        dismiss();

                    }
                });

        // The fragment shows the dialog it gets from onCreateDialog.
        return builder.create();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {


        // One handler serves both groups, told apart by group id.
        switch (group.getId()) {
            case R.id.rgExportQuality:
                // The cast relies on every quality button carrying an Integer tag, which both
                // setupChoices and the aspect branch below set.
                selectedQuality = (Integer)group.findViewById(checkedId).getTag();
                exportPreferencesHelper.setQuality(selectedQuality);

                // In the Insta family the quality button picks the ratio variant; for example,
                // choosing "vertical" (tag 1350) stores 4:5 as the aspect ratio.
                if(currentAspectRatio.equalsIgnoreCase(SXDirectorInput.ASPECT_RATIO_9_16)
                        || currentAspectRatio.equalsIgnoreCase(SXDirectorInput.ASPECT_RATIO_191_1)
                        || currentAspectRatio.equalsIgnoreCase(SXDirectorInput.ASPECT_RATIO_4_5)) {

                    if(selectedQuality==566){
                        currentAspectRatio =SXDirectorInput.ASPECT_RATIO_191_1;
                    } else if(selectedQuality==1350){
                        currentAspectRatio=SXDirectorInput.ASPECT_RATIO_4_5;
                    } else {
                        // Tag 1920 (stories), or any other value, maps to 9:16.
                        currentAspectRatio = SXDirectorInput.ASPECT_RATIO_9_16;
                    }

                    selectedAspectRatio = currentAspectRatio;
                    exportPreferencesHelper.setAspectRatio(selectedAspectRatio);

                }

                // For example, 512 hides the note, while 720 or 566 shows it.
                manageVideoExportOnlyVisibility(selectedQuality);


                break;
            case R.id.rgAspectRatio:
                // Switching aspect ratio retags the quality buttons and leaves the checked button;
                // the quality is then read again from that button below.
                currentAspectRatio = (String)group.findViewById(checkedId).getTag();
                // The Insta button's tag is 9:16, so it falls to the else branch and gets the
                // Insta tags.
                if(currentAspectRatio.equalsIgnoreCase(SXDirectorInput.ASPECT_RATIO_1_1)) {
                    rb512p.setText(getString(R.string.export_512));
                    rb720p.setText(getString(R.string.export_720));
                    rb1080p.setText(getString(R.string.export_1080));
                    rb512p.setTag(512);
                    rb720p.setTag(720);
                    rb1080p.setTag(1080);
                } else if(currentAspectRatio.equalsIgnoreCase(SXDirectorInput.ASPECT_RATIO_16_9)){
                    rb512p.setText(getString(R.string.export_512_1));
                    rb720p.setText(getString(R.string.export_720_1));
                    rb1080p.setText(getString(R.string.export_1080_1));
                    rb512p.setTag(512);
                    rb720p.setTag(720);
                    rb1080p.setTag(1080);
                } else {

                    rb512p.setText(getString(R.string.horizontal));
                    rb720p.setText(getString(R.string.vertical));
                    rb1080p.setText(getString(R.string.stories));
                    rb512p.setTag(566);
                    rb720p.setTag(1350);
                    rb1080p.setTag(1920);
                }

                // The Insta radio stores "stories" here; the checked quality then picks the variant.
                selectedAspectRatio = currentAspectRatio;
                // For Insta this first stores 9:16; the quality re-run below can then replace it
                // with 1.91:1 or 4:5.
                exportPreferencesHelper.setAspectRatio(selectedAspectRatio);
                // Re-running the quality branch stores the retagged value: switching from square
                // to Insta with rb720p checked stores quality 1350 and ratio 4:5.
                if (rgQuality.getCheckedRadioButtonId() != View.NO_ID) {
                    onCheckedChanged(rgQuality, rgQuality.getCheckedRadioButtonId());
                }
                break;
        }
    }

    /**
     * Quality values above 512 show the note; INVISIBLE keeps its space, so the layout does not
     * shift.
     */
    private void manageVideoExportOnlyVisibility(int quality) {
        boolean visible = quality > 512;
        tvVideoExportOnly.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Implemented by the host activity, which onAttach requires, so that the host hears when the
     * dialog closes and can then read the chosen values.
     */
    public interface SettingsDialogListener {
        void onSettingsDialogDismissed(SettingsDialogFragment dialog);
    }

    // Override the Fragment.onAttach() method to instantiate the SettingsDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SettingsDialogListener so we can send events to the host
            listener = (SettingsDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement SettingsDialogListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // The host is notified before the base dismissal handling runs, while the fragment's
        // fields still hold the final choice.
        listener.onSettingsDialogDismissed(this);
        super.onDismiss(dialog);

    }

    public String getSelectedAspectRatio() {
        return selectedAspectRatio;
    }

    public int getSelectedQuality() {
        return selectedQuality;
    }

    /**
     * Compares the ratio at open with the last stored one; going from 1:1 to 16:9 and back returns
     * false, while going from 9:16 to 4:5 through the Insta quality returns true.
     */
    public boolean didChangeAspectRatio() {
        return !savedAspectRatio.equals(selectedAspectRatio);
    }
}
