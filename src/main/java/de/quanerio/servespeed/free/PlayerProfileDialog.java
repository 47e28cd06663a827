/*
 * Dialog fragment that edits the player profile: height from a seek bar, plus serve and skill
 * radio groups. onCreateDialog builds the views, loads the stored profile from Settings and primes
 * the height label. The seek bar then keeps heightOffset current. OK saves the profile and closes
 * the dialog; Cancel only closes it. Saving does not write Settings directly. It posts a message
 * with a new TennisPlayerProfile through BaseActivity.post.
 */
package de.quanerio.servespeed.free;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import de.quanerio.servespeed.app.R;
import de.quanerio.servespeed.common.BaseActivity;
import de.quanerio.servespeed.common.config.Settings;
import de.quanerio.servespeed.common.objects.TennisPlayerProfile;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class PlayerProfileDialog extends DialogFragment implements
    View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private Dialog dialog=null;
	private TextView heightValue=null;
	private RadioGroup serveGroup=null;
	private RadioGroup skillGroup=null;
	/**
	 * Seek bar progress added to a 140 cm base; the default 42 gives 182 cm.
	 */
	private int heightOffset=42;	
	/**
	 * Shared number format with exactly two decimals, used for the feet value in the current
	 * locale.
	 */
	private static final NumberFormat heightFormat= DecimalFormat.getNumberInstance();
	static { heightFormat.setMinimumFractionDigits(2); heightFormat.setMaximumFractionDigits(2); }
	/**
	 * Indexed by the stored value: 0 and 1 both select serve0, 2 selects serve1 and 3 selects
	 * serve2. The value must stay within 0..3.
	 */
	private static final int serveIds[]={
            R.id.serve0,
            R.id.serve0,
            R.id.serve1,
            R.id.serve2
    };
    /**
     * Same lookup for skill: 0 and 1 give skill0, 2 gives skill1, 3 gives skill2.
     */
    private static final int skillIds[]= {
            R.id.skill0,
            R.id.skill0,
            R.id.skill1,
            R.id.skill2
    };
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (heightValue!=null) {
            // Example: progress 42 gives 182 cm, and 182 / 30.48 gives "182cm / 5.97ft" in an
            // English locale.
            int height=140+progress;
            StringBuilder sb = new StringBuilder();
            sb.append(height).append("cm / ")
            .append(heightFormat.format(height/30.48f)).append("ft");
            heightValue.setText(sb.toString());
        }
        // Stored even when the label is missing, so saving still uses the latest height.
        heightOffset=progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void saveProfile() {
        Log.d("Profile", "Settings changed, activity: "+getActivity());
        // A group with no checked button leaves 0; otherwise the first, second and third buttons
        // map to 1, 2 and 3.
        int serve=0; int skill=0;
        if (serveGroup!=null) {
            switch(serveGroup.getCheckedRadioButtonId()) {
                case R.id.serve0:serve=1;break;
                case R.id.serve1:serve=2;break;
                case R.id.serve2:serve=3;break;
            }
        }
        if (skillGroup!=null) {
            switch(skillGroup.getCheckedRadioButtonId()) {
                case R.id.skill0:skill=1;break;
                case R.id.skill1:skill=2;break;
                case R.id.skill2:skill=3;break;
            }
        }
        // The profile leaves here as message 9411271 for BaseActivity to deliver; height becomes
        // 140 plus heightOffset.
        final Message message = new Message();
        message.what=9411271;
        message.obj=new TennisPlayerProfile(140+ heightOffset,serve, skill);
        BaseActivity.post(message);
    }
    
    @Override
    public void onClick(View v) {
        if (v!=null) {
            switch(v.getId()) {
                // No break: OK saves and then falls through to the Cancel case, so both buttons
                // dismiss the dialog.
                case R.id.btnPlayerOk: saveProfile();
                case R.id.btnPlayerCancel:
                    dialog.dismiss();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog=new Dialog(getActivity());
        dialog.setTitle(R.string.str_player_title);
        dialog.setContentView(R.layout.fragment_player);
        final Button btnOk = (Button) dialog.findViewById(R.id.btnPlayerOk);
        btnOk.setOnClickListener(this);
        final Button btnCancel = (Button) dialog.findViewById(R.id.btnPlayerCancel);
        btnCancel.setOnClickListener(this);
        heightValue = (TextView) dialog.findViewById(R.id.txtPlayerHeightVal);
        final SeekBar heightBar=((SeekBar) dialog.findViewById(R.id.seekPlayerHeight));
        heightBar.setOnSeekBarChangeListener(this);
        serveGroup = ((RadioGroup) dialog.findViewById(R.id.radServeType));
        skillGroup = ((RadioGroup) dialog.findViewById(R.id.radSkill));
        // With no stored profile, the radio groups keep their layout defaults and the height stays
        // at the current offset.
        TennisPlayerProfile profile = Settings.getPlayerProfile();
        if (profile!=null) {
            // Turns the stored height back into a seek bar offset; a height of 175 gives progress
            // 35.
            heightOffset=profile.getHeight()-140;
            serveGroup.check(serveIds[profile.getServeType()]);
            skillGroup.check(skillIds[profile.getSkill()]);
        }
        heightBar.setProgress(heightOffset);
        // Called by hand so the label shows the starting height before the user moves the bar.
        onProgressChanged(heightBar, heightOffset, false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
