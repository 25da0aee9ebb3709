/*
 * Screen that asks for a country code and phone number and passes them, with whether the text
 * option is chosen, to the host's onRequestPhoneCode. When allowed, it also offers links that
 * switch to question or email verification. Inputs arrive as arguments from newInstance and are
 * read in onCreate. onViewCreated fills the fields, hides disallowed links and wires the clicks,
 * each of which forwards to the host through OnFragmentInteractionListener. The host is bound in
 * onAttach and dropped in onDetach, and clicks outside that window do nothing.
 */
package com.dalrivia.goldkeygui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link PhoneVerifyFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PhoneVerifyFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PhoneVerifyFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_COUNTRY_CODE = "countryCode";
    private static final String ARG_PHONE_NUMBER = "phoneNumber";
    private static final String ARG_CAN_QUESTION = "canUseQuestion";
    private static final String ARG_CAN_EMAIL = "canUseEmail";

    private String countryCode;
    private String phoneNumber;
    private Boolean canUseQuestion;
    private Boolean canUseEmail;

    private OnFragmentInteractionListener mListener;

    private EditText editCountryCode, editPhoneNumber;
    private RadioGroup radioGroupMethod;

    public PhoneVerifyFragment() {
        // Required empty public constructor
    }

    /**
     * Values travel in the arguments Bundle because the system keeps fragment arguments when it
     * re-creates the fragment, which it does not do for constructor parameters.
     */
    public static PhoneVerifyFragment newInstance(String country, String phoneNumber, Boolean canQuestion, Boolean canEmail) {
        PhoneVerifyFragment fragment = new PhoneVerifyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_COUNTRY_CODE, country);
        args.putString(ARG_PHONE_NUMBER, phoneNumber);
        args.putBoolean(ARG_CAN_QUESTION, canQuestion);
        args.putBoolean(ARG_CAN_EMAIL, canEmail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            countryCode = getArguments().getString(ARG_COUNTRY_CODE);
            phoneNumber = getArguments().getString(ARG_PHONE_NUMBER);
            // getBoolean yields false when a key is absent, so a missing flag hides its link.
            canUseQuestion = getArguments().getBoolean(ARG_CAN_QUESTION);
            canUseEmail = getArguments().getBoolean(ARG_CAN_EMAIL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_phone_verify, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button button = view.findViewById(R.id.phoneVerify_button);
        TextView questionLink = view.findViewById(R.id.linkUseQuestion);
        TextView emailLink = view.findViewById(R.id.linkUseEmail);
        editCountryCode = view.findViewById(R.id.editCountryCode);
        editPhoneNumber = view.findViewById(R.id.editPhoneNumber);
        radioGroupMethod = view.findViewById(R.id.radioGroupMethod);

        if (!canUseQuestion)
            questionLink.setVisibility(View.GONE);
        if (!canUseEmail)
            emailLink.setVisibility(View.GONE);

        // After a click these fields hold the last submitted values, so a view rebuilt while this
        // instance lives shows those rather than the original arguments.
        editCountryCode.setText(countryCode);
        editPhoneNumber.setText(phoneNumber);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if(null == mListener)
                    return;

                countryCode = editCountryCode.getText().toString();
                phoneNumber = editPhoneNumber.getText().toString();

                // An empty number stops submission with a dialog and puts focus back on the field;
                // only isEmpty is checked, so whitespace-only input passes.
                if (phoneNumber.isEmpty())
                {
                    new AlertDialog.Builder(getContext())

                        .setTitle("No Phone Number")
                        .setMessage("Please provide a valid phone number.")
                        .show();

                    editPhoneNumber.requestFocus();
                    return;
                }
                // Default to the US country code
                if (countryCode.isEmpty())
                    countryCode = "+1";

                // useText is true only when radioMethodText is checked; any other choice, or none,
                // sends false.
                mListener.onRequestPhoneCode(countryCode, phoneNumber, radioGroupMethod.getCheckedRadioButtonId() == R.id.radioMethodText);
            }
        });

        questionLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null == mListener) return;
                mListener.onToQuestionVerify();
            }
        });

        emailLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(null == mListener) return;
                mListener.onToEmailVerify();
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time rather than at the
        // first click.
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
        // Dropping the reference stops the fragment from holding the detached activity, and every
        // click handler checks for null first.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onRequestPhoneCode(String country, String phone, Boolean useText);
        void onToQuestionVerify();
        void onToEmailVerify();
    }
}
