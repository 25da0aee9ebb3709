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

import androidx.fragment.app.Fragment;

/**
 * Asks for the token's PIN and hands it to the host activity, empty or not (the host reopens the
 * fingerprint screen on an empty PIN). The "forgot PIN" link is offered for soft tokens only.
 */
public class PinPromptFragment extends Fragment {
    private static final String ARG_SOFT_TOKEN = "isSoftToken";

    private boolean isSoftToken;
    private EditText editPIN;
    private OnFragmentInteractionListener mListener;

    public static PinPromptFragment newInstance(boolean isSoftToken) {
        PinPromptFragment fragment = new PinPromptFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SOFT_TOKEN, isSoftToken);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isSoftToken = getArguments().getBoolean(ARG_SOFT_TOKEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pin_prompt, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button buttonOk = view.findViewById(R.id.signin_ok);
        TextView linkForgotPin = view.findViewById(R.id.linkForgotPin);
        editPIN = view.findViewById(R.id.signin_PIN);

        if (!isSoftToken) {
            linkForgotPin.setVisibility(View.GONE);
        }

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSignIn();
            }
        });

        linkForgotPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener == null) {
                    return;
                }
                mListener.onForgotPin();
            }
        });

        editPIN.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_DONE:
                        doSignIn();
                        break;

                    case EditorInfo.IME_NULL:
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_UP) {
                            doSignIn();
                        }
                        break;
                }
                return true;
            }
        });
    }

    private void doSignIn() {
        if (mListener == null) {
            return;
        }
        String pin = editPIN.getText().toString();
        editPIN.setText("");
        mListener.onSignIn(pin);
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
        void onSignIn(String pin);
        void onForgotPin();
    }
}
