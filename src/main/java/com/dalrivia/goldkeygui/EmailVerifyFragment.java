/*
 * Shows where a verification code will be sent and offers up to three actions: request an email
 * code, or switch to phone or security-question verification. Each action is only forwarded to the
 * host activity through its listener; the fragment sends nothing itself. The two switch links are
 * hidden when the flags passed to newInstance rule those methods out.
 */
package com.dalrivia.goldkeygui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class EmailVerifyFragment extends Fragment {
    private static final String ARG_EMAIL = "email";
    private static final String ARG_CAN_PHONE = "canUsePhone";
    private static final String ARG_CAN_QUESTION = "canUseQuestion";

    private String email;
    /**
     * Filled from the arguments in onCreate. Bundle.getBoolean returns false for a missing key, so
     * a missing flag hides its link.
     */
    private Boolean canUsePhone, canUseQuestion;

    private OnFragmentInteractionListener mListener;

    /**
     * The flags are stored in the Bundle as primitive booleans, so each Boolean is unboxed here.
     */
    public static EmailVerifyFragment newInstance(String email, Boolean canUsePhone,
                                                  Boolean canUseQuestion) {
        EmailVerifyFragment fragment = new EmailVerifyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putBoolean(ARG_CAN_QUESTION, canUseQuestion);
        args.putBoolean(ARG_CAN_PHONE, canUsePhone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            email = getArguments().getString(ARG_EMAIL);
            canUsePhone = getArguments().getBoolean(ARG_CAN_PHONE);
            canUseQuestion = getArguments().getBoolean(ARG_CAN_QUESTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_email_verify, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button buttonRequestEmailCode = view.findViewById(R.id.buttonRequestEmailCode);
        TextView linkUseQuestion = view.findViewById(R.id.linkUseQuestion);
        TextView linkUsePhone = view.findViewById(R.id.linkUsePhone);
        TextView desc = view.findViewById(R.id.verifyEmailDesc);

        // The email comes from the arguments and is only displayed here.
        desc.setText("A verification code will be sent to: " + email + ".");

        // GONE links take no space, so only the allowed options appear. Their click listeners are
        // still set, but the links cannot be tapped.
        if (!canUseQuestion) {
            linkUseQuestion.setVisibility(View.GONE);
        }
        if (!canUsePhone) {
            linkUsePhone.setVisibility(View.GONE);
        }

        buttonRequestEmailCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After onDetach the listener is null, so taps are ignored.
                if (mListener == null) {
                    return;
                }
                mListener.onRequestEmailCode();
            }
        });
        linkUsePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener == null) {
                    return;
                }
                mListener.onToPhoneVerify();
            }
        });
        linkUseQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener == null) {
                    return;
                }
                mListener.onToQuestionVerify();
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context fails with a
        // RuntimeException.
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

    /**
     * One callback per action; the host decides where each one leads.
     */
    public interface OnFragmentInteractionListener {
        void onRequestEmailCode();
        void onToPhoneVerify();
        void onToQuestionVerify();
    }
}
