/*
 * Collects the current PIN and a new PIN typed twice, checks them locally, and hands them to the
 * host activity through onChangePin. The host must implement OnFragmentInteractionListener,
 * because onAttach stores it as mListener and throws otherwise. onDetach clears the listener, so
 * later submissions do nothing. The button and the keyboard action on the second new-PIN field
 * both lead to doChangePin, which runs every check.
 */
package com.dalrivia.goldkeygui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

public class ChangePinFragment extends Fragment {
    /**
     * Bound in onViewCreated; doChangePin reads all three, so it can only work once the view
     * exists.
     */
    private EditText editOldPIN, editPIN1, editPIN2;
    private OnFragmentInteractionListener mListener;

    /**
     * No arguments are needed, so an empty Bundle is set.
     */
    public static ChangePinFragment newInstance() {
        ChangePinFragment fragment = new ChangePinFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_pin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button buttonResetPin = view.findViewById(R.id.buttonResetPin);

        editOldPIN = view.findViewById(R.id.editOldPIN);
        editPIN1 = view.findViewById(R.id.editPIN1);
        editPIN2 = view.findViewById(R.id.editPIN2);

        buttonResetPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doChangePin();
            }
        });

        // Lets the user submit from the keyboard on the last field without tapping the button.
        editPIN2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_DONE:
                        doChangePin();
                        break;

                    // IME_NULL comes with a hardware Enter key, which produces a key-down and a
                    // key-up; acting only on ACTION_UP submits once per press.
                    case EditorInfo.IME_NULL:
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_UP) {
                            doChangePin();
                        }

                            break;

                }
                // Returning true for every action consumes it, so the keyboard's default handling
                // does not run.
                return true;
            }
        });
    }


    /**
     * Stops at the first failed check. Example: old PIN filled and first new PIN empty moves focus
     * to editPIN1 and sends nothing. New PINs "1234" and "1243" show a dialog, clear both new
     * fields and return focus to the first.
     */
    private void doChangePin() {
        if (mListener == null) {
            return;
        }
        String oldPIN = editOldPIN.getText().toString();
        String pin1 = editPIN1.getText().toString();
        String pin2 = editPIN2.getText().toString();
        if (oldPIN.length() == 0) {
            editOldPIN.requestFocus();
            return;
        }
        if (pin1.length() == 0) {
            editPIN1.requestFocus();
            return;
        }
        if (pin2.length() == 0) {
            editPIN2.requestFocus();
            return;
        }
        if (!pin1.equals(pin2)) {
            new AlertDialog.Builder(getContext())
                    .setTitle("PIN Mismatch")
                    .setMessage("The PINs you entered are not the same. Please try again.")
                    .show();
            editPIN1.setText("");
            editPIN2.setText("");
            editPIN1.requestFocus();
            return;
        }
        // Only the old PIN field is cleared before sending; the new PIN fields keep their text.
        editOldPIN.setText("");
        editOldPIN.requestFocus();

        mListener.onChangePin(oldPIN, pin1);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that is not the listener fails here at attach time, rather than later on
        // submit.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onChangePin(String oldPin, String newPin);
    }
}
