/*
 * Shows a security question, collects a typed answer and passes it to the host context, with links
 * that let the user switch to phone or email verification instead. newInstance packs the question
 * and two flags into the arguments, onCreate reads them back, and onViewCreated shows the question
 * and hides any link whose flag is false. The send button and the keyboard's submit actions both
 * go through doAnswerQuestion. The host is captured in onAttach and cleared in onDetach, and every
 * callback checks it for null first, so taps after detaching do nothing.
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

import androidx.fragment.app.Fragment;

public class QuestionVerifyFragment extends Fragment {
    private static final String ARG_QUESTION = "question";
    private static final String ARG_CAN_PHONE = "canUsePhone";
    private static final String ARG_CAN_EMAIL = "canUseEmail";

    private String question;
    private Boolean canUsePhone;
    private Boolean canUseEmail;

    private EditText editAnswer;
    private OnFragmentInteractionListener mListener = null;

    public QuestionVerifyFragment() {
        // Required empty public constructor
    }

    /**
     * Values go into the arguments Bundle rather than fields so they are restored when the system
     * recreates the fragment through the empty constructor.
     */
    public static QuestionVerifyFragment newInstance(String question, Boolean canUsePhone, Boolean canUseEmail) {
        QuestionVerifyFragment fragment = new QuestionVerifyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_QUESTION, question);
        args.putBoolean(ARG_CAN_PHONE, canUsePhone);
        args.putBoolean(ARG_CAN_EMAIL, canUseEmail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            question = getArguments().getString(ARG_QUESTION);
            canUsePhone = getArguments().getBoolean(ARG_CAN_PHONE);
            canUseEmail = getArguments().getBoolean(ARG_CAN_EMAIL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_question_verify, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button button = view.findViewById(R.id.buttonSendAnswer);
        TextView phoneLink = view.findViewById(R.id.linkUsePhone);
        TextView emailLink = view.findViewById(R.id.linkUseEmail);

        TextView questionText = view.findViewById(R.id.viewQuestion);
        editAnswer = view.findViewById(R.id.editAnswer);
        questionText.setText(question);

        // Each hidden link uses GONE, so it also gives up its layout space, not only its
        // visibility.
        if (!canUsePhone) phoneLink.setVisibility(View.GONE);
        if (!canUseEmail) emailLink.setVisibility(View.GONE);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { doAnswerQuestion(); }
        });

        editAnswer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Go and Done submit at once; every other action id except IME_NULL is ignored but
                // still consumed.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_DONE:
                        doAnswerQuestion();
                        break;
                    case EditorInfo.IME_NULL:
                        // IME_NULL comes from a hardware Enter key, which reports both a down and
                        // an up event; acting only on the up event makes one key press submit
                        // once.
                        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                            doAnswerQuestion();
                        }
                        break;
                }
                // Returning true for every action stops the editor from applying its default
                // handling, such as moving focus, after a submit.
                return true;
            }
        });

        phoneLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A null listener means the fragment is detached, so the tap is dropped.
                if (mListener == null) return;
                mListener.onToPhoneVerify();
            }
        });

        emailLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mListener == null) return;
                mListener.onToEmailVerify();
            }
        });
    }

    /**
     * The answer is sent as typed, with no trimming, so "  " is sent but "" is not.
     */
    private void doAnswerQuestion() {
        if (mListener == null) return;
        String answer = editAnswer.getText().toString();
        // An empty answer only moves focus back to the field for the user to fill in.
        if (answer.isEmpty()) editAnswer.requestFocus();
        else mListener.onAnswerQuestion(answer);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; any other context fails at attach time
        // with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host: one callback for a submitted answer and one for each alternative
     * verification route.
     */
    public interface OnFragmentInteractionListener {
        void onAnswerQuestion(String answer);
        void onToPhoneVerify();
        void onToEmailVerify();
    }
}
