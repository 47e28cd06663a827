/*
 * Shows the help layout in an untitled full-height dialog that MainActivity opens through the
 * fragment manager.
 */
package de.quanerio.servespeed.free;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import de.quanerio.servespeed.app.R;

public class HelpFragment extends DialogFragment {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog          dialog = new Dialog(getActivity(), R.style.FullHeightDialog);
    
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.fragment_help);
    return dialog;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view comes only from the superclass, so the dialog built in onCreateDialog supplies the
    // content.
    return super.onCreateView(inflater, container, savedInstanceState);
  }
}
