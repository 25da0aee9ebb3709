/*
 * Gathers sign-up details, checks them, and passes them to the host activity through
 * onCreateAccount. The details are name, email, a phone number with country code, and an optional
 * security question and answer. newInstance packs the prefilled email and question list into
 * arguments, onCreate unpacks them, and onViewCreated binds the views, fills both spinners and
 * wires the listeners. The country spinner drives the country-code field, and the question spinner
 * shows or hides the answer field, which decides whether an answer is required. Every submit path
 * ends in doCreateAccount, and the host must implement the listener or onAttach throws.
 */
package com.dalrivia.goldkeygui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

public class CreateAccountFragment extends Fragment {
    private static final String ARG_EMAIL = "email";
    private static final String ARG_QUESTIONS = "questions";

    /**
     * Read from the arguments in onCreate. email prefills the email field, and questions fills the
     * question spinner, whose index 0 means no question chosen.
     */
    private String email;
    private String[] questions;

    private EditText editFullName, editEmail, editCountryCode, editPhoneNumber, editAnswer;
    private Spinner spinnerCountryList, spinnerQuestionList;
    private TextView eulaLink;
    private OnFragmentInteractionListener mListener;

    public static CreateAccountFragment newInstance(String email, String[] questions) {
        CreateAccountFragment fragment = new CreateAccountFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putStringArray(ARG_QUESTIONS, questions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            email = getArguments().getString(ARG_EMAIL);
            questions = getArguments().getStringArray(ARG_QUESTIONS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button buttonCreateAccount = view.findViewById(R.id.buttonCreateAccount);

        editFullName = view.findViewById(R.id.editFullName);
        editEmail = view.findViewById(R.id.editEmail);
        spinnerCountryList = view.findViewById(R.id.spinnerCountryList);
        editCountryCode = view.findViewById(R.id.editCountryCode);
        editPhoneNumber = view.findViewById(R.id.editPhoneNumber);
        spinnerQuestionList = view.findViewById(R.id.spinnerQuestionList);
        editAnswer = view.findViewById(R.id.editAnswer);
        eulaLink = view.findViewById(R.id.eula_text);

        editEmail.setText(email);
        // Starts at "+1", the same code used for spinner position 0 and when nothing is selected.
        editCountryCode.setText("+1");
        // The regex turns each "=digits," into three spaces followed by "+digits,", so an entry
        // "Name=44," is shown as "Name   +44,". Splitting on commas then gives one spinner item
        // per country. The inserted "+" is what the selection listener later splits on.
        String countryList = getResources().getString(R.string.country_list).
                replaceAll("=(\\d*),", "   +$1,");
        String[] countries = countryList.split(",");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getContext(),
                R.layout.spinner_item_multiline, countries);
        spinnerCountryList.setAdapter(adapter);

        // When no questions were passed, the question spinner gets no adapter.
        if (questions != null) {
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this.getContext(),
                    R.layout.spinner_item_multiline, questions);
            spinnerQuestionList.setAdapter(adapter2);
        }

        spinnerCountryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
                // Position 0 keeps "+1". For other items the code is the text after the "+": "Name
                // +44" splits into "Name   " and "44", giving "+44", and focus moves on to the
                // phone number.
                if (position == 0) {
                    editCountryCode.setText("+1");
                } else {
                    String countryFull = spinner.getItemAtPosition(position).toString();
                    String[] countryItems = countryFull.split("\\+");

                    String number = "+" + countryItems[1];
                    editCountryCode.setText(number);
                    editPhoneNumber.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> spinner) {
                editCountryCode.setText("+1");
            }
        });

        spinnerQuestionList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
                // Index 0 stands for no question, so the answer field is hidden. Picking a real
                // question shows the field and focuses it.
                if (position == 0) {
                    editAnswer.setVisibility(View.GONE);
                } else {
                    editAnswer.setVisibility(View.VISIBLE);
                    editAnswer.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> spinner) {}
        });

        // Shows the terms text from resources in a dialog whose button only dismisses it.
        eulaLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(view.getContext())
                        .setTitle("DalriVia Terms of Use")
                        .setMessage(R.string.eula)
                        .setPositiveButton("Continue",null)
                        .show();
            }
        });

        buttonCreateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doCreateAccount();
            }
        });

        // Mirrors the button: GO or DONE submits, and a hardware Enter submits once, on key
        // release. Returning true consumes every action.
        editAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_DONE:
                        doCreateAccount();
                        break;

                    case EditorInfo.IME_NULL:
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                                && event.getAction() == KeyEvent.ACTION_UP) {
                            doCreateAccount();
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Checks run in order, and the first failure stops submission. The email may be edited from
     * its prefilled value. An empty country code becomes "+1". A phone number under 10 characters
     * shows a dialog, so "555123456" (9 characters) is rejected. The answer is required only while
     * its field is shown, which follows the question spinner.
     */
    private void doCreateAccount() {
        if (mListener == null) {
            return;
        }
        String fullName = editFullName.getText().toString();
        String email = editEmail.getText().toString();
        String countryCode = editCountryCode.getText().toString();
        String phoneNumber = editPhoneNumber.getText().toString();
        String question = spinnerQuestionList.getSelectedItem().toString();
        String answer = editAnswer.getText().toString();

        // Position 0 sends an empty question, but the answer text is still passed as typed.
        if (spinnerQuestionList.getSelectedItemPosition() == 0) {
            question = "";
        }

        if (fullName.length() == 0) {
            editFullName.requestFocus();
            return;
        }
        if (email.length() == 0) {
            editEmail.requestFocus();
            return;
        }
        if (countryCode.length() == 0) {
            countryCode = "+1";
        }
        if (phoneNumber.length() < 10) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Invalid Phone Number")
                    .setMessage("Please provide a valid phone number. It will be used for verification.")
                    .show();
            editPhoneNumber.requestFocus();
            return;
        }
        if (editAnswer.isShown()  && answer.length() == 0) {
            editAnswer.requestFocus();
            return;
        }

        mListener.onCreateAccount(fullName, email, countryCode, phoneNumber, question, answer);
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
        void onCreateAccount(String fullName, String email, String countryCode,
                             String phoneNumber, String question, String answer);
    }
}
