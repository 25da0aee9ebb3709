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

/**
 * Collects the email of a new user and the PIN, typed twice, for its new soft token.
 */
public class AddUserFragment extends Fragment {
    private EditText editEmail, editPIN1, editPIN2;
    private OnFragmentInteractionListener mListener;

    public static AddUserFragment newInstance() {
        AddUserFragment fragment = new AddUserFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_user, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button buttonAddUser = view.findViewById(R.id.buttonAddUser);
        editEmail = view.findViewById(R.id.editEmail);
        editPIN1 = view.findViewById(R.id.editPIN1);
        editPIN2 = view.findViewById(R.id.editPIN2);

        buttonAddUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doAddUser();
            }
        });

        editPIN2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_DONE:
                        doAddUser();
                        break;

                    case EditorInfo.IME_NULL:
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_UP) {
                            doAddUser();
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Empty fields take the focus in screen order; two PINs that differ are cleared with an alert.
     */
    private void doAddUser() {
        if (mListener == null) {
            return;
        }
        String email = editEmail.getText().toString().trim();
        String pin1 = editPIN1.getText().toString();
        String pin2 = editPIN2.getText().toString();
        if (email.length() == 0) {
            editEmail.requestFocus();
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
        mListener.onAddUser(email, pin1);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        void onAddUser(String email, String pin);
    }
}
