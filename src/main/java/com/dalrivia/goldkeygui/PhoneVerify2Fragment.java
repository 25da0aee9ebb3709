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
 * Asks for the code sent to the phone. "Try again" goes back to the phone screen, the same way
 * the back key does.
 */
public class PhoneVerify2Fragment extends Fragment {
    private EditText editPhoneCode;
    private OnFragmentInteractionListener mListener;

    public static PhoneVerify2Fragment newInstance() {
        PhoneVerify2Fragment fragment = new PhoneVerify2Fragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_verify2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button buttonPhoneSendCode = view.findViewById(R.id.buttonPhoneSendCode);
        TextView linkPhoneTryAgain = view.findViewById(R.id.linkPhoneTryAgain);
        editPhoneCode = view.findViewById(R.id.editPhoneCode);

        buttonPhoneSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener == null) {
                    return;
                }
                String code = editPhoneCode.getText().toString().trim();
                if (code.isEmpty()) {
                    editPhoneCode.requestFocus();
                    return;
                }
                mListener.onCheckPhoneCode(code);
            }
        });

        linkPhoneTryAgain.setOnClickListener(new View.OnClickListener() {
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
        void onCheckPhoneCode(String code);
    }
}
