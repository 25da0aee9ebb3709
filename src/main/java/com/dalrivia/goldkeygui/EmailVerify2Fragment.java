package com.dalrivia.goldkeygui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Asks for the code sent to the email address. "Try again" goes back to the email screen, the same way
 * the back key does.
 */
public class EmailVerify2Fragment extends Fragment {
    private static final String ARG_EMAIL = "email";

    private String email;
    private EditText editEmailCode;
    private OnFragmentInteractionListener mListener;

    public static EmailVerify2Fragment newInstance(String email) {
        EmailVerify2Fragment fragment = new EmailVerify2Fragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            email = getArguments().getString(ARG_EMAIL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_verify2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button buttonSendEmailCode = view.findViewById(R.id.buttonSendEmailCode);
        TextView linkTryEmailAgain = view.findViewById(R.id.linkTryEmailAgain);
        editEmailCode = view.findViewById(R.id.editEmailCode);
        editEmailCode.setHint("Code sent to " + email);

        buttonSendEmailCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener == null) {
                    return;
                }
                String code = editEmailCode.getText().toString().trim();
                if (code.isEmpty()) {
                    editEmailCode.requestFocus();
                    return;
                }
                mListener.onCheckEmailCode(code);
            }
        });

        linkTryEmailAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener == null) {
                    return;
                }
                requireActivity().onBackPressed();
            }
        });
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
        void onCheckEmailCode(String code);
    }
}
